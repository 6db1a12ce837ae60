/*
 * Both ends are kept as strings, and ClusterPlanManager converts them with IpAddressUtil. The
 * no-argument constructor leaves both null.
 */
package com.vmware.openstack.apitypes;

/** A range of IPv4 addresses, both ends included. */
public class IpBlockInfo {
   private String beginIp;
   private String endIp;

   public IpBlockInfo() {
   }

   public IpBlockInfo(String beginIp, String endIp) {
      this.beginIp = beginIp;
      this.endIp = endIp;
   }

   public String getBeginIp() { return beginIp; }
   public String getEndIp() { return endIp; }
}
