/*
 * Unchecked exception that carries a string error id beside its message and optional cause. The
 * static factories fix each id and its message format. For example, INVALID_PARAMETER("port", -1)
 * gives Invalid value port=-1. and NOT_FOUND("Cluster", "os") gives Cluster os is not found. The
 * id is final and is read through getErrorId.
 */
package com.vmware.openstack.exception;

/**
 * An error for the REST caller: its error id decides the HTTP status, its message is shown.
 */
public class BddException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String errorId;

   public BddException(Throwable cause, String errorId, String message) {
      super(message, cause);
      this.errorId = errorId;
   }

   public String getErrorId() {
      return errorId;
   }

   public static BddException INVALID_PARAMETER(String name, Object value) {
      return new BddException(null, "INVALID_PARAMETER", "Invalid value " + name + "=" + value + ".");
   }

   public static BddException INVALID_PARAMETER_MSG(String name, String msg) {
      return new BddException(null, "INVALID_PARAMETER_MSG", "Invalid value " + name + ": " + msg);
   }

   public static BddException NOT_FOUND(String type, String name) {
      return new BddException(null, "NOT_FOUND", type + " " + name + " is not found.");
   }

   public static BddException INTERNAL(Throwable cause, String msg) {
      return new BddException(cause, "INTERNAL", msg);
   }

   public static BddException VC_EXCEPTION(Throwable cause, String msg) {
      return new BddException(cause, "VC_EXCEPTION", msg);
   }
}
