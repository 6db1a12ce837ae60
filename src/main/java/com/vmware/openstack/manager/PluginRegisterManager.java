/*
 * Checks, trusts and registers the web client plug-in on the management vCenter. Each call opens
 * the vCenter afresh through VcResourceUtils.managementVc, so this class keeps no state of its
 * own. The trust step writes to the shared CertificateStore.
 */
package com.vmware.openstack.manager;

import com.vmware.aurora.global.Configuration;
import com.vmware.openstack.plugin.NgcConstants;
import com.vmware.openstack.service.utils.VcResourceUtils;
import com.vmware.openstack.ssl.CertificateStore;
import com.vmware.openstack.ssl.SSLUtil;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The web client plug-in's extension on the management vCenter (setting vim.host). */
@Component
public class PluginRegisterManager {

   @Autowired
   private CertificateStore store;

   public boolean getPluginStatus() {
      return VcResourceUtils.managementVc().isRegistered(NgcConstants.NGC_KEY);
   }

   public void addCertificateToTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException,
         CertificateException {
      // The entry's alias is the vim.host name, so adding again for the same host replaces the
      // earlier entry. The certificate itself is read from the URL in vim.evs_url.
      store.add(Configuration.getString("vim.host"), (X509Certificate) SSLUtil.getVcCertificate());
   }

   public void registerPlugin() throws InterruptedException {
      VcResourceUtils.managementVc().registerExtension(NgcConstants.NGC_KEY, Configuration.getString("vio.version"));
   }
}
