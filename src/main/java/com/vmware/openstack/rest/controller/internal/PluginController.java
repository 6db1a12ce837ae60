/*
 * Serves plugin registration and appliance health endpoints. Their answers are built fresh on
 * every request from global Configuration properties, from PluginRegisterManager for registration
 * state, and from SSLUtil for the VC certificate. Registration is a guarded sequence: it refuses
 * if the plugin is already registered or if the caller has not accepted the certificate. It then
 * adds the certificate to the trust manager before registering. Each checked failure along the way
 * is logged and turned into a REGISTER_PLUGIN_EXCEPTION with a short message.
 */
package com.vmware.openstack.rest.controller.internal;

import com.vmware.aurora.global.Configuration;
import com.vmware.openstack.apitypes.HealthStatus;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.exception.ClusterManagerException;
import com.vmware.openstack.manager.PatchManager;
import com.vmware.openstack.manager.PluginRegisterManager;
import com.vmware.openstack.plugin.NgcConstants;
import com.vmware.openstack.rest.common.ControllerBase;
import com.vmware.openstack.service.impl.ClusteringService;
import com.vmware.openstack.ssl.SSLUtil;
import com.vmware.openstack.utils.IpAddressUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The controller to manage the Plugin Register Status
 *
 */
@Controller
public class PluginController extends ControllerBase {
   private final static Logger logger = Logger.getLogger(PluginController.class);

   /**
    * Injected by Spring; the getter and setter below also let the manager be read or replaced
    * outside the container.
    */
   @Autowired
   private PluginRegisterManager pluginRegisterManager;

   public PluginRegisterManager getPluginRegisterManager() {
      return pluginRegisterManager;
   }

   public void setPluginRegisterManager(PluginRegisterManager pluginRegisterManager) {
      this.pluginRegisterManager = pluginRegisterManager;
   }

   /**
    * The boolean from getPluginStatus is returned directly as the response body.
    */
   @RequestMapping(value = "/plugin/status", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody boolean getPluginStatus() {
      return pluginRegisterManager.getPluginStatus();
   }

   @RequestMapping(value = "/connection/status", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody Map<String, String> getOMSVCStatus() {
      Map<String, String> result = new HashMap<>();
      // If the property is unset, VC is assumed reachable (default true).
      if (Configuration.getBoolean("oms.vc.reachable", true)) {
         result.put("oms.vc.reachable", "true");
         // All map values are strings, so the flags are stored as "true" or "false"; the restart
         // flag defaults to false when unset.
         result.put("oms.need.restart.vapp",
               String.valueOf(Configuration.getBoolean("oms.need.restart.vapp", false)));
         result.put("oms.extension.registered", String.valueOf(pluginRegisterManager.getPluginStatus()));
      } else {
         // When VC is unreachable, the map carries only the VC address fields instead of the
         // restart and registration flags, so clients must check oms.vc.reachable first.
         result.put("oms.vc.reachable", "false");

         String evsUrl = Configuration.getString("vim.evs_url");
         String vcIP  = Configuration.getString("vim.host");
         String vcFQDN = null;
         try {
            // Only the host part of the configured evs URL is reported as the FQDN.
            vcFQDN = new URL(evsUrl).getHost();
         } catch (MalformedURLException mue) {
            // If the URL cannot be parsed, the whole configured string is reported as the FQDN.
            // The error is logged and the response is still returned.
            vcFQDN = evsUrl;
            logger.error(mue);
         }
         result.put("vcip", vcIP);
         result.put("vcfqdn", vcFQDN);
      }
      return result;
   }


   @RequestMapping(value = "/vc-certificate", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody String getVcCertificate(@RequestParam(value = "host", required = false) String vcHost, @RequestParam(value = "port", required = false) String port) {
      X509Certificate cert;
      try {
         // Without a host, the no-argument overload is used and any port parameter is ignored.
         if (vcHost == null) {
            cert = (X509Certificate) SSLUtil.getVcCertificate();
         } else {
            try {
               // A missing or blank port means 443. A port such as "abc" throws
               // NumberFormatException, which becomes a VC_EXCEPTION naming the bad port.
               int vcPort =  StringUtils.isBlank(port)? 443 : Integer.parseInt(port);
               cert = (X509Certificate) SSLUtil.getVcCertificate(vcHost, vcPort);
            } catch (NumberFormatException nfe) {
               throw BddException.VC_EXCEPTION(null, "invalid VC port: " + port);
            }
         }
      } catch (MalformedURLException me) {
         // A MalformedURLException from either overload is logged and wrapped with its message.
         logger.error("Can't fetch the VC certificate", me);
         throw BddException.VC_EXCEPTION(me, "Can't fetch the VC certificate: " + me.getMessage());
      }

      // The fetched certificate is converted to text by SSLUtil and returned as the body.
      return SSLUtil.getCertificateString(cert);
   }

   @RequestMapping(value = "/plugin/register", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody String registerPlugin(@RequestParam(value = "addException", required = true) boolean addException,
         HttpServletRequest request, HttpServletResponse response) {

      // The already-registered check comes first, so a registered plugin gets
      // PLUGIN_ALREADY_REGISTERED even when addException is false.
      if (pluginRegisterManager.getPluginStatus()) {
         throw ClusterManagerException.PLUGIN_ALREADY_REGISTERED();
      }

      // addException is the caller's acceptance of the certificate; false always ends the request
      // here.
      if (!addException) {
         throw ClusterManagerException.NEED_ACCEPT_CERTIFICATION_EXCEPTION();
      }

      try {
         // This runs before registerPlugin, so if adding the certificate fails, registration is
         // never attempted.
         pluginRegisterManager.addCertificateToTrustManager();
         pluginRegisterManager.registerPlugin();
         return "Success";
      } catch (MalformedURLException mue) {
         logger.error("Invalid evs url", mue);
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("Invalid evs url");
      } catch (NoSuchAlgorithmException nae) {
         logger.error("can't find related algorithm", nae);
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("The JDK did not installed correctly");
      } catch (CertificateException ce) {
         logger.error("Error in load certficate", ce);
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("Error in load certificate");
      } catch (IOException ioe) {
         logger.error("IO exception", ioe);
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("IO exception");
      } catch (KeyStoreException kse) {
         logger.error("Error in operate Keystore", kse);
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("Error in operate Keystore");
      } catch (InterruptedException ie) {
         logger.error("Interrupted Exception ", ie);
         // Interruption is reported to the caller only as a generic error message.
         throw ClusterManagerException.REGISTER_PLUGIN_EXCEPTION("Unknow Error");
      }

   }


   @RequestMapping(value = "/checkOmsVCConnection", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody String checkOMSVCConnection() {
      // Failure is reported as the exception's message in a normal 200 body rather than thrown, so
      // callers must compare the text against "success".
      if (!IpAddressUtil.checkVCConnection()) {
         return ClusterManagerException.CANNOT_CONNECT_TO_VC_EXCEPTION(Configuration.getString("vim.host")).getMessage();
      }

      return "success";
   }

   /**
    * Fetch the OMS status
    */
   @RequestMapping(value = "/status", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody HealthStatus getStatus() {
      HealthStatus status = new HealthStatus();
      status.setVersion(Configuration.readString("vio.version"));
      status.setPatchVersion(Configuration.readString("patch.version"));
      // connectToVc reflects whether ClusteringService has been initialized.
      status.setConnectToVc(ClusteringService.isInitialized());
      status.setSsoConifgured(Configuration.getBoolean("oms.sso.configured", false));
      status.setBuildNumber(Configuration.readString("vio.build"));
      // A new PatchManager is constructed per request here rather than injected.
      PatchManager pm  = new PatchManager();
      String uiVersion = pm.getPackageInstalledVersion(NgcConstants.NGC_PACKAGE);
      // When the NGC package version is null or blank, the UI version falls back to vio.version.
      if (StringUtils.isBlank(uiVersion)) {
         uiVersion = Configuration.readString("vio.version");
      }
      status.setUiVersion(uiVersion);
      return status;
   }

   @RequestMapping(value = "/version", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.OK)
   public @ResponseBody String getVersion() {
      // This is the same property that /status reports as its version.
      return Configuration.readString("vio.version");
   }
}
