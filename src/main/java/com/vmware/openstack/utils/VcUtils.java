/*
 * Validates vCenter connection details by checking the required fields, filling in a default port
 * and making a trial login. The login's reply sets the uuid and marks whether this is the
 * management vCenter. The VcInfo passed in is changed in place and returned.
 */
package com.vmware.openstack.utils;

import com.vmware.aurora.global.Configuration;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.vc.AuthenticateVcUser;
import com.vmware.vim.binding.vim.AboutInfo;

public class VcUtils {

   /**
    * Checks the vCenter's fields and credentials, then sets its port when missing, its uuid and
    * whether it is the management vCenter.
    */
   public static VcInfo validateVc(VcInfo vcInfo) {
      // Blank means null, empty or only whitespace, as StringUtils.isBlank decides.
      if (CommonUtil.isBlank(vcInfo.getHostname())) {
         throw BddException.INVALID_PARAMETER("vCenter host name", vcInfo.getHostname());
      }
      if (CommonUtil.isBlank(vcInfo.getUsername())) {
         throw BddException.INVALID_PARAMETER("vCenter user name", vcInfo.getUsername());
      }
      if (CommonUtil.isBlank(vcInfo.getPassword())) {
         throw BddException.INVALID_PARAMETER("vCenter password", vcInfo.getPassword());
      }
      if (vcInfo.getPort() == null) {
         // The default comes from vim.port, or 443 when that is unset, and applies only when the
         // request gave no port.
         vcInfo.setPort(Configuration.getInt("vim.port", 443));
      }
      AboutInfo info;
      try {
         info = new AuthenticateVcUser(vcInfo.getHostname(), vcInfo.getPort(), vcInfo.getThumbprint())
               .authenticateUser(vcInfo.getUsername(), vcInfo.getPassword());
      } catch (Exception e) {
         // Any failure of the login, including a connection error, becomes one
         // INVALID_PARAMETER_MSG, which is answered with 400; the exception caught here is not
         // attached.
         throw BddException.INVALID_PARAMETER_MSG("vCenter information", "authentication failure");
      }
      vcInfo.setUuid(info.getInstanceUuid());
      // The vCenter counts as management when its instance uuid equals setting vim.uuid.
      vcInfo.setManagement(info.getInstanceUuid().equals(Configuration.getString("vim.uuid")));
      return vcInfo;
   }
}
