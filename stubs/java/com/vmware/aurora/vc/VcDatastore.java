// Stand-in for the vCenter SDK's VcDatastore, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

public class VcDatastore extends VcObject {
   transient VcDatacenter datacenter;

   @Override
   protected String type() { return "Datastore"; }

   public VcDatacenter getDatacenter() { return datacenter; }
}
