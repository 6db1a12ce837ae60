/*
 * Pauses and resumes clusters through the shared ClusterManager, and reads the installed version
 * of a Debian package by running dpkg-query.
 */
package com.vmware.openstack.manager;

import com.vmware.openstack.manager.ClusterManager.Status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchManager {
   private static final Logger logger = Logger.getLogger(PatchManager.class);

   @Autowired
   private ClusterManager clusterMgr;

   public void pauseCluster(String clusterName) {
      // Passes RUNNING as the status the cluster is expected to have and PAUSED as the new one;
      // resumeCluster passes the same pair the other way round.
      clusterMgr.changeStatus(clusterName, Status.RUNNING, Status.PAUSED);
   }

   public void resumeCluster(String clusterName) {
      clusterMgr.changeStatus(clusterName, Status.PAUSED, Status.RUNNING);
   }

   /** The installed version of a Debian package, or null when it is not installed. */
   public String getPackageInstalledVersion(String packageName) {
      try {
         // ${Version} is a dpkg-query format field, not Java interpolation; the arguments go to
         // the process as they are, with no shell in between.
         Process process = new ProcessBuilder("dpkg-query", "-W", "-f=${Version}", packageName).start();
         // The output is read to the end before waitFor, so the process cannot stall on a full
         // pipe; trim drops any trailing newline.
         String version = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
         // A non-zero exit, as for an unknown package, or empty output both give null.
         return process.waitFor() == 0 && !version.isEmpty() ? version : null;
      } catch (IOException e) {
         logger.warn("Cannot query package " + packageName, e);
         return null;
      } catch (InterruptedException e) {
         // Sets the interrupt flag again, because catching InterruptedException clears it and
         // callers must still see it.
         Thread.currentThread().interrupt();
         return null;
      }
   }
}
