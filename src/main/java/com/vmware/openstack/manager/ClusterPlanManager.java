/*
 * Walks the node groups in order and, for each node, gives each traffic type in networkConfig an
 * IP from the network it names. Addresses are handed out in sequence across the whole cluster,
 * from one cursor per network, so the plan depends only on the spec and needs no stored state. The
 * spec itself is not changed, and any missing network or exhausted range throws before a plan is
 * returned.
 */
package com.vmware.openstack.manager;

import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.IpBlock;
import com.vmware.openstack.apitypes.NetworkAdd;
import com.vmware.openstack.apitypes.NodeGroupCreate;
import com.vmware.openstack.apitypes.NodeRead;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.utils.IpAddressUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Plans the nodes of a cluster: their VM names and their IPs from the networks' IP blocks. */
@Component
public class ClusterPlanManager {

   public List<NodeRead> createClusterPlan(ClusterCreate spec) {
      Map<String, NetworkAdd> networks = new HashMap<>();
      // Networks are keyed by name; when two share a name, the later one wins.
      spec.getNetworkings().forEach(n -> networks.put(n.getName(), n));
      // network name -> {index of the IP block in use, next IP in it or -1 for its first}
      Map<String, long[]> cursors = new HashMap<>();
      List<NodeRead> plan = new ArrayList<>();
      for (NodeGroupCreate group : spec.getNodeGroups()) {
         for (int i = 0; i < group.getInstanceNum(); i++) {
            NodeRead node = new NodeRead(ClusterManager.vmName(spec, group, i), group.getName());
            Map<String, String> nodeIps = new HashMap<>();
            // EnumMap order puts MGT_NETWORK before DATA_NETWORK. nodeIps gives a node one IP per
            // network, so when both traffic types name net1 the node takes a single address for
            // both.
            spec.getNetworkConfig().forEach((traffic, network) -> node.getIpConfigs().put(traffic,
                  nodeIps.computeIfAbsent(network, n -> nextIp(networks.get(n), n, cursors))));
            plan.add(node);
         }
      }
      return plan;
   }

   private static String nextIp(NetworkAdd network, String name, Map<String, long[]> cursors) {
      if (network == null) {
         throw BddException.INVALID_PARAMETER_MSG("networkings", "Network " + name + " is not defined.");
      }
      // A network seen for the first time starts at block 0 with -1, which means the block's begin
      // IP.
      long[] cursor = cursors.computeIfAbsent(name, n -> new long[] { 0, -1 });
      List<IpBlock> blocks = network.getIpBlocks();
      // When a block is used up, the loop moves to the next block and resets to -1. Empty blocks,
      // and blocks whose begin is above their end, are skipped.
      for (; cursor[0] < blocks.size(); cursor[0]++, cursor[1] = -1) {
         IpBlock block = blocks.get((int) cursor[0]);
         // Example with blocks 1-2 and 5-5, as numbers from ipToLong: calls return 1 and then 2.
         // The next call finds 3 past the first end and moves on to return 5. The call after that
         // finds 6 past 5, runs out of blocks and throws.
         long ip = cursor[1] < 0 ? IpAddressUtil.ipToLong(block.getBeginIp()) : cursor[1];
         if (ip <= IpAddressUtil.ipToLong(block.getEndIp())) {
            // Stores the address after the one returned. As a long it can step past the end of the
            // last block without wrapping, and the end check then catches it.
            cursor[1] = ip + 1;
            return IpAddressUtil.longToIp(ip);
         }
      }
      // Thrown once every block of the network is used up, and at once for a network with no
      // blocks.
      throw BddException.INVALID_PARAMETER_MSG("networkings", "Not enough IP addresses in network " + name + ".");
   }
}
