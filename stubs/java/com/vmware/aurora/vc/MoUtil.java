// Stand-in for the vCenter SDK's MoUtil: a reference as "type:value".
package com.vmware.aurora.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MoUtil {
   public static String morefToString(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }
}
