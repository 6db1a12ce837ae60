/*
 * Base for controller tests. It boots the server's Spring context as a web application and
 * rebuilds MockMvc before each test. Helpers send JSON, parse responses, read the trust store,
 * load edited example files and poll a cluster until it reaches a status. MGMT_VC and COMPUTE_VC
 * are ready-made vCenter request bodies.
 */
package com.vmware.openstack;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** MockMvc on the server's own Spring XML, with an in-memory database (see the pom). */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:oms-context.xml")
public abstract class ControllerTestBase {
   protected static final ObjectMapper mapper = new ObjectMapper();
   /**
    * Both bodies give only host name, user name and password; they have no port, thumbprint or
    * uuid.
    */
   protected static final String MGMT_VC =
         "{\"hostname\":\"127.0.0.1\",\"username\":\"administrator@vsphere.local\",\"password\":\"Admin!23\"}";
   protected static final String COMPUTE_VC =
         "{\"hostname\":\"localhost\",\"username\":\"admin@compute.local\",\"password\":\"Compute!23\"}";

   @Autowired
   private WebApplicationContext context;

   protected MockMvc mvc;

   @Before
   public void setUpMvc() {
      // The Spring runner caches and shares the context, and with it the beans; only MockMvc is
      // rebuilt for each test.
      mvc = MockMvcBuilders.webAppContextSetup(context).build();
   }

   protected ResultActions send(HttpMethod method, String url, String json) throws Exception {
      // request(method, url) lets one helper cover every HTTP verb; the body is always sent as
      // application/json.
      return mvc.perform(request(method, url).contentType(MediaType.APPLICATION_JSON).content(json));
   }

   protected static JsonNode json(ResultActions result) throws Exception {
      // Parses the whole response body, so it suits only responses that carry JSON.
      return mapper.readTree(result.andReturn().getResponse().getContentAsString());
   }

   protected static KeyStore trustStore() throws Exception {
      // The file is loaded afresh on every call, so entries the server has written since the last
      // call are seen.
      KeyStore trustStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("ssl.truststore.path"))) {
         trustStore.load(in, "changeit".toCharArray());
      }
      return trustStore;
   }

   /** The README's example file, edited. */
   protected static String example(String file, Consumer<ObjectNode> edit) throws Exception {
      // The path is relative to the working directory; for example, example("cluster.json", edit)
      // reads examples/cluster.json. The file's top level must be a JSON object, or the cast
      // fails.
      ObjectNode json = (ObjectNode) mapper.readTree(new File("examples/" + file));
      edit.accept(json);
      return json.toString();
   }

   /** Waits at most ten seconds for the cluster's jobs to bring it to status (or NOT_FOUND). */
   protected void awaitStatus(String cluster, String status) throws Exception {
      String body = null;
      // 100 tries with a 100 ms sleep give the ten seconds; each try fetches GET /cluster/{name}.
      for (int i = 0; i < 100; i++) {
         body = mvc.perform(get("/cluster/" + cluster)).andReturn().getResponse().getContentAsString();
         // A plain text search for the quoted status, so any field holding it matches. For
         // example, the error body {"code":"NOT_FOUND",...} matches NOT_FOUND.
         if (body.contains("\"" + status + "\"")) {
            return;
         }
         Thread.sleep(100);
      }
      // The last body seen is included to show the state the cluster stopped in.
      throw new AssertionError("Cluster " + cluster + " did not become " + status + ": " + body);
   }
}
