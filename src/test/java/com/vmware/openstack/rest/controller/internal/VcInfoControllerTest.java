/*
 * Tests the vCenter endpoints: authentication, listing, the management vCenter, credential checks,
 * inventory browsing and thumbprints. saveVcs registers the management vCenter and then the
 * compute vCenter before every test, and the listing asserts rely on that order. Inventory answers
 * name objects as type:value, the format MoUtil.morefToString builds from a reference.
 */
package com.vmware.openstack.rest.controller.internal;

import static org.junit.Assert.assertEquals;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.openstack.ControllerTestBase;
import com.vmware.openstack.TlsServer;
import com.vmware.openstack.ssl.SSLUtil;

import org.junit.Before;
import org.junit.Test;

public class VcInfoControllerTest extends ControllerTestBase {

   @Before
   public void saveVcs() throws Exception {
      // Both posts must return 200, so a failed registration stops the test before its own checks
      // run.
      send(POST, "/vc", MGMT_VC).andExpect(status().isOk());
      send(POST, "/vc", COMPUTE_VC).andExpect(status().isOk());
   }

   @Test
   public void testVcIp() throws Exception {
      mvc.perform(get("/vcip")).andExpect(content().string("127.0.0.1"));
   }

   @Test
   public void testAuthVc() throws Exception {
      // The right credentials pass, while an empty or a wrong password gives 400.
      send(POST, "/authvc", MGMT_VC).andExpect(status().isOk());
      send(POST, "/authvc", MGMT_VC.replace("Admin!23", "")).andExpect(status().isBadRequest());
      send(POST, "/authvc", MGMT_VC.replace("Admin!23", "wrong")).andExpect(status().isBadRequest());
   }

   @Test
   public void testListVcs() throws Exception {
      // Index 0 is the management vCenter and index 1 the compute one, in the order saved above;
      // the listing returns the stored password.
      JsonNode vcs = json(mvc.perform(get("/vc")));
      assertEquals("127.0.0.1", vcs.get(0).get("hostname").asText());
      assertEquals(true, vcs.get(0).get("management").asBoolean());
      assertEquals("Compute!23", vcs.get(1).get("password").asText());
      assertEquals(false, vcs.get(1).get("management").asBoolean());
   }

   @Test
   public void testManagementVc() throws Exception {
      assertEquals("127.0.0.1", json(mvc.perform(get("/managementvc"))).get("hostname").asText());
   }

   @Test
   public void testVcInfo() throws Exception {
      // A user made of a single space is refused with 400.
      assertEquals("8e6e5ba6-0d1c-4a6f-9f6a-000000000002",
            json(send(POST, "/vcinfo", COMPUTE_VC)).get("instanceUuid").asText());
      send(POST, "/vcinfo", COMPUTE_VC.replace("admin@compute.local", " ")).andExpect(status().isBadRequest());
   }

   @Test
   public void testVerifyVcCredential() throws Exception {
      // The two requests differ only in the password, and the body answers true or false.
      String user = "{\"vcenter_user\":\"admin@compute.local\",\"vcenter_password\":\"";
      send(POST, "/verifyvccredential?vcenter_ip=localhost", user + "Compute!23\"}").andExpect(content().string("true"));
      send(POST, "/verifyvccredential?vcenter_ip=localhost", user + "wrong\"}").andExpect(content().string("false"));
   }

   @Test
   public void testBrowseInventory() throws Exception {
      // The moref is the type and the value joined by a colon, as in Datacenter:datacenter-2.
      assertEquals("Datacenter:datacenter-2",
            json(mvc.perform(get("/vc/127.0.0.1/datacenters"))).get(0).get("moref").asText());
      // the datastore shared by both clusters is listed once
      assertEquals(2, json(mvc.perform(get("/vc/127.0.0.1/datastores"))).size());
      // These requests name the host both as localhost and by IP.
      assertEquals("image-ds",
            json(mvc.perform(get("/vc/localhost/cluster/compute-cluster/datastores"))).get(1).get("name").asText());
      // A cluster with no hosts gives an empty list, not 404.
      assertEquals(0, json(mvc.perform(get("/vc/localhost/cluster/spare-cluster/hosts"))).size());
      assertEquals("Network:dvportgroup-31",
            json(mvc.perform(get("/vc/127.0.0.1/cluster/mgmt-cluster/networks"))).get(1).get("moref").asText());
      assertEquals("data-dvs", json(mvc.perform(get("/vc/127.0.0.1/cluster/mgmt-cluster/dvs"))).get(0).get("name").asText());
      // An unknown cluster or host gives 404.
      mvc.perform(get("/vc/127.0.0.1/cluster/none/hosts")).andExpect(status().isNotFound());
      mvc.perform(get("/vc/nohost/datacenters")).andExpect(status().isNotFound());
   }

   @Test
   public void testThumbprint() throws Exception {
      try (TlsServer vc = new TlsServer()) {
         // The expected value is the thumbprint of the tls.p12 certificate as fetched from the
         // live server, so it must change whenever that keystore does.
         assertEquals("C1:E2:69:09:4B:F8:06:1E:19:07:9D:DE:12:41:FD:AB:94:AF:6C:51",
               SSLUtil.getThumbprint("127.0.0.1", vc.port));
      }
   }
}
