/*
 * Keeps vCenter records in table vc_info through JdbcTemplate. It reads the live inventory by
 * logging into the chosen vCenter with that record's saved user name and password. Each inventory
 * method loads the record first, which gives NOT_FOUND when it is absent, and then logs in anew.
 * It may narrow the result to one cluster by name. Each object is then mapped to a read type built
 * from its name and its managed-object reference string.
 */
package com.vmware.openstack.service.resmgmt.impl;

import com.vmware.aurora.vc.MoUtil;
import com.vmware.aurora.vc.VcCluster;
import com.vmware.aurora.vc.VcDatastore;
import com.vmware.aurora.vc.VcInventory;
import com.vmware.aurora.vc.VcObject;
import com.vmware.openstack.apitypes.VcDatacenterRead;
import com.vmware.openstack.apitypes.VcDatastoreRead;
import com.vmware.openstack.apitypes.VcHostRead;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.apitypes.VcNetworkRead;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.service.resmgmt.IVcInfoService;
import com.vmware.openstack.service.utils.VcResourceUtils;

import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** The vCenters saved in table vc_info, and their inventories read with the saved credentials. */
@Service
public class VcInfoService implements IVcInfoService {
   /**
    * Fills VcInfo by matching column names to bean properties, for example column hostname to
    * setHostname.
    */
   private static final BeanPropertyRowMapper<VcInfo> vcInfoMapper = new BeanPropertyRowMapper<>(VcInfo.class);

   @Autowired
   private JdbcTemplate jdbcTemplate;

   @Override
   public void addVc(VcInfo vc) {
      // MERGE with KEY (hostname) inserts a new row or overwrites the row with the same host name.
      // Adding a vCenter twice therefore leaves one row holding the later values.
      jdbcTemplate.update("MERGE INTO vc_info (hostname, port, username, password, thumbprint, uuid, management)"
            + " KEY (hostname) VALUES (?, ?, ?, ?, ?, ?, ?)", vc.getHostname(), vc.getPort(), vc.getUsername(),
            vc.getPassword(), vc.getThumbprint(), vc.getUuid(), vc.isManagement());
   }

   @Override
   public List<VcInfo> getVcInfo() {
      // Sorting by host name keeps listings in the same order between calls.
      return jdbcTemplate.query("SELECT * FROM vc_info ORDER BY hostname", vcInfoMapper);
   }

   @Override
   public VcInfo getVcInfo(String vcHost) {
      List<VcInfo> vcs = jdbcTemplate.query("SELECT * FROM vc_info WHERE hostname = ?", vcInfoMapper, vcHost);
      // An empty result becomes NOT_FOUND, which the REST handler answers with 404.
      if (vcs.isEmpty()) {
         throw BddException.NOT_FOUND("vCenter", vcHost);
      }
      // The host name is the merge key, so at most one row matches.
      return vcs.get(0);
   }

   @Override
   public void removeVc(String vcHost) {
      // Deleting an unknown host changes no rows and raises nothing.
      jdbcTemplate.update("DELETE FROM vc_info WHERE hostname = ?", vcHost);
   }

   private VcInventory login(String vcHost) {
      VcInfo vc = getVcInfo(vcHost);
      // Reads the record and logs in on every call, so a password saved since the last call is
      // used at once.
      return VcInventory.login(vcHost, vc.getUsername(), vc.getPassword());
   }

   private VcCluster findCluster(String vcHost, String vcCluster) {
      // Searches the clusters of every datacenter and takes the first whose name equals vcCluster
      // exactly. When two datacenters hold a cluster of that name, the first one met wins.
      return VcResourceUtils.clusters(login(vcHost)).filter(c -> c.getName().equals(vcCluster)).findFirst()
            .orElseThrow(() -> BddException.NOT_FOUND("vCenter cluster", vcCluster));
   }

   private static <T> List<T> read(Stream<? extends VcObject> objects, BiFunction<String, String, T> reader) {
      // Hands the name first and the moref string second, so each read type's constructor must
      // take them in that order.
      return objects.map(o -> reader.apply(o.getName(), MoUtil.morefToString(o.getMoRef())))
            .collect(Collectors.toList());
   }

   @Override
   public List<VcDatacenterRead> getVcDatacenters(String vcHost) {
      return read(login(vcHost).getDatacenters().stream(), VcDatacenterRead::new);
   }

   @Override
   public List<VcDatastoreRead> getVcDatastores(String vcHost) {
      // Lists the datastores of all clusters, each once; a datastore attached to no cluster is not
      // reached.
      return read(VcResourceUtils.datastores(login(vcHost)), VcDatastoreRead::new);
   }

   @Override
   public List<VcDatastoreRead> getVcDatastores(String vcHost, String vcCluster) {
      return read(findCluster(vcHost, vcCluster).getDatastores().stream(), VcDatastoreRead::new);
   }

   @Override
   public List<VcHostRead> getVcHosts(String vcHost, String vcCluster) {
      return read(findCluster(vcHost, vcCluster).getHosts().stream(), VcHostRead::new);
   }

   @Override
   public List<VcNetworkRead> getVcNetworks(String vcHost, String vcCluster) {
      return read(findCluster(vcHost, vcCluster).getAllNetworks().stream(), VcNetworkRead::new);
   }

   @Override
   public List<VcNetworkRead> getVcDvs(String vcHost, String vcCluster) {
      // Switches use VcNetworkRead as well, so they are listed in the same shape as networks.
      return read(findCluster(vcHost, vcCluster).getDvs().stream(), VcNetworkRead::new);
   }

   @Override
   public String getDatastorePath(String vcHost, String dsMoref) {
      // Matches the moref in the same string form that read hands out, so a value from
      // getVcDatastores can be passed straight back.
      VcDatastore ds = VcResourceUtils.datastores(login(vcHost))
            .filter(d -> MoUtil.morefToString(d.getMoRef()).equals(dsMoref)).findFirst()
            .orElseThrow(() -> BddException.NOT_FOUND("VcDatastore", dsMoref));
      // For example, datastore ds1 in datacenter DC gives DC:ds1.
      return ds.getDatacenter().getName() + ":" + ds.getName();
   }
}
