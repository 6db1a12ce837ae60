/*
 * Validates a cluster request and maps it to the form used for provisioning. Validation needs at
 * least one compute cluster and network mappings that name defined networks. Every IP block must
 * also be a well-formed ascending range. The mapping then copies the name, chosen settings as
 * string attributes and the network mapping, and builds a controller group plus one compute group
 * per compute cluster. toClusterCreate checks nothing itself, so validation comes first.
 */
package com.vmware.openstack.utils;

import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.ClusterDeployment.DeploymentType;
import com.vmware.openstack.apitypes.ClusterSpec;
import com.vmware.openstack.apitypes.ComputeCluster;
import com.vmware.openstack.apitypes.IpBlockInfo;
import com.vmware.openstack.apitypes.NetConfigInfo.NetTrafficType;
import com.vmware.openstack.apitypes.NetworkInfo;
import com.vmware.openstack.apitypes.NodeGroupCreate;
import com.vmware.openstack.apitypes.NodeGroupDeployment.NodeGroupRole;
import com.vmware.openstack.apitypes.OpenstackNetworkInfo.BackendType;
import com.vmware.openstack.exception.BddException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Checks a ClusterSpec and turns it into the ClusterCreate that is provisioned. */
public class ProvisionUtil {

   public static void validateClusterSpec(ClusterSpec spec) {
      List<ComputeCluster> computeClusters = spec.getOpenstackInfo().getCompute().getComputeClusters();
      if (computeClusters == null || computeClusters.isEmpty()) {
         throw BddException.INVALID_PARAMETER_MSG("compute_clusters", "At least one compute cluster is required.");
      }
      // The names are collected into a set, so duplicate network names are not reported here.
      Set<String> networks = spec.getNetworkings().stream().map(NetworkInfo::getName).collect(Collectors.toSet());
      String mgtNetwork = spec.getNetworkMapping().getManagementNetwork();
      if (!networks.contains(mgtNetwork)) {
         throw BddException.INVALID_PARAMETER_MSG("network_mapping",
               "The management network " + mgtNetwork + " is not defined in networkings.");
      }
      String dataNetwork = spec.getNetworkMapping().getDataNetwork();
      // The data network is checked only when the backend is not DVS; with DVS any name is
      // accepted.
      if (spec.getOpenstackInfo().getNetwork().getBackendType() != BackendType.DVS && !networks.contains(dataNetwork)) {
         throw BddException.INVALID_PARAMETER_MSG("network_mapping",
               "The data network " + dataNetwork + " is not defined in networkings.");
      }
      for (NetworkInfo network : spec.getNetworkings()) {
         for (IpBlockInfo block : network.getIpBlocks()) {
            long begin = IpAddressUtil.ipToLong(block.getBeginIp());
            long end = IpAddressUtil.ipToLong(block.getEndIp());
            if (begin < 0 || end < 0 || begin > end) {
               throw BddException.INVALID_PARAMETER_MSG("networkings", "Invalid IP block " + block.getBeginIp()
                     + "-" + block.getEndIp() + " in network " + network.getName() + ".");
            }
         }
      }
   }

   public static ClusterCreate toClusterCreate(ClusterSpec spec) {
      ClusterCreate create = new ClusterCreate();
      create.setName(spec.getName());
      Map<String, String> attributes = create.getAttributes();
      // Enum names are stored as text; for example, a LARGE deployment gives deployment_type
      // LARGE.
      attributes.put("deployment_type", spec.getDeploymentType().name());
      attributes.put("network_backend", spec.getOpenstackInfo().getNetwork().getBackendType().name());
      attributes.put("public_vip", spec.getPublicAccessInfo().getVip());
      attributes.put("mgmt_cluster", spec.getMgmtCluster().getMoid());
      create.getNetworkConfig().put(NetTrafficType.MGT_NETWORK, spec.getNetworkMapping().getManagementNetwork());
      create.getNetworkConfig().put(NetTrafficType.DATA_NETWORK, spec.getNetworkMapping().getDataNetwork());

      List<NodeGroupCreate> groups = new ArrayList<>();
      // Two controllers for LARGE and one for every other deployment type.
      groups.add(new NodeGroupCreate("controller", NodeGroupRole.Controller.name(),
            spec.getDeploymentType() == DeploymentType.LARGE ? 2 : 1, new HashMap<>()));
      for (ComputeCluster computeCluster : spec.getOpenstackInfo().getCompute().getComputeClusters()) {
         // The compute cluster's own attributes are copied first, so any vcenter_ip or
         // cluster_moid keys in them are overwritten by the values put next.
         Map<String, String> groupAttributes = new HashMap<>(computeCluster.getAttributes());
         groupAttributes.put("vcenter_ip", computeCluster.getVcIp());
         groupAttributes.put("cluster_moid", computeCluster.getMoid());
         // The controller sits at index 0, so groups.size() - 1 counts the compute groups added so
         // far. The first compute cluster becomes compute-0 and the second becomes compute-1.
         groups.add(new NodeGroupCreate("compute-" + (groups.size() - 1), NodeGroupRole.Compute.name(), 1,
               groupAttributes));
      }
      // The order is kept: the controller first, then the compute groups in the spec's order.
      create.setNodeGroups(groups.toArray(new NodeGroupCreate[0]));
      return create;
   }
}
