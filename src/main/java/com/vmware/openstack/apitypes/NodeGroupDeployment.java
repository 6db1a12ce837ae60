/*
 * Declares the roles a node group can have; ClusterManager looks up Controller by its name.
 */
package com.vmware.openstack.apitypes;

public class NodeGroupDeployment {
   public enum NodeGroupRole { Controller, Compute }
}
