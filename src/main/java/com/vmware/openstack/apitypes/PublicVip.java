/*
 * Holds the new public VIP, which changePublicVIP saves as attribute public_vip.
 */
package com.vmware.openstack.apitypes;

public class PublicVip {
   private String vip;

   public String getVip() { return vip; }
}
