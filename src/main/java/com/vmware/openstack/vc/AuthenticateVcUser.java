/*
 * Logs the given user into the vCenter host and returns the AboutInfo it reports; VcUtils takes
 * the instance uuid from it.
 */
package com.vmware.openstack.vc;

import com.vmware.aurora.vc.VcInventory;
import com.vmware.vim.binding.vim.AboutInfo;

/**
 * Logs a user into a vCenter and answers what the vCenter says of itself. The vCenter stand-in
 * checks neither the port nor the thumbprint.
 */
public class AuthenticateVcUser {
   private final String vcHost;

   public AuthenticateVcUser(String vcHost, int vcPort) {
      this(vcHost, vcPort, null);
   }

   public AuthenticateVcUser(String vcHost, int vcPort, String thumbprint) {
      this.vcHost = vcHost;
   }

   public AboutInfo authenticateUser(String username, String password) {
      // A fresh login on every call; nothing is kept between calls.
      return VcInventory.login(vcHost, username, password).getAboutInfo();
   }

   public AboutInfo authenticateUser(String username, String password, int vcPort) {
      return authenticateUser(username, password);
   }
}
