/*
 * A network as described in a ClusterSpec, read-only through getters: its port group by name or
 * moref, DNS servers, gateway, netmask and IP ranges. Its blocks use the IpBlockInfo base type,
 * unlike the IpBlock type of NetworkAdd.
 */
package com.vmware.openstack.apitypes;

import java.util.List;

/** A network of a ClusterSpec; its port group is named either by name or by moref. */
public class NetworkInfo {
   private String name;
   private String portGroupName;
   private String portGroupMoref;
   private String dns1;
   private String dns2;
   private String gateway;
   private String netmask;
   private List<IpBlockInfo> ipBlocks;

   public String getName() { return name; }
   public String getPortGroupName() { return portGroupName; }
   public String getPortGroupMoref() { return portGroupMoref; }
   public String getDns1() { return dns1; }
   public String getDns2() { return dns2; }
   public String getGateway() { return gateway; }
   public String getNetmask() { return netmask; }
   public List<IpBlockInfo> getIpBlocks() { return ipBlocks; }
}
