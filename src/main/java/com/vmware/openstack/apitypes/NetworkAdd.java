/*
 * Mutable network definition: its port group, DHCP flag, DNS servers, gateway, netmask and the IP
 * blocks that nodes draw their static addresses from.
 */
package com.vmware.openstack.apitypes;

import java.util.List;

/** A network of a ClusterCreate, on a port group by name. */
public class NetworkAdd {
   private String name;
   private String portGroup;
   private boolean dhcp;
   private String dns1;
   private String dns2;
   private String gateway;
   private String netmask;
   /**
    * ClusterPlanManager hands out addresses from these blocks in list order, each block from begin
    * to end. Reordering the blocks therefore changes which node gets which IP.
    */
   private List<IpBlock> ipBlocks;

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getPortGroup() { return portGroup; }
   public void setPortGroup(String portGroup) { this.portGroup = portGroup; }
   public boolean isDhcp() { return dhcp; }
   public void setDhcp(boolean dhcp) { this.dhcp = dhcp; }
   public String getDns1() { return dns1; }
   public void setDns1(String dns1) { this.dns1 = dns1; }
   public String getDns2() { return dns2; }
   public void setDns2(String dns2) { this.dns2 = dns2; }
   public String getGateway() { return gateway; }
   public void setGateway(String gateway) { this.gateway = gateway; }
   public String getNetmask() { return netmask; }
   public void setNetmask(String netmask) { this.netmask = netmask; }
   public List<IpBlock> getIpBlocks() { return ipBlocks; }
   public void setIpBlocks(List<IpBlock> ipBlocks) { this.ipBlocks = ipBlocks; }
}
