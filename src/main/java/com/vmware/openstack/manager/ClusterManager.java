/*
 * Every public mutating method holds the manager's lock while it checks the saved status in table
 * cluster and sets a working status. It then hands the real work to startJob, which runs it later
 * on the single job thread and writes the final status. Reads go through findClusters and
 * clusterMapper, which rebuild each ClusterCreate from its stored JSON, so every call works on a
 * fresh copy and only saveSpec writes spec changes back. VM names come from vmName, which
 * ClusterPlanManager shares, so provision, power and delete reach the same VMs that the plan
 * names.
 */
package com.vmware.openstack.manager;

import static com.vmware.openstack.manager.ClusterManager.Status.*;

import com.vmware.aurora.vc.VcCluster;
import com.vmware.aurora.vc.VcInventory;
import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.ClusterRead;
import com.vmware.openstack.apitypes.NodeGroupCreate;
import com.vmware.openstack.apitypes.NodeGroupDeployment.NodeGroupRole;
import com.vmware.openstack.apitypes.NodeRead;
import com.vmware.openstack.apitypes.NsxtValidatorSpec;
import com.vmware.openstack.apitypes.NsxvValidatorSpec;
import com.vmware.openstack.apitypes.PublicVip;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.service.resmgmt.IVcInfoService;
import com.vmware.openstack.service.utils.VcResourceUtils;
import com.vmware.openstack.ssl.SSLUtil;
import com.vmware.openstack.utils.CommonUtil;
import com.vmware.openstack.utils.VcUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Keeps the clusters in table cluster and runs their jobs, one at a time, on a background thread
 * against the management vCenter.
 */
@Component
public class ClusterManager {
   private static final Logger logger = Logger.getLogger(ClusterManager.class);

   /**
    * PROVISIONING, STOPPING, STARTING, UPDATING and DELETING are set by startJob while a job is
    * queued or running, and the other statuses are outcomes. Names are stored as text in column
    * status and read back with valueOf, so renaming a constant breaks rows that are already saved.
    */
   public enum Status {
      PROVISIONING, RUNNING, PROVISION_ERROR, STOPPING, STOPPED, STARTING, PAUSED, UPDATING, DELETING, ERROR
   }

   /** The statuses in which no job works on the cluster. */
   private static final Set<Status> IDLE = EnumSet.of(RUNNING, PROVISION_ERROR, STOPPED, PAUSED, ERROR);

   /**
    * One row of table cluster, with spec rebuilt from the stored JSON.
    */
   private record Cluster(String name, Status status, ClusterCreate spec) {
   }

   /**
    * Reads columns name, status and spec. The status text must be an exact Status name, or valueOf
    * throws IllegalArgumentException and the whole query fails.
    */
   private static final RowMapper<Cluster> clusterMapper = (rs, row) -> new Cluster(rs.getString("name"),
         Status.valueOf(rs.getString("status")),
         (ClusterCreate) CommonUtil.getObjectByJsonString(rs.getString("spec"), ClusterCreate.class));

   @Autowired
   private JdbcTemplate jdbcTemplate;

   @Autowired
   private IVcInfoService vcInfoSvc;

   /**
    * Job ids count up from 1 and exist only in memory, so they start again at 1 when the process
    * restarts. No table keeps them.
    */
   private final AtomicLong jobIds = new AtomicLong();

   /**
    * One thread runs every cluster's jobs in the order they were queued, so a job on one cluster
    * waits behind jobs on other clusters. As a daemon thread it does not keep the JVM running, and
    * jobs still queued at exit never run.
    */
   private final ExecutorService jobRunner = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "cluster-jobs");
      thread.setDaemon(true);
      return thread;
   });

   /**
    * With a null name, returns every cluster sorted by name; otherwise returns the rows with that
    * name. createCluster refuses duplicate names, so there is at most one row when rows come only
    * from it.
    */
   private List<Cluster> findClusters(String name) {
      return name == null ? jdbcTemplate.query("SELECT * FROM cluster ORDER BY name", clusterMapper)
            : jdbcTemplate.query("SELECT * FROM cluster WHERE name = ?", clusterMapper, name);
   }

   /** The saved cluster; 404 when there is none, 400 when its status is not one of allowed. */
   private Cluster getCluster(String name, Set<Status> allowed) {
      List<Cluster> clusters = findClusters(name);
      if (clusters.isEmpty()) {
         throw BddException.NOT_FOUND("Cluster", name);
      }
      // Takes the first row. For example, with allowed set to STOPPED, a RUNNING cluster gets
      // INVALID_PARAMETER_MSG naming RUNNING.
      Cluster cluster = clusters.get(0);
      if (!allowed.contains(cluster.status())) {
         throw BddException.INVALID_PARAMETER_MSG("cluster status",
               "The operation is not allowed while cluster " + name + " is " + cluster.status() + ".");
      }
      return cluster;
   }

   /**
    * Writes only column status. A name with no row updates nothing and raises no error.
    */
   private void setStatus(String name, Status status) {
      jdbcTemplate.update("UPDATE cluster SET status = ? WHERE name = ?", status.name(), name);
   }

   /**
    * Overwrites column spec with the whole spec as JSON, keyed by spec.getName(). Any in-memory
    * change to a spec is lost unless this runs.
    */
   private void saveSpec(ClusterCreate spec) {
      jdbcTemplate.update("UPDATE cluster SET spec = ? WHERE name = ?", CommonUtil.getJsonStringByObject(spec),
            spec.getName());
   }

   /**
    * Sets status working and queues the job; when it ends the status becomes done (unless null),
    * or failed when it throws. Returns the job's id.
    */
   private long startJob(String name, Status working, Status done, Status failed, Runnable job) {
      // The working status is written before queuing and under the caller's lock. A second call
      // that checks the status therefore sees the cluster as taken even before the job starts.
      setStatus(name, working);
      long jobId = jobIds.incrementAndGet();
      // done and failed are written from the job thread, outside the manager's lock.
      jobRunner.execute(() -> {
         try {
            job.run();
            // A null done leaves the status as the job left it. deleteClusterByName uses this
            // because its row no longer exists by then.
            if (done != null) {
               setStatus(name, done);
            }
         } catch (RuntimeException e) {
            // Only RuntimeException is caught: it is logged with the job id and the status is set
            // to failed. For provisioning that status is PROVISION_ERROR, which allows a resume or
            // a retry.
            logger.error("Job " + jobId + " on cluster " + name + " failed", e);
            setStatus(name, failed);
         }
      });
      // The id is returned at once; the caller learns the outcome only later, from the cluster's
      // status.
      return jobId;
   }

   /**
    * Builds each VM name as cluster-group-index: for cluster os, group ctl and instanceNum 2, the
    * names are os-ctl-0 and os-ctl-1. It is package-visible so ClusterPlanManager names nodes the
    * same way. Changing the pattern leaves VMs created under the old names out of reach.
    */
   static String vmName(ClusterCreate spec, NodeGroupCreate group, int index) {
      return spec.getName() + "-" + group.getName() + "-" + index;
   }

   /**
    * Lists every VM of the spec, group by group in array order. A group with instanceNum 0 or less
    * adds none.
    */
   private static List<String> vmNames(ClusterCreate spec) {
      List<String> names = new ArrayList<>();
      for (NodeGroupCreate group : spec.getNodeGroups()) {
         for (int i = 0; i < group.getInstanceNum(); i++) {
            names.add(vmName(spec, group, i));
         }
      }
      return names;
   }

   /** Creates the VMs that do not exist yet in the management cluster named by attribute mgmt_cluster. */
   private void provision(ClusterCreate spec) {
      VcInventory vc = VcResourceUtils.managementVc();
      // The target vCenter cluster comes from attribute mgmt_cluster. When findVcCluster returns
      // null for it, NOT_FOUND is thrown and the job ends in PROVISION_ERROR.
      String moid = spec.getAttributes().get("mgmt_cluster");
      VcCluster cluster = VcResourceUtils.findVcCluster(moid);
      if (cluster == null) {
         throw BddException.NOT_FOUND("Vcenter cluster", moid);
      }
      for (String vm : vmNames(spec)) {
         // Existing VMs are kept, so a resumed or retried run creates only what a failed run left
         // out. Every VM, new or old, is still powered on.
         if (!vc.hasVm(vm)) {
            vc.createVm(cluster, vm);
         }
         vc.powerOn(vm);
      }
   }

   private void power(ClusterCreate spec, boolean on) {
      VcInventory vc = VcResourceUtils.managementVc();
      // Powers every VM of the spec on or off in vmNames order. The first failure stops the rest,
      // and the job's failed status is set.
      vmNames(spec).forEach(on ? vc::powerOn : vc::powerOff);
   }

   public synchronized long createCluster(ClusterCreate spec) {
      // The name check and the insert both happen under the lock, so two createCluster calls for
      // the same name cannot both pass.
      if (!findClusters(spec.getName()).isEmpty()) {
         throw BddException.INVALID_PARAMETER_MSG("cluster name", "Cluster " + spec.getName() + " already exists.");
      }
      // The row is inserted as PROVISIONING with the full spec before any VM exists. A failed
      // provision therefore still leaves a row to resume, retry or delete.
      jdbcTemplate.update("INSERT INTO cluster (name, status, spec) VALUES (?, ?, ?)", spec.getName(),
            PROVISIONING.name(), CommonUtil.getJsonStringByObject(spec));
      return startJob(spec.getName(), PROVISIONING, RUNNING, PROVISION_ERROR, () -> provision(spec));
   }

   public synchronized long resumeClusterCreation(String name) {
      // Allowed only from PROVISION_ERROR; it reruns provision with the spec saved in the row.
      Cluster cluster = getCluster(name, EnumSet.of(PROVISION_ERROR));
      return startJob(name, PROVISIONING, RUNNING, PROVISION_ERROR, () -> provision(cluster.spec()));
   }

   public synchronized long retryClusterCreation(String name, ClusterCreate spec) {
      // The status is checked by name, then the given spec replaces the saved one before the job
      // runs, so a later resume also uses it.
      getCluster(name, EnumSet.of(PROVISION_ERROR));
      saveSpec(spec);
      return startJob(name, PROVISIONING, RUNNING, PROVISION_ERROR, () -> provision(spec));
   }

   public synchronized long stopCluster(String name) {
      // Only a RUNNING cluster can be stopped, and a power failure ends in ERROR rather than back
      // in RUNNING.
      Cluster cluster = getCluster(name, EnumSet.of(RUNNING));
      return startJob(name, STOPPING, STOPPED, ERROR, () -> power(cluster.spec(), false));
   }

   public synchronized long startCluster(String name, boolean force) {
      // With force, any status passes, including working ones; without it, only STOPPED does.
      Cluster cluster = getCluster(name, force ? EnumSet.allOf(Status.class) : EnumSet.of(STOPPED));
      return startJob(name, STARTING, RUNNING, ERROR, () -> power(cluster.spec(), true));
   }

   public synchronized long deleteClusterByName(String name) {
      // Any idle status may be deleted, ERROR included, so a failed delete can be run again.
      Cluster cluster = getCluster(name, IDLE);
      return startJob(name, DELETING, null, ERROR, () -> {
         VcInventory vc = VcResourceUtils.managementVc();
         // VMs are destroyed first and the row is removed last, so a failure keeps the row and
         // sets ERROR.
         vmNames(cluster.spec()).forEach(vc::destroyVm);
         jdbcTemplate.update("DELETE FROM cluster WHERE name = ?", name);
      });
   }

   public synchronized long changePublicVIP(String name, PublicVip publicVip) {
      // Allowed only when RUNNING. The job sets public_vip on its own copy of the spec, saves it,
      // and ends back in RUNNING.
      Cluster cluster = getCluster(name, EnumSet.of(RUNNING));
      return startJob(name, UPDATING, RUNNING, ERROR, () -> {
         cluster.spec().getAttributes().put("public_vip", publicVip.getVip());
         saveSpec(cluster.spec());
      });
   }

   /** Saves the vCenters and gives the controller the new credentials of its vCenter. */
   public synchronized long updateVCInfo(String name, List<VcInfo> vcs) {
      // Allowed in any idle status. The status read here is passed as done, so, for example, a
      // STOPPED cluster goes to UPDATING and then back to STOPPED.
      Cluster cluster = getCluster(name, IDLE);
      // Every vCenter goes through validateVc before any is added, and both steps run on the
      // caller's thread before the job is queued.
      vcs.forEach(VcUtils::validateVc);
      vcs.forEach(vcInfoSvc::addVc);
      return startJob(name, UPDATING, cluster.status(), ERROR, () -> {
         // The controller is the first node group whose role is Controller. A vCenter whose
         // hostname equals the controller's vcenter_ip gives it vcenter_user and vcenter_password.
         // Without a controller, the spec is saved unchanged.
         NodeGroupCreate controller = cluster.spec().getNodeGroupByRole(NodeGroupRole.Controller.name());
         for (VcInfo vc : vcs) {
            if (controller != null && vc.getHostname().equals(controller.getAttributes().get("vcenter_ip"))) {
               controller.getAttributes().put("vcenter_user", vc.getUsername());
               controller.getAttributes().put("vcenter_password", vc.getPassword());
            }
         }
         saveSpec(cluster.spec());
      });
   }

   /** Forgets a saved vCenter that no cluster uses. */
   public synchronized void removeVc(String vcIp) {
      vcInfoSvc.getVcInfo(vcIp);
      // Scans the node groups of every cluster for a vcenter_ip equal to vcIp before removing
      // anything. A vCenter in use therefore stays saved, and the caller gets
      // INVALID_PARAMETER_MSG.
      for (Cluster cluster : findClusters(null)) {
         for (NodeGroupCreate group : cluster.spec().getNodeGroups()) {
            if (vcIp.equals(group.getAttributes().get("vcenter_ip"))) {
               throw BddException.INVALID_PARAMETER_MSG("vCenter",
                     "vCenter " + vcIp + " is used by cluster " + cluster.name() + ".");
            }
         }
      }
      vcInfoSvc.removeVc(vcIp);
   }

   /** Moves a cluster from one status to another without a job. */
   public synchronized void changeStatus(String name, Status from, Status to) {
      // Checks and writes under the lock, so the status cannot change between the two through this
      // manager. No job is queued and no VM is touched.
      getCluster(name, EnumSet.of(from));
      setStatus(name, to);
   }

   private static ClusterRead toClusterRead(Cluster cluster, boolean details) {
      // Without details, only the name and status are filled. With details, attribute plan must
      // hold a JSON array of NodeRead, and nodes is null when it is absent. The node groups are
      // those of the freshly read spec.
      if (!details) {
         return new ClusterRead(cluster.name(), cluster.status().name(), null, null);
      }
      String plan = cluster.spec().getAttributes().get("plan");
      List<NodeRead> nodes =
            plan == null ? null : Arrays.asList((NodeRead[]) CommonUtil.getObjectByJsonString(plan, NodeRead[].class));
      return new ClusterRead(cluster.name(), cluster.status().name(), cluster.spec().getNodeGroups(), nodes);
   }

   public List<ClusterRead> getClusters(boolean details) {
      // Not synchronized: it reads the table as it stands, so a status may be a job's working
      // status.
      return findClusters(null).stream().map(c -> toClusterRead(c, details)).collect(Collectors.toList());
   }

   public ClusterRead getClusterByName(String name, boolean details) {
      // All statuses are allowed, so the only error for a missing name is NOT_FOUND.
      return toClusterRead(getCluster(name, EnumSet.allOf(Status.class)), details);
   }

   public void filterOutPassword(ClusterRead cluster) {
      // Removes every node group attribute whose key contains password, such as vcenter_password.
      // The change is made on the ClusterRead's own arrays and is never saved, so the stored spec
      // keeps these attributes. A null cluster or null node groups, as from a read without
      // details, are left alone.
      if (cluster != null && cluster.getNodeGroups() != null) {
         for (NodeGroupCreate group : cluster.getNodeGroups()) {
            group.getAttributes().keySet().removeIf(key -> key.contains("password"));
         }
      }
   }

   public Map<String, String> validateNSXV(NsxvValidatorSpec spec) {
      // Both NSX checks share validateNsx and differ only in the path they request.
      return validateNsx(spec, "/api/2.0/services/vcconfig");
   }

   public Map<String, String> validateNSXT(NsxtValidatorSpec spec) {
      return validateNsx(spec, "/api/v1/node");
   }

   /** Asks the NSX manager for path as the spec's user: "OK", the HTTP status, or the error. */
   private static Map<String, String> validateNsx(NsxvValidatorSpec spec, String path) {
      // Insertion order keeps host before result in the returned map.
      Map<String, String> result = new LinkedHashMap<>();
      result.put("host", spec.getHost());
      try {
         HttpsURLConnection connection =
               (HttpsURLConnection) new URL("https://" + spec.getHost() + path).openConnection();
         connection.setSSLSocketFactory(SSLUtil.trustAllContext().getSocketFactory());
         connection.setHostnameVerifier((host, session) -> true);
         // Connecting and reading each time out after 5000 ms, and the timeout's message becomes
         // the result.
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         // Sent as HTTP Basic credentials: user:password in UTF-8, Base64-encoded.
         String credentials = spec.getUser() + ":" + spec.getPassword();
         connection.setRequestProperty("Authorization",
               "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
         int code = connection.getResponseCode();
         // Any 2xx code counts as success: 204 / 100 is 2, which gives OK, while 401 is reported
         // as 401.
         result.put("result", code / 100 == 2 ? "OK" : String.valueOf(code));
      } catch (Exception e) {
         // Any failure, from a bad host to a timeout, is reported as its message. String.valueOf
         // turns a null message into the text null.
         result.put("result", String.valueOf(e.getMessage()));
      }
      return result;
   }
}
