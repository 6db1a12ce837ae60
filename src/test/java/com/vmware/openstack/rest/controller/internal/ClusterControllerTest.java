/*
 * Tests the internal cluster endpoints, and several of their v1 counterparts, against the
 * cluster-create.json example. Clusters are created through POST /clusters and then polled with
 * awaitStatus, because every change only starts a task and answers 202. Actions go through PUT
 * with an action query. In these tests the management cluster decides the outcome: domain-c7
 * reaches RUNNING and domain-c8 ends in PROVISION_ERROR. Each test uses cluster names of its own.
 */
package com.vmware.openstack.rest.controller.internal;

import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertFalse;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.openstack.ControllerTestBase;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.service.resmgmt.IVcInfoService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class ClusterControllerTest extends ControllerTestBase {
   /**
    * Reads the stored spec column straight from the cluster table.
    */
   @Autowired
   private JdbcTemplate jdbcTemplate;

   /**
    * Adds a vCenter directly, without the REST layer, for the delete checks.
    */
   @Autowired
   private IVcInfoService vcInfoSvc;

   /**
    * Posts the example with the given name and mgmt_cluster and expects 202 with a Location under
    * /task/. It then blocks until the cluster reaches status; for example, create("list1",
    * "domain-c7", "RUNNING") returns once list1 runs.
    */
   private void create(String name, String mgmtCluster, String status) throws Exception {
      send(POST, "/clusters", example("cluster-create.json", spec -> {
         spec.put("name", name);
         spec.with("attributes").put("mgmt_cluster", mgmtCluster);
      })).andExpect(status().isAccepted()).andExpect(header().string("Location", startsWith("/task/")));
      awaitStatus(name, status);
   }

   /**
    * action goes into the query unescaped, so a caller can append parameters: "start&force=true"
    * sends ?action=start&force=true. The body is empty.
    */
   private void act(String name, String action, int httpStatus) throws Exception {
      send(PUT, "/cluster/" + name + "?action=" + action, "").andExpect(status().is(httpStatus));
   }

   @Test
   public void testListAndShowClusters() throws Exception {
      create("list1", "domain-c7", "RUNNING");
      // First node group of the v1 details view.
      JsonNode controller = json(mvc.perform(get("/v1/clusters/list1?details=true"))).get("nodeGroups").get(0);
      assertEquals("127.0.0.1", controller.get("attributes").get("vcenter_ip").asText());
      assertFalse(controller.get("attributes").has("vcenter_password"));
      assertEquals(true, json(mvc.perform(get("/clusters?details=true"))).findValuesAsText("name").contains("list1"));
      assertEquals(true, json(mvc.perform(get("/v1/clusters"))).findValuesAsText("name").contains("list1"));
      // An unknown name gives 404, while a name containing a space is refused with 400.
      mvc.perform(get("/cluster/none")).andExpect(status().isNotFound());
      mvc.perform(get("/v1/clusters/a b")).andExpect(status().isBadRequest());
   }

   @Test
   public void testSingleVmTakesTwoGroups() throws Exception {
      // Appends a copy of the second node group to a SINGLEVM deployment, and the server must
      // answer 500.
      send(POST, "/clusters", example("cluster-create.json", spec -> {
         spec.with("attributes").put("deployment_type", "SINGLEVM");
         spec.withArray("nodeGroups").add(spec.withArray("nodeGroups").get(1));
      })).andExpect(status().isInternalServerError());
   }

   @Test
   public void testStatusRules() throws Exception {
      create("rules1", "domain-c7", "RUNNING");
      // A RUNNING cluster refuses retry, start, resume and the unknown action jump with 400.
      act("rules1", "retry", 400);
      act("rules1", "start", 400);
      act("rules1", "resume", 400);
      act("rules1", "jump", 400);
      // The cycle goes from RUNNING to STOPPED, where pause is refused, back to RUNNING, then to
      // PAUSED, and to RUNNING again through start with force=true.
      act("rules1", "stop", 202);
      awaitStatus("rules1", "STOPPED");
      act("rules1", "pause", 400);
      act("rules1", "start", 202);
      awaitStatus("rules1", "RUNNING");
      act("rules1", "pause", 202);
      awaitStatus("rules1", "PAUSED");
      act("rules1", "start&force=true", 202);
      awaitStatus("rules1", "RUNNING");
      // The v1 pause answer carries a JSON null id rather than a task number, and resume is still
      // accepted afterwards.
      assertEquals(true, json(send(PUT, "/v1/clusters/rules1?action=pause", "")).get("id").isNull());
      send(PUT, "/v1/clusters/rules1?action=resume", "").andExpect(status().isAccepted());
      awaitStatus("rules1", "RUNNING");
      send(PUT, "/v1/clusters/rules1?action=stop", "").andExpect(status().isAccepted());
      awaitStatus("rules1", "STOPPED");
      // An unknown cluster gives 404 even for an action that is otherwise valid.
      act("none", "stop", 404);
   }

   @Test
   public void testEditFailedCluster() throws Exception {
      create("edit1", "domain-c8", "PROVISION_ERROR");
      // Retry is accepted but, with the same management cluster, ends in PROVISION_ERROR again.
      act("edit1", "retry", 202);
      awaitStatus("edit1", "PROVISION_ERROR");
      // The example is reloaded with only the name set, so domain-c8 is replaced by whatever the
      // example holds, and the cluster reaches RUNNING.
      send(PUT, "/clusters/edit1/edit", example("cluster-create.json", spec -> spec.put("name", "edit1")))
            .andExpect(status().isAccepted());
      awaitStatus("edit1", "RUNNING");
   }

   @Test
   public void testDeleteClusters() throws Exception {
      create("delete1", "domain-c7", "RUNNING");
      create("delete2", "domain-c7", "RUNNING");
      // Deletion works through both the internal and the v1 path, and a deleted cluster's status
      // reads NOT_FOUND.
      mvc.perform(delete("/cluster/delete1")).andExpect(status().isAccepted());
      mvc.perform(delete("/v1/clusters/delete2")).andExpect(status().isAccepted());
      awaitStatus("delete1", "NOT_FOUND");
      awaitStatus("delete2", "NOT_FOUND");
   }

   @Test
   public void testChangePublicVip() throws Exception {
      create("vip1", "domain-c7", "RUNNING");
      // An empty vip is refused, while a valid one starts a task with a numeric id.
      send(PUT, "/v1/clusters/vip1/public_vip", "{\"vip\":\"\"}").andExpect(status().isBadRequest());
      assertEquals(true, json(send(PUT, "/v1/clusters/vip1/public_vip", "{\"vip\":\"10.0.0.5\"}")).get("id").isNumber());
      awaitStatus("vip1", "RUNNING");
      // The stored spec must hold the new value under public_vip, written as compact JSON without
      // spaces.
      String spec = jdbcTemplate.queryForObject("SELECT spec FROM cluster WHERE name = 'vip1'", String.class);
      assertEquals(true, spec.contains("\"public_vip\":\"10.0.0.5\""));
   }

   @Test
   public void testUpdateVcConfAndRemoveVc() throws Exception {
      // Only the compute vCenter is registered.
      send(POST, "/vc", COMPUTE_VC);
      // Its answer is not checked; awaitStatus below serves as the check.
      send(POST, "/clusters", example("cluster-create.json", spec -> {
         spec.put("name", "vcconf1");
         ((ObjectNode) spec.withArray("nodeGroups").get(0).get("attributes")).put("vcenter_user", "old");
      }));
      awaitStatus("vcconf1", "RUNNING");
      // The body is a JSON array with one vCenter, and a wrong password is refused with 400.
      send(PUT, "/cluster/vcconf1/vcconf", "[" + MGMT_VC.replace("Admin!23", "wrong") + "]")
            .andExpect(status().isBadRequest());
      send(PUT, "/cluster/vcconf1/vcconf", "[" + MGMT_VC + "]").andExpect(status().isAccepted());
      awaitStatus("vcconf1", "RUNNING");
      assertEquals("administrator@vsphere.local",
            json(mvc.perform(get("/cluster/vcconf1?details=true"))).findValue("vcenter_user").asText());

      // Deleting localhost is refused with 400, while an unknown host gives 404.
      mvc.perform(delete("/vc/localhost")).andExpect(status().isBadRequest());
      mvc.perform(delete("/vc/nohost")).andExpect(status().isNotFound());
      // A vCenter named spare, known only through the service, can be deleted once; a second
      // delete finds nothing and gives 404.
      VcInfo spare = new VcInfo();
      spare.setHostname("spare");
      vcInfoSvc.addVc(spare);
      mvc.perform(delete("/vc/spare")).andExpect(status().isOk());
      mvc.perform(delete("/vc/spare")).andExpect(status().isNotFound());
   }
}
