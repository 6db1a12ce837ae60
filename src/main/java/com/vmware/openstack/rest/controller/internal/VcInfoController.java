/*
 * Exposes Spring MVC REST endpoints that validate, save, list and query vCenter connection records
 * and the inventory behind them. Requests carrying credentials go through a shared check. It
 * rejects a blank host, user or password, fills in a default port, logs in with
 * AuthenticateVcUser, and writes the returned instance UUID and management flag back onto the
 * request object before anything is saved. Inventory lookups and the stored record list go to the
 * injected IVcInfoService. Removal and per-cluster updates go to ClusterManager after
 * verifyInitialized from ControllerBase. Login failures of any kind become one BddException
 * parameter error.
 */
package com.vmware.openstack.rest.controller.internal;

import com.vmware.aurora.global.Configuration;
import com.vmware.openstack.apitypes.VcAboutInfoRead;
import com.vmware.openstack.apitypes.VcDatacenterRead;
import com.vmware.openstack.apitypes.VcDatastoreRead;
import com.vmware.openstack.apitypes.VcHostRead;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.apitypes.VcNetworkRead;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.manager.ClusterManager;
import com.vmware.openstack.rest.common.ControllerBase;
import com.vmware.openstack.service.resmgmt.IVcInfoService;
import com.vmware.openstack.utils.CommonUtil;
import com.vmware.openstack.vc.AuthenticateVcUser;
import com.vmware.vim.binding.vim.AboutInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class VcInfoController extends ControllerBase {

   private static final Logger logger = Logger.getLogger(VcInfoController.class);

   /**
    * Supplies the stored vCenter records and the datacenter, datastore, host and network listings;
    * every inventory endpoint here passes straight through to it.
    */
   @Autowired
   private IVcInfoService vcInfoSvc;
   /**
    * Used only for the cluster-level operations: removing a vCenter by address and updating a
    * cluster's vCenter settings as a task.
    */
   @Autowired
   private ClusterManager clusterMgr;

   /**
    * Reads "vim.host" from Configuration and falls back to the IPv4 loopback address when it is
    * unset; no vCenter is contacted.
    */
   @RequestMapping(value = { "/vcip" }, method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody
   String getVcIP() {
      return Configuration.getString("vim.host", "127.0.0.1");
   }

   /**
    * Returns nothing on success, so the uuid and management values that authenticateVc sets on
    * vcInfo are discarded; any failure reaches the caller as a BddException.
    */
   @RequestMapping(value = { "/authvc" }, method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody
   void authComputeVc(@RequestBody VcInfo vcInfo, HttpServletRequest request,
         HttpServletResponse response) {
      authenticateVc(vcInfo);
   }

   /**
    * Shared by authComputeVc and createVcInfo, and it mutates its argument: after a successful
    * login it sets uuid and management, so createVcInfo stores the values the server worked out
    * rather than what the client sent.
    */
   private void authenticateVc(VcInfo vcInfo) {
      String hostname = vcInfo.getHostname();
      if (CommonUtil.isBlank(hostname)) {
         throw BddException.INVALID_PARAMETER("vCenter host name", hostname);
      }
      String username = vcInfo.getUsername();
      if (CommonUtil.isBlank(username)) {
         throw BddException.INVALID_PARAMETER("vCenter user name", username);
      }
      String password = vcInfo.getPassword();
      if (CommonUtil.isBlank(password)) {
         throw BddException.INVALID_PARAMETER("vCenter password", password);
      }
      // The thumbprint is not checked and may be null; it is passed to AuthenticateVcUser as is.
      String thumbprint = vcInfo.getThumbprint();
      Integer vcPort = vcInfo.getPort();
      // Only a missing port falls back to "vim.port" (default 443); an explicit value, even 0, is
      // kept.
      if (vcPort == null) {
         vcPort = Configuration.getInt("vim.port", 443);
      }
      AuthenticateVcUser authenticate = new AuthenticateVcUser(hostname,
            vcPort, thumbprint);
      try {
         AboutInfo info = authenticate.authenticateUser(username, password);
         vcInfo.setUuid(info.getInstanceUuid());
         // True only when the logged-in instance's UUID equals the configured "vim.uuid"; if that
         // setting is unset, equals gets null and the flag is false.
         vcInfo.setManagement(info.getInstanceUuid().equals(
               Configuration.getString("vim.uuid")));
      } catch (Exception e) {
         throw BddException.INVALID_PARAMETER_MSG("vCenter information",
               "authentication failure");
      }
   }

   /**
    * The host path segment goes to the service unchanged; none of the inventory endpoints
    * authenticate or call verifyInitialized.
    */
   @RequestMapping(value = { "/vc/{host}/datacenters" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcDatacenterRead> getVcDatacenters(
         @PathVariable("host") String vcHost) throws Exception {
      return vcInfoSvc.getVcDatacenters(vcHost);
   }

   /**
    * Spring picks between the two getVcDatastores overloads by URL: this one matches the
    * cluster-scoped path and the next one the host-only path.
    */
   @RequestMapping(value = { "/vc/{host}/cluster/{cluster}/datastores" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcDatastoreRead> getVcDatastores(
         @PathVariable("host") String vcHost,
         @PathVariable("cluster") String vcCluster) throws Exception {
      return vcInfoSvc.getVcDatastores(vcHost, vcCluster);
   }

   @RequestMapping(value = { "/vc/{host}/datastores" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcDatastoreRead> getVcDatastores(
         @PathVariable("host") String vcHost) throws Exception {
      return vcInfoSvc.getVcDatastores(vcHost);
   }

   @RequestMapping(value = { "/vc/{host}/cluster/{cluster}/hosts" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcHostRead> getVcHosts(@PathVariable("host") String vcHost,
         @PathVariable("cluster") String vcCluster) throws Exception {
      return vcInfoSvc.getVcHosts(vcHost, vcCluster);
   }

   @RequestMapping(value = { "/vc/{host}/cluster/{cluster}/networks" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcNetworkRead> getVcNetworks(
         @PathVariable("host") String vcHost,
         @PathVariable("cluster") String vcCluster) throws Exception {
      return vcInfoSvc.getVcNetworks(vcHost, vcCluster);
   }

   /**
    * Returns the same VcNetworkRead type as getVcNetworks but under its own path and service
    * method.
    */
   @RequestMapping(value = { "/vc/{host}/cluster/{cluster}/dvs" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcNetworkRead> getVcDvs(@PathVariable("host") String vcHost,
         @PathVariable("cluster") String vcCluster) throws Exception {
      return vcInfoSvc.getVcDvs(vcHost, vcCluster);
   }

   /**
    * Authentication runs first, so nothing is stored for credentials that fail, and addVc receives
    * the uuid and management values set by that step.
    */
   @RequestMapping(value = { "/vc" }, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public void createVcInfo(@RequestBody VcInfo vcInfo,
         HttpServletRequest request, HttpServletResponse response) {
      authenticateVc(vcInfo);
      // Logs only the hostname, not the credentials.
      logger.info("Saving VC info: " + vcInfo.getHostname());
      vcInfoSvc.addVc(vcInfo);
   }

   @RequestMapping(value = { "/vc" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseBody
   public List<VcInfo> getVcInfo() {
      List<VcInfo> vcs = vcInfoSvc.getVcInfo();
      // A null or empty result from the service is replaced by a single entry built from
      // configuration, so this endpoint always returns at least one record.
      if (vcs == null || vcs.isEmpty()) {
         vcs = new ArrayList<VcInfo>();
         // The synthetic entry is marked as management. Username and password are set to null so
         // no credential is returned, and its port is fixed at 443 whatever "vim.port" holds.
         VcInfo managementVc = new VcInfo();
         managementVc.setHostname(Configuration.getString("vim.host"));
         managementVc.setManagement(true);
         managementVc.setPassword(null);
         managementVc.setPort(443);
         managementVc.setThumbprint(Configuration.getString("vim.thumbprint"));
         managementVc.setUsername(null);
         managementVc.setUuid(Configuration.getString("vim.uuid"));
         vcs.add(managementVc);
      }
      return vcs;
   }

   /**
    * Access is decided by comparing the caller's remote address string against the IPv4 loopback,
    * the IPv6 loopback in full form, or this host's own address.
    */
   @RequestMapping(value = { "/managementvc" }, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody
   VcInfo getManagementVCenter(HttpServletRequest request,
         HttpServletResponse response) {
      //This rest can only be called internal locally OR by oms local ip
      String clientAddr = request.getRemoteAddr();
      logger.info("Remote Addr: " + request.getRemoteAddr());
      // If the local host lookup throws, omsAddr stays empty and the check relies on the two
      // loopback comparisons.
      String omsAddr = "";
      try {
         InetAddress localIp = InetAddress.getLocalHost();
         omsAddr = localIp.getHostAddress();
         logger.info("local Addr: " + omsAddr);
      } catch (UnknownHostException e) {
         //do nothing
      }
      // Plain string equality is used, so an address counts only when it matches one of these
      // spellings exactly.
      if (clientAddr.equals("127.0.0.1") || clientAddr.equals("0:0:0:0:0:0:0:1") || clientAddr.equals(omsAddr)) {
         List<VcInfo> vcs = vcInfoSvc.getVcInfo();
         if (vcs != null && !vcs.isEmpty()) {
            // Keeps the records flagged as management and returns the first; when several exist,
            // the order from the service decides.
            List<VcInfo> mgmtVc = vcs.stream().filter(vc -> vc.isManagement()).collect(Collectors.toList());
            if (mgmtVc != null && !mgmtVc.isEmpty()) {
               return mgmtVc.get(0);
            } else {
               throw BddException.NOT_FOUND("vCenter", "ManagementVCenter");
            }
         } else {
            throw BddException.NOT_FOUND("vCenter", "ManagementVCenter");
         }
      }else{
         // Every failure path, including a caller from another address, produces the same
         // not-found error.
         throw BddException.NOT_FOUND("vCenter", "ManagementVCenter");
      }
   }

   /**
    * The ":.+" pattern keeps the whole segment, dots included, so Spring does not cut a dotted
    * address at its last dot as if it were a file extension.
    */
   @RequestMapping(value = { "/vc/{vcIp:.+}" }, method = RequestMethod.DELETE)
   @ResponseStatus(HttpStatus.OK)
   public void removeVc(@PathVariable("vcIp") String vcIp,
         HttpServletRequest request, HttpServletResponse response)
               throws Exception {
      verifyInitialized();
      // The blank check runs after decoding, so it applies to the decoded value that is passed to
      // removeVc.
      vcIp = CommonUtil.decode(vcIp);
      if (CommonUtil.isBlank(vcIp))
         throw BddException.INVALID_PARAMETER("Invalid vcIp", vcIp);
      clusterMgr.removeVc(vcIp);

   }

   /**
    * Responds 202 Accepted: updateVCInfo returns a task id, and redirectRequest uses it to build
    * the response.
    */
   @RequestMapping(value = { "/cluster/{clusterName}/vcconf" }, method = RequestMethod.PUT)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public void updateVCInformation(
         @PathVariable("clusterName") String clusterName,
         @RequestBody VcInfo[] vcInfos, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      verifyInitialized();
      // An empty or missing body is rejected before the cluster name is validated.
      if (vcInfos == null || vcInfos.length == 0) {
         throw BddException.INVALID_PARAMETER("Invalid vcInfo", vcInfos);
      }

      if (!CommonUtil.validateClusterName(clusterName))
         throw BddException.INVALID_PARAMETER("cluster name", clusterName);
      Long taskId = clusterMgr.updateVCInfo(clusterName, Arrays.asList(vcInfos));
      redirectRequest(taskId, request, response);
   }

   /**
    * Runs the same blank checks as authenticateVc, but a missing port becomes a literal 443
    * instead of "vim.port", and it returns the login's AboutInfo wrapped in VcAboutInfoRead
    * without changing or saving vcInfo.
    */
   @RequestMapping(value = { "/vcinfo" }, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody
   VcAboutInfoRead queryVcInfo(@RequestBody VcInfo vcInfo,
         HttpServletRequest request, HttpServletResponse response) {
      String hostName = vcInfo.getHostname();
      String userName = vcInfo.getUsername();
      String password = vcInfo.getPassword();
      if (CommonUtil.isBlank(hostName)) {
         throw BddException.INVALID_PARAMETER("Missing vCenter host name",
               hostName);
      }
      if (CommonUtil.isBlank(userName)) {
         throw BddException.INVALID_PARAMETER("Missing vCenter user name",
               userName);
      }
      if (CommonUtil.isBlank(password)) {
         throw BddException.INVALID_PARAMETER("Missing vCenter password",
               password);
      }

      Integer vcPort = vcInfo.getPort();
      AuthenticateVcUser authenticate = new AuthenticateVcUser(hostName,
            vcPort == null ? 443 : vcPort, vcInfo.getThumbprint());
      try {
         return new VcAboutInfoRead(authenticate.authenticateUser(userName,
               password));
      } catch (Exception e) {
         throw BddException.INVALID_PARAMETER_MSG("vCenter information",
               "authentication failure");
      }
   }

   /**
    * Reports the result as true or false instead of throwing. The vcenter_ip query parameter is
    * required, and the credentials come from the body keys "vcenter_user" and "vcenter_password";
    * a missing key passes null to authenticateUser.
    */
   @RequestMapping(value = { "/verifyvccredential" }, method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody
   boolean verifyVCredential(
         @RequestParam(value = "vcenter_ip", required = true) String vcip,
         @RequestBody Map<String, String> userInfo,
         HttpServletRequest request, HttpServletResponse response) {
      int vcPort = Configuration.getInt("vim.port", 443);
      // A body that binds to null gives false before any connection is attempted.
      if (null == userInfo) {
         return false;
      }
      // Uses the constructor without a thumbprint, and passes the port again to authenticateUser.
      AuthenticateVcUser authenticate = new AuthenticateVcUser(vcip, vcPort);

      try {
         authenticate.authenticateUser(userInfo.get("vcenter_user"),
               userInfo.get("vcenter_password"), vcPort);
         return true;
      } catch (Exception e) {
         // Unlike the other login paths here, the cause is logged before false is returned.
         logger.error("Errors while try to login to VC", e);
         return false;
      }
   }

}
