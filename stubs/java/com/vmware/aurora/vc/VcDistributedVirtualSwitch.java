// Stand-in for the vCenter SDK's VcDistributedVirtualSwitch, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

public class VcDistributedVirtualSwitch extends VcObject {
   @Override
   protected String type() { return "VmwareDistributedVirtualSwitch"; }
}
