/*
 * Adds the vCenter plug-in and connection errors to BddException and keeps its error-id scheme, so
 * any handler of BddException also catches these. Each factory fixes an id and a message and sets
 * no cause. For example, CANNOT_CONNECT_TO_VC_EXCEPTION("vc1") gives Cannot connect to the vCenter
 * vc1.
 */
package com.vmware.openstack.exception;

public class ClusterManagerException extends BddException {
   private static final long serialVersionUID = 1L;

   public ClusterManagerException(Throwable cause, String errorId, String message) {
      super(cause, errorId, message);
   }

   public static ClusterManagerException PLUGIN_ALREADY_REGISTERED() {
      return new ClusterManagerException(null, "PLUGIN_ALREADY_REGISTERED",
            "The plug-in is already registered with the vCenter.");
   }

   public static ClusterManagerException NEED_ACCEPT_CERTIFICATION_EXCEPTION() {
      return new ClusterManagerException(null, "NEED_ACCEPT_CERTIFICATION",
            "The vCenter certificate must be accepted to register the plug-in.");
   }

   public static ClusterManagerException REGISTER_PLUGIN_EXCEPTION(String msg) {
      return new ClusterManagerException(null, "REGISTER_PLUGIN", "Failed to register the plug-in: " + msg);
   }

   public static ClusterManagerException CANNOT_CONNECT_TO_VC_EXCEPTION(String vcHost) {
      return new ClusterManagerException(null, "CANNOT_CONNECT_TO_VC", "Cannot connect to the vCenter " + vcHost + ".");
   }
}
