/*
 * Selects the network backend and holds separate manager details for NSXV and NSXV3. Each NsxInfo
 * is read-only and is null when the request leaves it out.
 */
package com.vmware.openstack.apitypes;

/** The network backend of a cluster and, for NSX, its manager. */
public class OpenstackNetworkInfo {
   /**
    * checkDvsEnabled compares attribute text against DVS.name().
    */
   public enum BackendType { DVS, NSXV, NSXV3 }

   public static class NsxInfo {
      private String manager;
      private String user;
      private String password;

      public String getManager() { return manager; }
      public String getUser() { return user; }
      public String getPassword() { return password; }
   }

   private BackendType backendType;
   private NsxInfo nsxv;
   private NsxInfo nsxv3;

   public BackendType getBackendType() { return backendType; }
   public NsxInfo getNsxv() { return nsxv; }
   public NsxInfo getNsxv3() { return nsxv3; }
}
