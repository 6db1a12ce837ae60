// STAND-IN FOR THE vCENTER SERVER. It is not a vCenter: it reads the inventory of each vCenter,
// keyed by host name, from stubs/vcenter.json (setting vc.inventory) on every connect, and keeps
// registered extensions and VMs in memory per host. Ports, TLS and thumbprints are not checked.
package com.vmware.aurora.vc;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.aurora.global.Configuration;
import com.vmware.vim.binding.vim.AboutInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VcInventory {
   private static final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
   private static final Map<String, Map<String, String>> extensions = new ConcurrentHashMap<>();
   private static final Map<String, Map<String, Boolean>> vms = new ConcurrentHashMap<>();

   private String host;
   private String username;
   private String password;
   private AboutInfo about;
   private List<VcDatacenter> datacenters;

   /** The server's own session on the vCenter at host. */
   public static VcInventory connect(String host) {
      Map<String, VcInventory> all;
      try {
         all = mapper.readValue(new File(Configuration.getString("vc.inventory")),
               new TypeReference<Map<String, VcInventory>>() {});
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      VcInventory vc = all.get(host);
      if (vc == null) {
         throw new IllegalStateException("Cannot connect to vCenter " + host);
      }
      vc.host = host;
      vc.datacenters.forEach(dc -> dc.getClusters()
            .forEach(cluster -> cluster.getDatastores().forEach(ds -> ds.datacenter = dc)));
      return vc;
   }

   public static VcInventory login(String host, String username, String password) {
      VcInventory vc = connect(host);
      if (!vc.username.equals(username) || !vc.password.equals(password)) {
         throw new SecurityException("Cannot complete login due to an incorrect user name or password");
      }
      return vc;
   }

   public AboutInfo getAboutInfo() { return about; }

   public List<VcDatacenter> getDatacenters() { return datacenters; }

   public void registerExtension(String key, String version) {
      extensions.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(key, version);
   }

   public boolean isRegistered(String key) {
      return extensions.getOrDefault(host, Map.of()).containsKey(key);
   }

   private Map<String, Boolean> vms() {
      return vms.computeIfAbsent(host, h -> new ConcurrentHashMap<>());
   }

   public boolean hasVm(String name) { return vms().containsKey(name); }

   /** Creates a powered-off VM; a cluster without hosts cannot hold one. */
   public void createVm(VcCluster cluster, String name) {
      if (cluster.getHosts().isEmpty()) {
         throw new IllegalStateException("Cluster " + cluster.getName() + " has no host to place VM " + name);
      }
      // A name already held is overwritten and its power reset to off, where vCenter rejects a
      // duplicate name in the same folder.
      vms().put(name, false);
   }

   public void powerOn(String name) { setPower(name, true); }

   public void powerOff(String name) { setPower(name, false); }

   private void setPower(String name, boolean on) {
      // Powering a VM on when it is on, or off when it is off, succeeds silently here, where
      // vCenter fails the call with an invalid power state fault.
      if (vms().replace(name, on) == null) {
         throw new IllegalStateException("VM " + name + " not found");
      }
   }

   public void destroyVm(String name) { vms().remove(name); }
}
