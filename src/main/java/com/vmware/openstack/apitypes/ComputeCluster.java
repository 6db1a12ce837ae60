/*
 * Identifies one compute cluster by its vCenter IP and moid, with its display name, an ESXi
 * netmask and a free-form attribute map. Only attributes has a setter, so the other fields are
 * filled only by reflection.
 */
package com.vmware.openstack.apitypes;

import java.util.Map;

/** A vCenter cluster that runs OpenStack compute, named by its vCenter and moid. */
public class ComputeCluster {
   private String vcIp;
   private String moid;
   private String name;
   private String esxi_netmask;
   private Map<String, String> attributes;

   public String getVcIp() { return vcIp; }
   public String getMoid() { return moid; }
   public String getName() { return name; }
   public String getEsxi_netmask() { return esxi_netmask; }
   public Map<String, String> getAttributes() { return attributes; }
   public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }
}
