/*
 * Reads the certificate that a TLS server presents, and converts certificates to thumbprints, to
 * PEM text and back. Each read opens a raw TLS socket through trustAllContext, so the handshake
 * completes whatever chain the server sends. The server's own certificate is then returned for the
 * caller to inspect or store, as PluginRegisterManager does with the trust store.
 */
package com.vmware.openstack.ssl;

import com.vmware.aurora.global.Configuration;
import com.vmware.openstack.exception.BddException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.StringJoiner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {

   /** A TLS context that accepts any certificate: it is used to read a server's certificate. */
   public static SSLContext trustAllContext() throws GeneralSecurityException {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers and a null random source make init use the defaults. Because the trust
      // manager checks nothing, the handshake succeeds even with self-signed or expired
      // certificates.
      context.init(null, new TrustManager[] { new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            // With an empty issuer list, no CA names are offered when the server asks for a client
            // certificate.
            return new X509Certificate[0];
         }
      } }, null);
      return context;
   }

   public static Certificate getVcCertificate(String host, int port) {
      // createSocket with no arguments gives an unconnected socket, so that connect can take a
      // timeout; try-with-resources closes it once the certificate is taken.
      try (SSLSocket socket = (SSLSocket) trustAllContext().getSocketFactory().createSocket()) {
         // The connect and every later read each wait at most 5000 ms, so an unreachable host
         // fails within seconds instead of hanging.
         socket.connect(new InetSocketAddress(host, port), 5000);
         socket.setSoTimeout(5000);
         socket.startHandshake();
         // Index 0 is the server's own certificate; any entries after it are its issuers.
         return socket.getSession().getPeerCertificates()[0];
      } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
         // I/O errors, TLS errors and an IllegalArgumentException, such as a port outside 0 to
         // 65535, all become one VC_EXCEPTION that names the host and port.
         throw BddException.VC_EXCEPTION(e, "Cannot get the certificate of " + host + ":" + port + ": " + e.getMessage());
      }
   }

   /** The certificate of the vCenter at the URL in setting vim.evs_url. */
   public static Certificate getVcCertificate() throws MalformedURLException {
      URL url = new URL(Configuration.getString("vim.evs_url"));
      // getPort is -1 when the URL gives no port, and 443 is used in that case.
      return getVcCertificate(url.getHost(), url.getPort() == -1 ? 443 : url.getPort());
   }

   public static String getThumbprint(String host, int port) throws GeneralSecurityException {
      StringJoiner thumbprint = new StringJoiner(":");
      // Hashes the DER encoding with SHA-1. Each of the 20 bytes becomes two upper-case hex
      // digits, joined by colons; for example, bytes 0x0A and 0xFF give 0A:FF.
      for (byte b : MessageDigest.getInstance("SHA-1").digest(getVcCertificate(host, port).getEncoded())) {
         thumbprint.add(String.format("%02X", b));
      }
      return thumbprint.toString();
   }

   public static String getCertificateString(X509Certificate cert) {
      try {
         // The MIME encoder wraps the Base64 at 64 characters with bare LF line ends, which is the
         // PEM layout. It adds no final line end, hence the newline before the END line.
         return "-----BEGIN CERTIFICATE-----\n"
               + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
               + "\n-----END CERTIFICATE-----\n";
      } catch (CertificateException e) {
         throw BddException.INTERNAL(e, "Cannot encode the certificate");
      }
   }

   public static Certificate stringToCertificate(String pem) throws CertificateException {
      // PEM text is plain ASCII, so US-ASCII encoding keeps every character as it is.
      return CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
   }
}
