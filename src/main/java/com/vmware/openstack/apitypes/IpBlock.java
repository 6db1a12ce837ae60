/*
 * The same range as IpBlockInfo under its own type, used by NetworkAdd.
 */
package com.vmware.openstack.apitypes;

public class IpBlock extends IpBlockInfo {
   public IpBlock() {
   }

   public IpBlock(String beginIp, String endIp) {
      super(beginIp, endIp);
   }
}
