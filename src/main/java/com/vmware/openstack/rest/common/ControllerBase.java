/*
 * Gives REST controllers a readiness check and a way to answer a long request with a task
 * reference. It also has one handler that turns any BddException into a JSON body holding code and
 * message, with a matching HTTP status.
 */
package com.vmware.openstack.rest.common;

import com.vmware.openstack.apitypes.Task;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.service.impl.ClusteringService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class ControllerBase {
   private static final Logger logger = Logger.getLogger(ControllerBase.class);

   /**
    * Throws INTERNAL, which handleBddException answers with 500, for as long as ClusteringService
    * has not connected.
    */
   protected void verifyInitialized() {
      if (!ClusteringService.isInitialized()) {
         throw BddException.INTERNAL(null, "The server is not connected to the management vCenter.");
      }
   }

   protected Task redirectRequest(long taskId, HttpServletRequest request, HttpServletResponse response) {
      // Points the client to the task's URL under the context path; for example, context /app and
      // task 7 give /app/task/7.
      response.setHeader("Location", request.getContextPath() + "/task/" + taskId);
      return new Task(taskId);
   }

   @ExceptionHandler(BddException.class)
   public ResponseEntity<Map<String, String>> handleBddException(BddException e) {
      HttpStatus status;
      // NOT_FOUND becomes 404 and the parameter, certificate and plug-in ids become 400. Every
      // other id, including any not listed here, becomes 500.
      switch (e.getErrorId()) {
      case "NOT_FOUND":
         status = HttpStatus.NOT_FOUND;
         break;
      case "INVALID_PARAMETER":
      case "INVALID_PARAMETER_MSG":
      case "NEED_ACCEPT_CERTIFICATION":
      case "PLUGIN_ALREADY_REGISTERED":
         status = HttpStatus.BAD_REQUEST;
         break;
      default:
         status = HttpStatus.INTERNAL_SERVER_ERROR;
      }
      // Logs the cause rather than e, so the trace shown is the wrapped failure when there is one.
      logger.error(e.getErrorId() + ": " + e.getMessage(), e.getCause());
      // LinkedHashMap keeps code ahead of message in the JSON body.
      Map<String, String> error = new LinkedHashMap<>();
      error.put("code", e.getErrorId());
      error.put("message", e.getMessage());
      return new ResponseEntity<>(error, status);
   }
}
