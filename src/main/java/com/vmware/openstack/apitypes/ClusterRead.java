/*
 * Snapshot of a saved cluster for callers: its name and status text, plus node groups and planned
 * nodes when toClusterRead is asked for details, otherwise null. The array and list are kept as
 * given, not copied, so edits made by filterOutPassword show in this object.
 */
package com.vmware.openstack.apitypes;

import java.util.List;

public class ClusterRead {
   private final String name;
   private final String status;
   private final NodeGroupCreate[] nodeGroups;
   private final List<NodeRead> nodes;

   public ClusterRead(String name, String status, NodeGroupCreate[] nodeGroups, List<NodeRead> nodes) {
      this.name = name;
      this.status = status;
      this.nodeGroups = nodeGroups;
      this.nodes = nodes;
   }

   public String getName() { return name; }
   public String getStatus() { return status; }
   public NodeGroupCreate[] getNodeGroups() { return nodeGroups; }
   public List<NodeRead> getNodes() { return nodes; }
}
