/*
 * Drives the v1 cluster API through MockMvc and also calls ProvisionUtil's spec validation and
 * conversion directly. Every test starts from the cluster-spec.json example and changes only the
 * fields it tests. Requests that start provisioning answer 202 at once, so tests poll with
 * awaitStatus before they check the stored cluster. TlsServer supplies the vCenter whose
 * certificate must end up in the trust store. Tests that refer to vCenters register both through
 * /vc first.
 */
package com.vmware.openstack.rest.controller.external.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.openstack.ControllerTestBase;
import com.vmware.openstack.TlsServer;
import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.ClusterSpec;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.ssl.SSLUtil;
import com.vmware.openstack.utils.ProvisionUtil;

import java.io.StringWriter;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class ClusterControllerV1Test extends ControllerTestBase {
   /**
    * Builds a ClusterSpec in memory with no HTTP call. Every compute cluster first gets an empty
    * attributes object and only then does the caller's edit run, so an edit can still change those
    * attributes.
    */
   private static ClusterSpec spec(Consumer<ObjectNode> edit) throws Exception {
      return mapper.readValue(example("cluster-spec.json", spec -> {
         // If the path is absent, at() gives a missing node with no elements, and forEach then
         // does nothing.
         spec.at("/openstackInfo/compute/computeClusters").forEach(c -> ((ObjectNode) c).putObject("attributes"));
         edit.accept(spec);
      }), ClusterSpec.class);
   }

   /**
    * Passes only when validation throws a BddException whose message contains the given text. If
    * validation succeeds, fail throws an AssertionError, which this catch does not take, and any
    * other exception also fails the test.
    */
   private static void assertInvalid(String message, Consumer<ObjectNode> edit) throws Exception {
      try {
         ProvisionUtil.validateClusterSpec(spec(edit));
         fail(message);
      } catch (BddException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(message));
      }
   }

   @Test
   public void testCreateClusterFromSpec() throws Exception {
      StringWriter log = new StringWriter();
      // Everything logged during the test is captured so that the last assertion can check that no
      // secret reached the log.
      Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
      // The endpoint is open only while the request runs; the status checks below run after it has
      // closed.
      try (TlsServer vc = new TlsServer()) {
         String spec = example("cluster-spec.json", s -> {
            s.put("name", "v1create");
            // Each vCenter entry points at the TLS server's port.
            s.withArray("vcenters").forEach(v -> ((ObjectNode) v).put("port", vc.port));
            s.putArray("rootCertificates").add(SSLUtil.getCertificateString(vc.certificate));
         });
         assertTrue(json(send(POST, "/v1/clusters", spec).andExpect(status().isAccepted())).get("id").isNumber());
         // The alias is the cluster name, then _root_certificate_, then the index in
         // rootCertificates: name v1create with index 0 gives v1create_root_certificate_0.
         assertEquals(vc.certificate, trustStore().getCertificate("v1create_root_certificate_0"));
      }
      awaitStatus("v1create", "RUNNING");
      JsonNode cluster = json(mvc.perform(get("/v1/clusters/v1create?details=true")));
      // Attributes of the first node group; the details view must leave out the vCenter password.
      JsonNode controller = cluster.at("/nodeGroups/0/attributes");
      assertEquals("administrator@vsphere.local", controller.get("vcenter_user").asText());
      assertFalse(controller.has("vcenter_password"));
      assertEquals("mgmt-dc:shared-ds", controller.get("glance_datastores").asText());
      // Each datastore appears as datacenter:datastore, and several are joined by commas without
      // spaces.
      assertTrue(controller.get("glance_replication_datastores").asText().contains("compute-dc:image-ds,compute-dc:compute-ds"));
      assertEquals("false", cluster.at("/nodeGroups/2/attributes/is_management_vc").asText());
      assertEquals("192.168.10.21", cluster.at("/nodes/2/ipConfigs/MGT_NETWORK").asText());
      // Neither the management vCenter's password string nor a quoted nsx key may appear in
      // anything logged.
      assertFalse(log.toString().contains("Admin!23") || log.toString().contains("\"nsx\""));
   }

   @Test
   public void testUnknownImageDatastore() throws Exception {
      // Both vCenters are registered before the spec refers to them.
      send(POST, "/vc", MGMT_VC);
      send(POST, "/vc", COMPUTE_VC);
      // glance datastores on the first compute cluster's vCenter, not the management one
      send(POST, "/v1/clusters", example("cluster-spec.json", s -> {
         ArrayNode clusters = (ArrayNode) s.at("/openstackInfo/compute/computeClusters");
         // Moves the first compute cluster to the end, so with clusters A, B the list becomes B, A
         // and a different cluster comes first.
         clusters.add(clusters.remove(0));
         ((ObjectNode) s.at("/openstackInfo/image/datastores/1")).put("datastore", "image-ds, compute-ds");
      })).andExpect(status().isNotFound());
      // replication datastores on a vCenter that is not the management one
      assertTrue(json(send(POST, "/v1/clusters", example("cluster-spec.json",
            s -> ((ObjectNode) s.at("/openstackInfo/image/datastores/1")).put("datastore", "image-ds,nope"))))
            .get("message").asText().contains("nope"));
   }

   @Test
   public void testEditClusterFromSpec() throws Exception {
      send(POST, "/vc", MGMT_VC);
      send(POST, "/vc", COMPUTE_VC);
      send(POST, "/v1/clusters", example("cluster-spec.json", s -> {
         s.put("name", "v1edit");
         // Management cluster domain-c8 is what makes provisioning end in PROVISION_ERROR below.
         s.putObject("mgmtCluster").put("moid", "domain-c8").put("name", "empty-cluster");
         ((ObjectNode) s.at("/networkings/1")).put("portGroupName", "external-pg");
      })).andExpect(status().isAccepted());
      awaitStatus("v1edit", "PROVISION_ERROR");
      // The unchanged example keeps its own name instead of v1edit and is refused; the accepted
      // edit below differs from it only by the name.
      send(PUT, "/v1/clusters/v1edit/edit", example("cluster-spec.json", s -> {})).andExpect(status().isBadRequest());
      // four nodes, three management IPs
      send(PUT, "/v1/clusters/v1edit/edit", example("cluster-spec.json", s -> {
         // with returns the publicAccessInfo object and creates it if absent, so vip is set inside
         // that object.
         s.put("name", "v1edit").put("deploymentType", "LARGE").with("publicAccessInfo").put("vip", "10.20.0.99");
         ((ObjectNode) s.at("/networkings/0/ipBlocks/1")).put("endIp", "192.168.10.21");
      })).andExpect(status().isBadRequest());
      // The example is loaded afresh, so this edit returns to the example's management cluster and
      // port group, and the cluster then reaches RUNNING.
      send(PUT, "/v1/clusters/v1edit/edit", example("cluster-spec.json", s -> s.put("name", "v1edit")))
            .andExpect(status().isAccepted());
      awaitStatus("v1edit", "RUNNING");
   }

   @Test
   public void testValidateClusterSpec() throws Exception {
      // The unedited spec must pass, so each failure below comes from its single edit alone.
      ProvisionUtil.validateClusterSpec(spec(s -> {}));
      // An empty computeClusters array.
      assertInvalid("At least one compute cluster", s -> ((ObjectNode) s.at("/openstackInfo/compute")).putArray("computeClusters"));
      assertInvalid("management network", s -> s.with("networkMapping").put("managementNetwork", "none"));
      assertInvalid("data network", s -> ((ObjectNode) s.at("/openstackInfo/network")).put("backendType", "NSXV"));
      assertInvalid("Invalid IP block", s -> ((ObjectNode) s.at("/networkings/0/ipBlocks/1")).put("endIp", "192.168.10.19"));
      // An octet of 256 lies outside 0 to 255, so this begin IP is not a valid IPv4 address.
      assertInvalid("Invalid IP block", s -> ((ObjectNode) s.at("/networkings/1/ipBlocks/0")).put("beginIp", "10.20.0.256"));
   }

   @Test
   public void testToClusterCreate() throws Exception {
      // With LARGE the Controller group must hold two instances.
      ClusterCreate create = ProvisionUtil.toClusterCreate(spec(s -> s.put("deploymentType", "LARGE")));
      assertEquals(2, create.getNodeGroupByRole("Controller").getInstanceNum());
      assertEquals("domain-c17", create.getNodeGroups()[2].getAttributes().get("cluster_moid"));
      assertEquals("domain-c7", create.getAttributes().get("mgmt_cluster"));
   }
}
