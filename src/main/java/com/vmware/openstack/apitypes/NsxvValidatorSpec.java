/*
 * Mutable host, user and password. validateNsx connects to the host over HTTPS and sends the user
 * and password as HTTP Basic credentials.
 */
package com.vmware.openstack.apitypes;

/** Where and as whom an NSX manager is checked. */
public class NsxvValidatorSpec {
   private String host;
   private String user;
   private String password;

   public String getHost() { return host; }
   public void setHost(String host) { this.host = host; }
   public String getUser() { return user; }
   public void setUser(String user) { this.user = user; }
   public String getPassword() { return password; }
   public void setPassword(String password) { this.password = password; }
}
