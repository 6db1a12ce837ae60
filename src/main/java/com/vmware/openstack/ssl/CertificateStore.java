/*
 * Adds one certificate to the trust store file. It loads the whole store, sets the entry and
 * writes the whole file back, and starts from an empty store when the file does not exist yet.
 */
package com.vmware.openstack.ssl;

import com.vmware.aurora.global.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.springframework.stereotype.Component;

/** The trust store file named by settings ssl.truststore.path and ssl.truststore.password. */
@Component
public class CertificateStore {

   /**
    * Synchronized so that two adds through this bean cannot interleave their read and write and
    * lose each other's entry. Writers in other processes are not covered.
    */
   public synchronized void add(String alias, X509Certificate cert) throws IOException, KeyStoreException, NoSuchAlgorithmException,
         CertificateException {
      File file = new File(Configuration.getString("ssl.truststore.path"));
      char[] password = Configuration.getString("ssl.truststore.password").toCharArray();
      // The JVM's default keystore type is used for both reading and writing, so an existing file
      // must be in that format.
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      if (file.exists()) {
         try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
         }
      } else {
         // Loading null starts an empty store, and the write below creates the file.
         store.load(null, password);
      }
      store.setCertificateEntry(alias, cert);
      // The store is written with the same password, so later loads need that password too.
      try (OutputStream out = new FileOutputStream(file)) {
         store.store(out, password);
      }
   }
}
