// Stand-in for the vCenter SDK's VcDatacenter, read from stubs/vcenter.json.
package com.vmware.aurora.vc;

import java.util.List;

public class VcDatacenter extends VcObject {
   private List<VcCluster> clusters;

   @Override
   protected String type() { return "Datacenter"; }

   public List<VcCluster> getClusters() { return clusters; }
}
