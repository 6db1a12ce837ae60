// Stand-in for the vCenter SDK's VcCluster, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

import java.util.List;

public class VcCluster extends VcObject {
   private List<VcHost> hosts;
   private List<VcDatastore> datastores;
   private List<VcNetwork> networks;
   private List<VcDistributedVirtualSwitch> dvs;

   @Override
   protected String type() { return "ClusterComputeResource"; }

   public List<VcHost> getHosts() { return hosts; }
   public List<VcDatastore> getDatastores() { return datastores; }
   public List<VcNetwork> getAllNetworks() { return networks; }
   public List<VcDistributedVirtualSwitch> getDvs() { return dvs; }
}
