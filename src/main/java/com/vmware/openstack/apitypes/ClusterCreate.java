/*
 * Holds a cluster request, which the manager saves as JSON: the node groups to create, the
 * networks with their IP blocks, a map from traffic type to network name, and free-form
 * attributes. The helper methods read fixed attribute keys, so the attribute map, not separate
 * fields, carries the deployment type and the network backend.
 */
package com.vmware.openstack.apitypes;

import com.vmware.openstack.apitypes.ClusterDeployment.DeploymentType;
import com.vmware.openstack.apitypes.NetConfigInfo.NetTrafficType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a cluster is provisioned from: its node groups, networks and attributes. */
public class ClusterCreate {
   private String name;
   private NodeGroupCreate[] nodeGroups;
   private List<NetworkAdd> networkings;
   /**
    * Maps each traffic type to a network name from networkings, and iterates in enum order because
    * it is an EnumMap. This map and attributes have no setters, so callers fill them through the
    * getters.
    */
   private Map<NetTrafficType, String> networkConfig = new EnumMap<>(NetTrafficType.class);
   private Map<String, String> attributes = new HashMap<>();

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public NodeGroupCreate[] getNodeGroups() { return nodeGroups; }
   public void setNodeGroups(NodeGroupCreate[] nodeGroups) { this.nodeGroups = nodeGroups; }
   public List<NetworkAdd> getNetworkings() { return networkings; }
   public void setNetworkings(List<NetworkAdd> networkings) { this.networkings = networkings; }
   public Map<NetTrafficType, String> getNetworkConfig() { return networkConfig; }
   public Map<String, String> getAttributes() { return attributes; }

   public DeploymentType fetchDeploymentType() {
      // Expects the exact constant name, such as TINY. A missing key gives null, and text such as
      // tiny makes valueOf throw IllegalArgumentException.
      String type = attributes.get("deployment_type");
      return type == null ? null : DeploymentType.valueOf(type);
   }

   public boolean checkDvsEnabled() {
      // True only when network_backend is exactly DVS; a missing attribute gives false.
      return OpenstackNetworkInfo.BackendType.DVS.name().equals(attributes.get("network_backend"));
   }

   public NodeGroupCreate getNodeGroupByRole(String role) {
      // Returns the first group whose role equals role, or null if none does. nodeGroups must be
      // set, or Arrays.stream throws.
      return Arrays.stream(nodeGroups).filter(g -> role.equals(g.getRole())).findFirst().orElse(null);
   }
}
