/*
 * Declares the traffic types that a cluster maps to networks: management and data.
 */
package com.vmware.openstack.apitypes;

public class NetConfigInfo {
   public enum NetTrafficType { MGT_NETWORK, DATA_NETWORK }
}
