/*
 * A planned node, as ClusterPlanManager builds it and as ClusterManager reads it back from the
 * plan attribute.
 */
package com.vmware.openstack.apitypes;

import com.vmware.openstack.apitypes.NetConfigInfo.NetTrafficType;

import java.util.EnumMap;
import java.util.Map;

/** A planned node: its VM name, its node group and its IP for each traffic type. */
public class NodeRead {
   private String name;
   private String nodeGroup;
   /**
    * Starts empty and is filled through the getter. A traffic type with no network configured has
    * no entry.
    */
   private Map<NetTrafficType, String> ipConfigs = new EnumMap<>(NetTrafficType.class);

   public NodeRead() {
   }

   public NodeRead(String name, String nodeGroup) {
      this.name = name;
      this.nodeGroup = nodeGroup;
   }

   public String getName() { return name; }
   public String getNodeGroup() { return nodeGroup; }
   public Map<NetTrafficType, String> getIpConfigs() { return ipConfigs; }
}
