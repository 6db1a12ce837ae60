/*
 * Mutable connection details of one vCenter: host name, port, user, password, certificate
 * thumbprint, UUID, and whether it is the management vCenter. ClusterManager saves these through
 * IVcInfoService and copies the user and password to the controller whose vcenter_ip equals
 * hostname. port is an Integer, so it may be left null.
 */
package com.vmware.openstack.apitypes;

public class VcInfo {
   private String hostname;
   private Integer port;
   private String username;
   private String password;
   private String thumbprint;
   private String uuid;
   private boolean management;

   public String getHostname() { return hostname; }
   public void setHostname(String hostname) { this.hostname = hostname; }
   public Integer getPort() { return port; }
   public void setPort(Integer port) { this.port = port; }
   public String getUsername() { return username; }
   public void setUsername(String username) { this.username = username; }
   public String getPassword() { return password; }
   public void setPassword(String password) { this.password = password; }
   public String getThumbprint() { return thumbprint; }
   public void setThumbprint(String thumbprint) { this.thumbprint = thumbprint; }
   public String getUuid() { return uuid; }
   public void setUuid(String uuid) { this.uuid = uuid; }
   public boolean isManagement() { return management; }
   public void setManagement(boolean management) { this.management = management; }
}
