/*
 * Serves TLS on a free loopback port with the key and certificate loaded from the PKCS12 resource
 * tls.p12, so tests can point code at a real handshake. A daemon thread accepts each client,
 * completes the handshake and closes the connection at once. Tests read certificate and port, and
 * close() stops the loop and waits for the thread.
 */
package com.vmware.openstack;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** A TLS endpoint on a free loopback port with the certificate of src/test/resources/tls.p12. */
public class TlsServer implements AutoCloseable {
   public final X509Certificate certificate;
   public final int port;
   private final SSLServerSocket socket;
   private final Thread server;

   public TlsServer() throws Exception {
      char[] password = "changeit".toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = getClass().getResourceAsStream("/tls.p12")) {
         keyStore.load(in, password);
      }
      // Read under the alias tls; tests compare it with the certificate that the code under test
      // fetched or stored.
      certificate = (X509Certificate) keyStore.getCertificate("tls");
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      // Port 0 lets the system pick a free port, and binding to loopback keeps the endpoint off
      // other interfaces; the chosen number is read back below.
      socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50,
            InetAddress.getLoopbackAddress());
      port = socket.getLocalPort();
      server = new Thread(() -> {
         while (!socket.isClosed()) {
            // Once close() shuts the server socket, accept throws into the catch, and the isClosed
            // check then ends the loop.
            try (Socket client = socket.accept()) {
               ((SSLSocket) client).startHandshake();
            } catch (IOException e) {
               // the client left, or the server is closed
            }
         }
      });
      // A daemon thread cannot keep the JVM alive if a test never reaches close().
      server.setDaemon(true);
      server.start();
   }

   @Override
   public void close() throws Exception {
      // Closing first makes the blocked accept throw, and that is what lets join return.
      socket.close();
      server.join();
   }
}
