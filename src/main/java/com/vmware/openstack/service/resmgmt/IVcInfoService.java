/*
 * Declares how vCenter records keyed by host name are kept. It also lists the datacenters,
 * datastores, hosts, networks and switches of a saved vCenter, either overall or within one named
 * cluster.
 */
package com.vmware.openstack.service.resmgmt;

import com.vmware.openstack.apitypes.VcDatacenterRead;
import com.vmware.openstack.apitypes.VcDatastoreRead;
import com.vmware.openstack.apitypes.VcHostRead;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.apitypes.VcNetworkRead;

import java.util.List;

/** The saved vCenters and their inventories. */
public interface IVcInfoService {
   void addVc(VcInfo vcInfo);

   List<VcInfo> getVcInfo();

   VcInfo getVcInfo(String vcHost);

   void removeVc(String vcHost);

   List<VcDatacenterRead> getVcDatacenters(String vcHost);

   List<VcDatastoreRead> getVcDatastores(String vcHost);

   List<VcDatastoreRead> getVcDatastores(String vcHost, String vcCluster);

   List<VcHostRead> getVcHosts(String vcHost, String vcCluster);

   List<VcNetworkRead> getVcNetworks(String vcHost, String vcCluster);

   List<VcNetworkRead> getVcDvs(String vcHost, String vcCluster);

   /**
    * VcInfoService answers with the datacenter name, a colon and the datastore name.
    */
   String getDatastorePath(String vcHost, String dsMoref);
}
