/*
 * Models the provisioning request as a tree of nested value classes: the deployment type, the
 * vCenters with their credentials, the management cluster, the OpenStack network, compute and
 * image settings, the network mapping, the public VIP and the networks with their IP ranges. It
 * has no setters or constructors, so its fields are filled only by reflection, such as a JSON
 * reader, and are read through getters. Any part the request leaves out stays null.
 */
package com.vmware.openstack.apitypes;

import com.vmware.openstack.apitypes.ClusterDeployment.DeploymentType;

import java.util.List;

/** The external API's description of an OpenStack cluster to provision. */
public class ClusterSpec {
   /**
    * The cluster that holds the management VMs, given by moid and name.
    */
   public static class MgmtCluster {
      private String moid;
      private String name;

      public String getMoid() { return moid; }
      public String getName() { return name; }
   }

   public static class Compute {
      private List<ComputeCluster> computeClusters;

      public List<ComputeCluster> getComputeClusters() { return computeClusters; }
   }

   /**
    * Groups the OpenStack settings; each of the three parts is null when the request omits it.
    */
   public static class OpenstackInfo {
      private OpenstackNetworkInfo network;
      private Compute compute;
      private ImageInfo image;

      public OpenstackNetworkInfo getNetwork() { return network; }
      public Compute getCompute() { return compute; }
      public ImageInfo getImage() { return image; }
   }

   public static class NetworkMapping {
      private String managementNetwork;
      private String dataNetwork;
      private String externalNetwork;

      public String getManagementNetwork() { return managementNetwork; }
      public String getDataNetwork() { return dataNetwork; }
      public String getExternalNetwork() { return externalNetwork; }
   }

   private String name;
   private DeploymentType deploymentType;
   private List<VcInfo> vcenters;
   /**
    * Root certificates as strings, kept in the order given.
    */
   private List<String> rootCertificates;
   private MgmtCluster mgmtCluster;
   private OpenstackInfo openstackInfo;
   private NetworkMapping networkMapping;
   private PublicVip publicAccessInfo;
   private List<NetworkInfo> networkings;

   public String getName() { return name; }
   public DeploymentType getDeploymentType() { return deploymentType; }
   public List<VcInfo> getVcenters() { return vcenters; }
   public List<String> getRootCertificates() { return rootCertificates; }
   public MgmtCluster getMgmtCluster() { return mgmtCluster; }
   public OpenstackInfo getOpenstackInfo() { return openstackInfo; }
   public NetworkMapping getNetworkMapping() { return networkMapping; }
   public PublicVip getPublicAccessInfo() { return publicAccessInfo; }
   public List<NetworkInfo> getNetworkings() { return networkings; }
}
