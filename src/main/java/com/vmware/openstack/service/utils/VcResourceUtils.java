/*
 * Flattens a vCenter inventory into streams of clusters and datastores. The lookups below run over
 * these streams on the vCenter named by vim.host, and each lookup opens a new connection through
 * managementVc.
 */
package com.vmware.openstack.service.utils;

import com.vmware.aurora.global.Configuration;
import com.vmware.aurora.vc.VcCluster;
import com.vmware.aurora.vc.VcDatastore;
import com.vmware.aurora.vc.VcDistributedVirtualSwitch;
import com.vmware.aurora.vc.VcInventory;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Finds objects in the inventory of the management vCenter (setting vim.host). */
public class VcResourceUtils {

   public static Stream<VcCluster> clusters(VcInventory vc) {
      // Walks only datacenters and their clusters, so objects outside every cluster are never
      // returned by these helpers.
      return vc.getDatacenters().stream().flatMap(dc -> dc.getClusters().stream());
   }

   /** Every datastore of the vCenter, one shared by several clusters once. */
   public static Stream<VcDatastore> datastores(VcInventory vc) {
      return clusters(vc).flatMap(c -> c.getDatastores().stream()).distinct();
   }

   public static VcInventory managementVc() {
      return VcInventory.connect(Configuration.getString("vim.host"));
   }

   public static VcCluster findVcCluster(String moid) {
      // Compares the moref's bare value and gives null when no cluster matches.
      return clusters(managementVc()).filter(c -> c.getMoRef().getValue().equals(moid)).findFirst().orElse(null);
   }

   public static VcDistributedVirtualSwitch findDvsByName(String name) {
      // A switch reached from several clusters is tested once per cluster, but only the first
      // match is kept; null when there is none.
      return clusters(managementVc()).flatMap(c -> c.getDvs().stream()).filter(d -> d.getName().equals(name))
            .findFirst().orElse(null);
   }

   public static Collection<VcDatastore> findDSInVCByName(String name) {
      // Datastore names can repeat across datacenters, so every match is returned, possibly none.
      return datastores(managementVc()).filter(d -> d.getName().equals(name)).collect(Collectors.toList());
   }
}
