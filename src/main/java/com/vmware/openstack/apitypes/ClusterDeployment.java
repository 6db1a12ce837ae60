/*
 * Declares the deployment sizes that fetchDeploymentType parses from attribute text.
 */
package com.vmware.openstack.apitypes;

public class ClusterDeployment {
   public enum DeploymentType { LARGE, TINY, SINGLEVM }
}
