/*
 * Checks the version, status, plugin registration, connection and vCenter certificate endpoints.
 * Settings are overridden through system properties, which Configuration.getString reads ahead of
 * oms.properties. clearSettings removes them after every test, so one test's override cannot reach
 * the next. TlsServer gives a live TLS endpoint wherever a test needs a certificate or an open
 * port.
 */
package com.vmware.openstack.rest.controller.internal;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.openstack.ControllerTestBase;
import com.vmware.openstack.TlsServer;
import com.vmware.openstack.ssl.SSLUtil;

import org.junit.After;
import org.junit.Test;

public class PluginControllerTest extends ControllerTestBase {

   /**
    * JUnit runs this even when the test fails, so overrides never outlive their test.
    */
   @After
   public void clearSettings() {
      System.clearProperty("vim.evs_url");
      System.clearProperty("vim.port");
      System.clearProperty("oms.vc.reachable");
   }

   @Test
   public void testVersion() throws Exception {
      mvc.perform(get("/version")).andExpect(status().isOk()).andExpect(content().string("1.0.0"));
   }

   @Test
   public void testStatus() throws Exception {
      JsonNode health = json(mvc.perform(get("/status")).andExpect(status().isOk()));
      assertEquals("1.0.0", health.get("version").asText());
      assertEquals("1001", health.get("buildNumber").asText());
      assertEquals(true, health.get("connectToVc").asBoolean());
      assertEquals("1.0.0", health.get("uiVersion").asText());
   }

   @Test
   public void testRegisterPlugin() throws Exception {
      try (TlsServer vc = new TlsServer()) {
         // Points the vCenter URL at the TLS server, so registration meets its certificate.
         System.setProperty("vim.evs_url", "https://127.0.0.1:" + vc.port + "/sdk");
         mvc.perform(get("/plugin/status")).andExpect(content().string("false"));
         // Without addException registration is refused; with it registration succeeds and status
         // turns true, and a second registration is then refused.
         mvc.perform(post("/plugin/register?addException=false")).andExpect(status().isBadRequest());
         mvc.perform(post("/plugin/register?addException=true")).andExpect(content().string("Success"));
         mvc.perform(get("/plugin/status")).andExpect(content().string("true"));
         mvc.perform(post("/plugin/register?addException=true")).andExpect(status().isBadRequest());
         // The server certificate is stored with the host as its alias.
         assertEquals(vc.certificate, trustStore().getCertificate("127.0.0.1"));
      }
   }

   @Test
   public void testConnectionStatus() throws Exception {
      // Without overrides the reachability flag reads true; both settings are then overridden and
      // read back.
      assertEquals("true", json(mvc.perform(get("/connection/status"))).get("oms.vc.reachable").asText());
      System.setProperty("oms.vc.reachable", "false");
      System.setProperty("vim.evs_url", "not a url");
      JsonNode result = json(mvc.perform(get("/connection/status")));
      assertEquals("127.0.0.1", result.get("vcip").asText());
      // A value that is not a URL comes back unchanged in vcfqdn.
      assertEquals("not a url", result.get("vcfqdn").asText());
   }

   @Test
   public void testVcCertificate() throws Exception {
      try (TlsServer vc = new TlsServer()) {
         String pem = mvc.perform(get("/vc-certificate?host=127.0.0.1&port=" + vc.port)).andExpect(status().isOk())
               .andReturn().getResponse().getContentAsString();
         // The PEM text must parse back to the very certificate the server presents.
         assertEquals(vc.certificate, SSLUtil.stringToCertificate(pem));
      }
      // A non-numeric port gives 500 with code VC_EXCEPTION.
      JsonNode error = json(mvc.perform(get("/vc-certificate?host=127.0.0.1&port=abc"))
            .andExpect(status().isInternalServerError()));
      assertEquals("VC_EXCEPTION", error.get("code").asText());
   }

   @Test
   public void testCheckOmsVcConnection() throws Exception {
      // Not in try-with-resources, because the test closes the server halfway so that the same
      // check fails.
      TlsServer vc = new TlsServer();
      System.setProperty("vim.port", String.valueOf(vc.port));
      mvc.perform(get("/checkOmsVCConnection")).andExpect(content().string("success"));
      vc.close();
      mvc.perform(get("/checkOmsVCConnection")).andExpect(content().string("Cannot connect to the vCenter 127.0.0.1."));
   }
}
