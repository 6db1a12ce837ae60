// Stand-in for the vCenter SDK's VcNetwork, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

public class VcNetwork extends VcObject {
   @Override
   protected String type() { return "Network"; }
}
