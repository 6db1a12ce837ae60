/*
 * Tries the management vCenter connection once, in the constructor that Spring runs when it
 * creates the service. The outcome goes into a static flag that controllers read through
 * isInitialized.
 */
package com.vmware.openstack.service.impl;

import com.vmware.aurora.global.Configuration;
import com.vmware.aurora.vc.VcInventory;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Connects to the management vCenter (setting vim.host) when the server starts.
 */
@Service
public class ClusteringService {
   private static final Logger logger = Logger.getLogger(ClusteringService.class);

   /**
    * Static and volatile, so request threads see the constructor's write without locking; it stays
    * false unless a connection succeeds.
    */
   private static volatile boolean initialized;

   public ClusteringService() {
      String vcHost = Configuration.getString("vim.host");
      try {
         VcInventory.connect(vcHost);
         initialized = true;
      } catch (RuntimeException e) {
         initialized = false;
         logger.error("Cannot connect to the management vCenter " + vcHost, e);
      }
   }

   public static boolean isInitialized() {
      return initialized;
   }
}
