// Stand-in for the vCenter SDK's managed object reference: only what this project calls.
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {
   private final String type;
   private final String value;

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() { return type; }
   public String getValue() { return value; }
}
