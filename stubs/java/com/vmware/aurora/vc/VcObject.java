// Stand-in for the vCenter SDK's managed objects: a name and a managed object id, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public abstract class VcObject {
   private String name;
   private String moid;

   protected abstract String type();

   public String getName() { return name; }

   public ManagedObjectReference getMoRef() { return new ManagedObjectReference(type(), moid); }

   @Override
   public boolean equals(Object other) {
      return other instanceof VcObject o && type().equals(o.type()) && moid.equals(o.moid);
   }

   @Override
   public int hashCode() { return moid.hashCode(); }
}
