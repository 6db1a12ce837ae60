// Stand-in for the vCenter SDK's VcHost, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

public class VcHost extends VcObject {
   @Override
   protected String type() { return "HostSystem"; }
}
