/*
 * Exposes cluster operations over HTTP through Spring MVC, delegating the work to ClusterManager
 * and PatchManager. Read endpoints return ClusterRead objects only after filterOutPassword has run
 * on each one. Write endpoints check the cluster name and call verifyInitialized before starting
 * work. Any job id they get back is passed to redirectRequest, and the response status is 202.
 * Names taken from the URL path are decoded with CommonUtil.decode before validation, while names
 * from a JSON body are used as given.
 */
package com.vmware.openstack.rest.controller.internal;

import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.ClusterDeployment;
import com.vmware.openstack.apitypes.ClusterRead;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.manager.ClusterManager;
import com.vmware.openstack.manager.PatchManager;
import com.vmware.openstack.rest.common.ControllerBase;
import com.vmware.openstack.utils.CommonUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints to list, create, update, retry and delete clusters.
 * <p>
 * Cluster operations like pause, resume, start, stop and retry are not
 * modelled in a rest way, but passed as an "action" parameter of a "PUT"
 * request.
 */

@Controller
public class ClusterController extends ControllerBase {

   private final static Logger logger = Logger.getLogger(ClusterController.class);

   /**
    * Both managers are set by field injection, so the controller only works when the Spring
    * container builds it.
    */
   @Autowired
   private ClusterManager clusterMgr;

   /**
    * Used only for the pause and resume actions, which return no job id.
    */
   @Autowired
   private PatchManager patchManager;

   /**
    * List existing vcClusters for customers
    *
    * @return cluster list.
    */
   @RequestMapping(value = "/clusters", method = RequestMethod.GET, produces = "application/json")
   @ResponseBody
   public List<ClusterRead> getClusters(@RequestParam(value = "details", required = false) Boolean details) {
      // A missing details parameter arrives as null and is treated as false, so GET /clusters
      // calls getClusters(false).
      List<ClusterRead> clusters = clusterMgr.getClusters(details == null ? false : details);
      // A null list is returned as is, and an empty list passes through with nothing to filter.
      if (null != clusters) {
         clusters.forEach(c -> clusterMgr.filterOutPassword(c));
      }
      return clusters;
   }

   /**
    * Get an existing cluster by name (optionally with details)
    *
    * @param clusterName
    * @return cluster info
    */

   @RequestMapping(value = "/cluster/{clusterName:.+}", method = RequestMethod.GET, produces = "application/json")
   @ResponseBody
   public ClusterRead getCluster(@PathVariable("clusterName") String clusterName,
         @RequestParam(value = "details", required = false) Boolean details) {
      // The {clusterName:.+} pattern keeps dots in the name that Spring would otherwise strip as a
      // file suffix. The decoded value, not the raw path segment, is what gets validated.
      clusterName = CommonUtil.decode(clusterName);
      // A blank decoded name is rejected with the same INVALID_PARAMETER error as a malformed one,
      // and the offending value is echoed in the error.
      if (CommonUtil.isBlank(clusterName) || !CommonUtil.validateClusterName(clusterName)) {
         throw BddException.INVALID_PARAMETER("cluster name", clusterName);
      }
      ClusterRead cluster = clusterMgr.getClusterByName(clusterName,
            details == null ? false : details);
      clusterMgr.filterOutPassword(cluster);
      return cluster;
   }

   /**
    * Create BDE cluster
    *
    * @param createSpec
    * @throws Exception
    */
   @RequestMapping(value = "/clusters", method = RequestMethod.POST, consumes = "application/json")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void createCluster(@RequestBody ClusterCreate createSpec, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      // The whole spec is logged as JSON before any validation, so rejected requests are logged
      // too.
      logger.info("createCluster: " + CommonUtil.dumpJsonStringForObject(createSpec));
      // No decoding is done here because the name comes from the JSON body, not the path.
      if (!CommonUtil.validateClusterName(createSpec.getName())) {
         throw BddException.INVALID_PARAMETER("cluster name", createSpec.getName());
      }

      // This runs after the name check, so a bad name is reported even when verifyInitialized
      // would fail.
      verifyInitialized();

      logger.info("Deployment Type :" + createSpec.fetchDeploymentType());
      // In single-VM deployment at most two node groups are allowed. For example, a spec with
      // three groups is rejected before createCluster is ever called.
      if (createSpec.fetchDeploymentType() == ClusterDeployment.DeploymentType.SINGLEVM
            && createSpec.getNodeGroups().length > 2) {
         logger.error("Invalid template for single vm mode, only two group are allowed");
         throw BddException.INTERNAL(null, "Invalid tepmlate for single vm VIO mode");
      }
      // The id of the started creation job is handed to redirectRequest, and the response is a
      // 202.
      long jobExecutionId = clusterMgr.createCluster(createSpec);
      redirectRequest(jobExecutionId, request, response);
   }

   /**
    * Pause, resume, stop, start or retry BDE cluster
    *
    * @param clusterName
    * @param action
    */
   @RequestMapping(value = "/cluster/{clusterName:.+}", method = RequestMethod.PUT, consumes = "application/json")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void updateCluster(@PathVariable("clusterName") String clusterName,
         @RequestParam(value = "action", required = true) String action,
         @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Unlike createCluster, this runs before name validation.
      verifyInitialized();
      clusterName = CommonUtil.decode(clusterName);
      if (CommonUtil.isBlank(clusterName) || !CommonUtil.validateClusterName(clusterName)) {
         throw BddException.INVALID_PARAMETER("cluster name", clusterName);
      }

      // -1 marks that the action started no job; pause and resume leave it unchanged.
      long jobExecutionId = -1;
      // Actions are matched case-sensitively, so "Pause" falls through to the INVALID_PARAMETER
      // branch.
      if (action.equals("pause")) {
         patchManager.pauseCluster(clusterName);
      } else if (action.equals("resume")) {
         patchManager.resumeCluster(clusterName);
      } else if (action.equals("stop")) {
         jobExecutionId = clusterMgr.stopCluster(clusterName);
      } else if (action.equals("start")) {
         // Only start uses force, which defaults to false when omitted.
         jobExecutionId = clusterMgr.startCluster(clusterName, force);
      } else if (action.equals("retry")) {
         // The retry action resumes creation by name alone, while the edit endpoint below retries
         // with a full spec.
         jobExecutionId = clusterMgr.resumeClusterCreation(clusterName);
      } else {
         throw BddException.INVALID_PARAMETER("cluster action", action);
      }

      // Pause and resume end here with an empty 202 and no redirect.
      if (jobExecutionId != -1) {
         redirectRequest(jobExecutionId, request, response);
      }
   }

   /**
    * Retry Creation of BDE cluster
    *
    * @param clusterName
    * @param createSpec
    */
   @RequestMapping(value = "/clusters/{clusterName}/edit", method = RequestMethod.PUT, consumes = "application/json")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void retryCluster(@PathVariable("clusterName") String clusterName, @RequestBody ClusterCreate createSpec,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The guard skips building the JSON dump when info logging is off.
      if (logger.isInfoEnabled()) {
         logger.info("Edit cluster: " + CommonUtil.dumpJsonStringForObject(createSpec));
      }
      verifyInitialized();
      // The path name must equal the body's name exactly; neither side is decoded before the
      // comparison.
      if (!clusterName.equals(createSpec.getName())) {
         throw BddException.INVALID_PARAMETER("cluster name", clusterName);
      }

      // The whole spec is passed along with the name, and the resulting job id is redirected like
      // a create.
      long jobExecutionId = clusterMgr.retryClusterCreation(clusterName, createSpec);
      redirectRequest(jobExecutionId, request, response);
   }

   /**
    * Delete BDE cluster by name
    *
    * @param clusterName
    */
   @RequestMapping(value = "/cluster/{clusterName:.+}", method = RequestMethod.DELETE)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void deleteCluster(@PathVariable("clusterName") String clusterName, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      verifyInitialized();
      clusterName = CommonUtil.decode(clusterName);
      if (!CommonUtil.validateClusterName(clusterName)) {
         throw BddException.INVALID_PARAMETER("cluster name", clusterName);
      }
      // Deletion returns a boxed task id, which is handed to redirectRequest in the same way as
      // the job ids above.
      Long taskId = clusterMgr.deleteClusterByName(clusterName);
      redirectRequest(taskId, request, response);
   }
}
