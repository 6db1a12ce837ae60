/*
 * Serves the REST endpoints that list, read, create, act on, re-provision, delete and re-address
 * clusters, handing the work to the injected cluster, patch and plan managers. Create and edit
 * both pass the request through validateClusterSpec, which registers each supplied host record,
 * stores root certificates, checks the management cluster, networks and network backend, then
 * builds the provisioning spec with controller attributes, datastore settings and a node plan. The
 * five changing endpoints call verifyInitialized first and turn a job id into a Task with
 * redirectRequest. The two read endpoints strip passwords from each result before it is
 * serialized.
 */
package com.vmware.openstack.rest.controller.external.v1;

import com.vmware.aurora.vc.MoUtil;
import com.vmware.aurora.vc.VcCluster;
import com.vmware.aurora.vc.VcDatastore;
import com.vmware.aurora.vc.VcDistributedVirtualSwitch;
import com.vmware.aurora.vc.VcNetwork;
import com.vmware.openstack.apitypes.ClusterCreate;
import com.vmware.openstack.apitypes.ClusterRead;
import com.vmware.openstack.apitypes.ClusterSpec;
import com.vmware.openstack.apitypes.ComputeCluster;
import com.vmware.openstack.apitypes.GlanceDatastore;
import com.vmware.openstack.apitypes.ImageInfo;
import com.vmware.openstack.apitypes.IpBlock;
import com.vmware.openstack.apitypes.IpBlockInfo;
import com.vmware.openstack.apitypes.NetConfigInfo;
import com.vmware.openstack.apitypes.NetworkAdd;
import com.vmware.openstack.apitypes.NetworkInfo;
import com.vmware.openstack.apitypes.OpenstackNetworkInfo;
import com.vmware.openstack.apitypes.NodeGroupCreate;
import com.vmware.openstack.apitypes.NodeGroupDeployment;
import com.vmware.openstack.apitypes.NodeRead;
import com.vmware.openstack.apitypes.NsxtValidatorSpec;
import com.vmware.openstack.apitypes.NsxvValidatorSpec;
import com.vmware.openstack.apitypes.PublicVip;
import com.vmware.openstack.apitypes.Task;
import com.vmware.openstack.apitypes.VcDatastoreRead;
import com.vmware.openstack.apitypes.VcInfo;
import com.vmware.openstack.exception.BddException;
import com.vmware.openstack.manager.ClusterManager;
import com.vmware.openstack.manager.ClusterPlanManager;
import com.vmware.openstack.manager.PatchManager;
import com.vmware.openstack.service.resmgmt.IVcInfoService;
import com.vmware.openstack.service.utils.VcResourceUtils;
import com.vmware.openstack.ssl.CertificateStore;
import com.vmware.openstack.ssl.SSLUtil;
import com.vmware.openstack.utils.CommonUtil;
import com.vmware.openstack.utils.ProvisionUtil;
import com.vmware.openstack.utils.VcUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * verifyInitialized and redirectRequest come from the ControllerBaseV1 hierarchy; the methods here
 * only parse and check input, then call the autowired collaborators below.
 */
@Controller
@Api(value = "Cluster Management", description = "API for managing OpenStack clusters", tags = {"Cluster Management"})
public class ClusterControllerV1 extends ControllerBaseV1 {

    private static final Logger logger = Logger.getLogger(ClusterControllerV1.class);

    @Autowired
    private ClusterManager clusterMgr;

    @Autowired
    private PatchManager patchManager;

    @Autowired
    private ClusterPlanManager clusterPlanMgr;

    // Serves two roles: validateClusterSpec first records each host with addVc, and later steps
    // look the same records up by IP with getVcInfo, so registration has to come before those
    // lookups.
    @Autowired
    private IVcInfoService vcInfoSvc;

    // Receives each root certificate from a create or edit request, keyed by the cluster name plus
    // an index.
    @Autowired
    private CertificateStore store;

    @RequestMapping(value = {"/clusters"}, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ApiOperation(nickname = "getAllClusters",
            value = "List the setting of OpenStack clusters")
    public List<ClusterRead> getClusters(
            @RequestParam(value = "details", required = false) Boolean details) {

        // A missing details parameter arrives as null and is mapped to false, because passing the
        // Boolean straight through would throw a NullPointerException on unboxing.
        List<ClusterRead> clusters = clusterMgr.getClusters(details == null ? false : details);
        // Passwords are removed from each returned object in place, so the JSON sent back never
        // carries them; the null guard skips this when the manager returns no list.
        if (null != clusters) {
            clusters.forEach(c -> clusterMgr.filterOutPassword(c));
        }
        return clusters;
    }

    @RequestMapping(value = {"/clusters/{clusterName:.+}"}, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ApiOperation(nickname = "getClusterByName",
            value = "List the setting of an OpenStack cluster")
    public ClusterRead getCluster(
            @PathVariable("clusterName") String clusterName,
            @RequestParam(value = "details", required = false) Boolean details) {
        // The ".+" in the mapping keeps dotted names whole instead of letting Spring cut a
        // trailing suffix, and the name is decoded before the checks below see it.
        clusterName = CommonUtil.decode(clusterName);
        // A blank name is rejected before the format check, so both an empty value and a badly
        // formed one produce the same INVALID_PARAMETER error.
        if (CommonUtil.isBlank(clusterName) || !CommonUtil.validateClusterName(clusterName)) {
            throw BddException.INVALID_PARAMETER("cluster name", clusterName);
        }
        ClusterRead cluster =
                clusterMgr.getClusterByName(clusterName, details == null ? false : details);
        clusterMgr.filterOutPassword(cluster);
        return cluster;
    }

    @RequestMapping(value = {"/clusters"}, method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(nickname = "createClusterBySpec",
            value = "Provision an OpenStack cluster according to specification")
    public Task createCluster(@RequestBody ClusterSpec createSpec, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        logger.info("createCluster: "+CommonUtil.dumpJsonStringForObject(createSpec));

        // Runs before any validation, because validateClusterSpec writes host records and
        // certificates as side effects.
        verifyInitialized();

        // The validated and converted spec goes to the manager, which returns a job id;
        // redirectRequest turns that id into the Task returned with status 202.
        ClusterCreate spec = validateClusterSpec(createSpec);
        long jobExecutionId = clusterMgr.createCluster(spec);

        return redirectRequest(jobExecutionId, request, response);
    }

    private NetworkAdd convertNetworkInfotoNetworkAdd(NetworkInfo network,
            Map<String, String> pgLookupMap) {

        // DHCP is always off here, because addressing comes from the static IP blocks copied
        // below.
        NetworkAdd networkAdd = new NetworkAdd();
        networkAdd.setDhcp(false);
        networkAdd.setDns1(network.getDns1());
        networkAdd.setDns2(network.getDns2());
        networkAdd.setGateway(network.getGateway());
        networkAdd.setNetmask(network.getNetmask());
        networkAdd.setName(network.getName());

        // A port group name given directly takes precedence over a moref; if neither is set, the
        // port group stays unset.
        if (null != network.getPortGroupName()) {
            networkAdd.setPortGroup(network.getPortGroupName());
        } else if (null != network.getPortGroupMoref()) {
            String pgName =
                    pgLookupMap.get(network.getPortGroupMoref());
            // The lookup map holds only the management cluster's networks, so a moref from
            // anywhere else fails here with NOT_FOUND.
            if (null == pgName) {
                throw BddException.NOT_FOUND("VcPortGroup", network.getPortGroupMoref());
            }
            networkAdd.setPortGroup(pgName);
        }

        List<IpBlock> ipblocks = new ArrayList<>();
        // Each begin and end pair is copied in order into an IpBlock; the ranges themselves are
        // not checked here.
        for (IpBlockInfo ip : network.getIpBlocks()) {
            ipblocks.add(new IpBlock(ip.getBeginIp(), ip.getEndIp()));
        }

        networkAdd.setIpBlocks(ipblocks);

        return networkAdd;
    }

    // Keeps the input order, and one unresolved port group moref aborts the whole conversion.
    private List<NetworkAdd> convertNetworkInfotoNetworkAdd(List<NetworkInfo> networks,
            Map<String, String> pgLookupMap) {

        List<NetworkAdd> networkAdds = new ArrayList<>();
        for (NetworkInfo network : networks) {
            networkAdds.add(convertNetworkInfotoNetworkAdd(network, pgLookupMap));
        }

        return networkAdds;
    }

    // Checks and converts a request in a fixed order: name, host records, certificates, management
    // cluster, network lookup, external network, general spec checks, network backend, compute
    // attributes, conversion, controller attributes, datastores and plan. Host records and
    // certificates are written before the later checks run, so they persist even if a later step
    // throws.
    private ClusterCreate validateClusterSpec(ClusterSpec createSpec) throws Exception {
        if (!CommonUtil.validateClusterName(createSpec.getName())) {
            throw BddException.INVALID_PARAMETER("cluster name", createSpec.getName());
        }

        // validate vcs, if fail, still continue to bootstrap OpenStack, but will not save to db
        createSpec.getVcenters().forEach(vc -> {
            // validateVc sits outside the try, so its exceptions still propagate; only failures
            // from fetching the thumbprint or saving the record are logged and skipped.
            VcInfo vcInfo = VcUtils.validateVc(vc);
            try {
                // The thumbprint is read from the live host at the given hostname and port, so an
                // unreachable host lands in the catch below.
                String thumbprint =
                        SSLUtil.getThumbprint(vcInfo.getHostname(), vcInfo.getPort());
                vcInfo.setThumbprint(thumbprint);
                logger.info("Saving VC info: " + CommonUtil.dumpJsonStringForObject(vcInfo));
                vcInfoSvc.addVc(vcInfo);
            } catch (Exception e) {
                // eat up exception
                logger.error("Failed to validate vc info: " + CommonUtil.dumpJsonStringForObject(vcInfo));
            }
        });

        // save certificates
        List<String> rootCertificates = createSpec.getRootCertificates();
        // The aliases come from the cluster name and list position; for cluster c1 with two
        // certificates they are c1_root_certificate_0 and c1_root_certificate_1.
        if (null != rootCertificates) {
            for (int i = 0; i < rootCertificates.size(); i++) {
                store.add(createSpec.getName() + "_root_certificate_" + i,
                        (X509Certificate) SSLUtil.stringToCertificate(rootCertificates.get(i)));
            }
        }

        // validate mgmt cluster
        VcCluster mgmtCluster =
                VcResourceUtils.findVcCluster(createSpec.getMgmtCluster().getMoid());
        // The cluster is found by its moid, and the name check that follows ensures the moid and
        // the name given in the request refer to the same cluster.
        if (null == mgmtCluster) {
            throw BddException.NOT_FOUND("Vcenter cluster", createSpec.getMgmtCluster().getName());
        }

        if (!mgmtCluster.getName().equals(createSpec.getMgmtCluster().getName())) {
            throw BddException.INVALID_PARAMETER_MSG("VcClusterName",
                "Management cluster name does not match its moid");
        }

        // load network
        Map<String, String> networkMorefToNameMap =
                new HashMap<>();
        // Keys are the raw moref value strings, which is the form convertNetworkInfotoNetworkAdd
        // expects in getPortGroupMoref.
        for (VcNetwork nw : mgmtCluster.getAllNetworks()) {
            networkMorefToNameMap.put(nw.getMoRef().getValue(), nw.getName());
        }
        logger.info("Network Lookup:" + CommonUtil.getJsonStringByObject(networkMorefToNameMap));

        // validate more on networkings
        validateExternalNetwork(createSpec);

        ProvisionUtil.validateClusterSpec(createSpec);

        // validate different network backend
        OpenstackNetworkInfo network = createSpec.getOpenstackInfo().getNetwork();
        // DVS requires a switch named after the data network. The two NSX cases only log whatever
        // the manager returns, and this method does not inspect that result. Backend types with no
        // case get no check here.
        switch (network.getBackendType()) {
        case DVS:
            String dataNetwork = createSpec.getNetworkMapping().getDataNetwork();
            VcDistributedVirtualSwitch dvs =
                    VcResourceUtils.findDvsByName(dataNetwork);
            if (dvs == null) {
                throw BddException.NOT_FOUND("VcDistributedVirtualSwitch", dataNetwork);
            }
            break;
        case NSXV:
            NsxvValidatorSpec validatorSpec = new NsxvValidatorSpec();
            validatorSpec.setHost(network.getNsxv().getManager());
            validatorSpec.setUser(network.getNsxv().getUser());
            validatorSpec.setPassword(network.getNsxv().getPassword());
            logger.info("Validating nsxv info: "
                    + CommonUtil.dumpJsonStringForObject(clusterMgr.validateNSXV(validatorSpec)));
            break;
        case NSXV3:
            NsxtValidatorSpec nsxtValidatorSpec = new NsxtValidatorSpec();
            nsxtValidatorSpec.setHost(network.getNsxv3().getManager());
            nsxtValidatorSpec.setUser(network.getNsxv3().getUser());
            nsxtValidatorSpec.setPassword(network.getNsxv3().getPassword());
            logger.info("Validating nsxt info: "
                    + CommonUtil.dumpJsonStringForObject(clusterMgr.validateNSXT(nsxtValidatorSpec)));
            break;
        }

        // update attributes for compute node group
        List<ComputeCluster> computeClusters =
                createSpec.getOpenstackInfo().getCompute().getComputeClusters();

        String esxi_netmask = null;
        for (ComputeCluster computeCluster : computeClusters) {
            // Looks up the record by the cluster's host IP; it has to have been registered
            // already, for example by the host loop above.
            VcInfo vc = vcInfoSvc.getVcInfo(computeCluster.getVcIp());

            // An attributes map is created when missing, so the flag below can always be stored.
            if (null == computeCluster.getAttributes()) {
                computeCluster.setAttributes(new HashMap<String, String>());
            }
            // The flag is stored as the string "true" or "false", because attributes are a
            // String-to-String map.
            computeCluster.getAttributes().put("is_management_vc", vc.isManagement() ? "true" : "false");

            if (computeCluster.getEsxi_netmask() != null) {
                esxi_netmask = computeCluster.getEsxi_netmask();
            }
        }

        // The networkings produced by the conversion are then replaced with versions whose port
        // groups are resolved through the management cluster lookup map.
        ClusterCreate spec = ProvisionUtil.toClusterCreate(createSpec);
        spec.setNetworkings(convertNetworkInfotoNetworkAdd(createSpec.getNetworkings(), networkMorefToNameMap));

        // The first compute cluster's host supplies the controller credentials; an empty compute
        // cluster list would throw IndexOutOfBoundsException here.
        ComputeCluster firstComputeCluster = computeClusters.get(0);
        VcInfo firstVc = vcInfoSvc.getVcInfo(firstComputeCluster.getVcIp());

        // add vc info to controller node
        NodeGroupCreate ctlGroup =
                spec.getNodeGroupByRole(NodeGroupDeployment.NodeGroupRole.Controller.name());
        Map<String, String> ctlAttributes = ctlGroup.getAttributes();
        ctlAttributes.put("vcenter_ip", firstVc.getHostname());
        ctlAttributes.put("vcenter_user", firstVc.getUsername());
        ctlAttributes.put("vcenter_password", firstVc.getPassword());
        if (esxi_netmask != null) {
            ctlAttributes.put("esxi_netmask", esxi_netmask);
        }

        // Runs after the controller attributes are filled in and adds its datastore keys to the
        // same map.
        validateGlanceDatastore(createSpec, ctlAttributes);

        logger.info("Create Cluster, generated spec: "
                + CommonUtil.dumpJsonStringForObject(spec));

        // A JSON round trip makes a separate copy, so the planning changes below leave the
        // returned spec unchanged.
        String specInJson = CommonUtil.getJsonStringByObject(spec);
        ClusterCreate specClone = (ClusterCreate) CommonUtil.getObjectByJsonString(specInJson, ClusterCreate.class);

        // calculate plan for nodes
        if (specClone.checkDvsEnabled()) {
            // replace data network with mgt network in the clone
            specClone.getNetworkConfig()
                .put(NetConfigInfo.NetTrafficType.DATA_NETWORK, specClone.getNetworkConfig()
                    .get(NetConfigInfo.NetTrafficType.MGT_NETWORK));
        }
        List<NodeRead> plan = clusterPlanMgr.createClusterPlan(specClone);
        // The plan is stored as a JSON string under the spec attribute "plan".
        spec.getAttributes().put("plan", CommonUtil.getJsonStringByObject(plan));

        logger.info("Create Cluster, final spec: "
                + CommonUtil.dumpJsonStringForObject(spec));

        return spec;

    }

    // Resolves the image datastore names for each entry. An entry on the first compute cluster's
    // host becomes the glance_datastores attribute, and any other entry becomes part of the JSON
    // list in glance_replication_datastores.
    private void validateGlanceDatastore(ClusterSpec createSpec,
            Map<String, String> ctlAttributes) throws Exception {

        ComputeCluster firstComputeCluster =
                createSpec.getOpenstackInfo().getCompute().getComputeClusters().get(0);
        VcInfo firstVc = vcInfoSvc.getVcInfo(firstComputeCluster.getVcIp());

        // configure glance datastore
        ImageInfo imageInfo =
                createSpec.getOpenstackInfo().getImage();
        List<Map<String, String>> replicateDataStores = new ArrayList<>();
        for (GlanceDatastore ds : imageInfo.getDatastores()) {
            // Matching compares the entry's host string with the registered hostname exactly, so
            // an IP and a hostname for the same machine do not match.
            if (ds.getVcenter().equals(firstVc.getHostname())) {
                List<String> dsList = new ArrayList<String>();
                if (firstVc.isManagement()) {

                    // generate datastore path for each ds
                    for (String _ds : ds.getDatastore().split(",")) {
                        Collection<VcDatastore> vcDatastores =
                                VcResourceUtils.findDSInVCByName(_ds);

                        if (vcDatastores.size() == 0) {
                            throw BddException.NOT_FOUND("VcDatastore", _ds);
                        }

                        if (vcDatastores.size() > 1) {
                            logger.info("Multiple datastores with name: " + _ds
                                    + " exist, choose the first available.");
                        }

                        // When the name is shared, the first datastore yielded by the collection
                        // is used, and its moref is turned into a path by vcInfoSvc.
                        VcDatastore vcDs = vcDatastores.stream().findFirst().get();
                        String dsMoref =
                                MoUtil.morefToString(vcDs.getMoRef());
                        String dsPath =
                                vcInfoSvc.getDatastorePath(ds.getVcenter(), dsMoref);
                        dsList.add(dsPath);
                    }
                } else {

                    // support comma separated list
                    // generate moref for each ds
                    List<VcDatastoreRead> vcDatastores =
                            vcInfoSvc.getVcDatastores(ds.getVcenter());
                    // With duplicate names, HashMap.put keeps the moref of the last datastore in
                    // the list.
                    Map<String, String> dsMap = new HashMap<>();
                    for (VcDatastoreRead vcDs : vcDatastores) {
                        dsMap.put(vcDs.getName(), vcDs.getMoref());
                    }
                    logger.info("All datastores: " + CommonUtil.getJsonStringByObject(dsMap));

                    for (String _ds : ds.getDatastore().split(",")) {
                        if (!dsMap.containsKey(_ds)) {
                            throw BddException.NOT_FOUND("VcDatastore", _ds);
                        }
                        dsList.add(dsMap.get(_ds));
                    }
                }
                // The moref list is joined with commas; a later entry for the same host would
                // overwrite this attribute.
                ctlAttributes.put("glance_datastores", String.join(",", dsList));
            } else {
                // support multiple vcs
                List<String> dsList = new ArrayList<String>();
                List<String> dsMorefList = new ArrayList<String>();
                // Entries for other hosts are resolved against their own record, which decides
                // whether the name lookup or the listing path is used.
                VcInfo vc = vcInfoSvc.getVcInfo(ds.getVcenter());
                if (vc.isManagement()) {
                    // generate "datacenter:datastore:100" entry for each ds
                    for (String _ds : ds.getDatastore().split(",")) {
                        Collection<VcDatastore> vcDatastores =
                                VcResourceUtils.findDSInVCByName(_ds);
                        if (vcDatastores.isEmpty()) {
                            throw BddException.NOT_FOUND("VcDatastore", _ds);
                        }
                        VcDatastore firstDs = vcDatastores.iterator().next();
                        String dcName = firstDs.getDatacenter().getName();
                        // For datastore ds1 in datacenter dc1 this adds "dc1:ds1:100".
                        dsList.add(String.format("%s:%s:100", dcName, _ds));
                    }
                } else {
                    // support comma separated list
                    // generate moref and datastore path for each ds
                    List<VcDatastoreRead> vcDatastores =
                            vcInfoSvc.getVcDatastores(ds.getVcenter());
                    Map<String, String> dsMap = new HashMap<>();
                    for (VcDatastoreRead vcDs : vcDatastores) {
                        dsMap.put(vcDs.getName(), vcDs.getMoref());
                    }
                    logger.info("All datastores: " + CommonUtil.getJsonStringByObject(dsMap));

                    for (String _ds : ds.getDatastore().split(",")) {
                        // Each name gets both a moref and a path, collected in matching order in
                        // two parallel lists.
                        String dsMoref = dsMap.get(_ds);
                        if (dsMoref == null) {
                            throw BddException.NOT_FOUND("VcDatastore", _ds);
                        }
                        String dsPath =
                                vcInfoSvc.getDatastorePath(ds.getVcenter(), dsMoref);
                        dsMorefList.add(dsMoref);
                        dsList.add(dsPath);
                    }
                }

                // The entry's datastore field is rewritten with the resolved values before toMap,
                // so the map carries the resolved list instead of the raw names.
                ds.setDatastore(String.join(",", dsList));
                Map<String, String> dsAttributes = ds.toMap();
                // The moref key is added only when the listing path ran; the management host path
                // leaves dsMorefList empty.
                if (dsMorefList.size() > 0) {
                    dsAttributes.put("datastores_moref", String.join(",", dsMorefList));
                }
                replicateDataStores.add(dsAttributes);
            }

            // Rewritten on each pass with the full list so far, so after the loop it holds every
            // replication entry.
            if (replicateDataStores.size() > 0) {
                ctlAttributes.put("glance_replication_datastores",
                        CommonUtil.getJsonStringByObject(replicateDataStores));
            }
        }
    }

    // Checks that the external network is defined and that the public VIP matches what the
    // deployment type requires.
    private void validateExternalNetwork(ClusterSpec createSpec) {
        // validate external network
        String extNetworkName = createSpec.getNetworkMapping().getExternalNetwork();
        if (null == extNetworkName) {
            throw BddException.INVALID_PARAMETER_MSG("network_mapping",
                    "No external network definition.");
        }
        NetworkInfo extNetworkInfo = null;
        // Takes the first network whose name equals the mapping's external network name exactly.
        for (NetworkInfo nw : createSpec.getNetworkings()) {
            if (nw.getName().equals(extNetworkName)) {
                extNetworkInfo = nw;
                break;
            }
        }

        if (null == extNetworkInfo) {
            throw BddException.INVALID_PARAMETER_MSG("networkings",
                    "Fail to find external network definition.");
        }

        // Only the begin IP of the first IP block is compared; a network with no blocks would
        // throw IndexOutOfBoundsException.
        String extBeginIp = extNetworkInfo.getIpBlocks().get(0).getBeginIp();
        String publicVip = createSpec.getPublicAccessInfo().getVip();
        switch (createSpec.getDeploymentType()) {
        case LARGE:
            // public vip must not be the first ip of the external network
            if (extBeginIp.equals(publicVip)) {
                throw BddException.INVALID_PARAMETER_MSG("public_vip",
                        "The public_vip should be in the same subnet but outside the external network definition.");
            }
            break;
        case SINGLEVM:
        case TINY:
            // public vip should be the first ip of external network
            if (!extBeginIp.equals(publicVip)) {
                throw BddException.INVALID_PARAMETER_MSG("public_vip",
                        "The public_vip should be in the beginning of the external network definition.");
            }
            break;
        }
    }

    @RequestMapping(value = {"/clusters/{clusterName:.+}"}, method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(nickname = "updateClusterByName",
            value = "Invoke operation on an OpenStack cluster, possible actions: pause,resume,start,stop,retry")
    public Task updateCluster(
            @PathVariable("clusterName") String clusterName,
            @ApiParam(value = "Operation on the specified cluster, for exampe: start - start the cluster.",
                allowableValues = "pause,resume,start,stop,retry", required = true)
            @RequestParam(value = "action", required = true) String action,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        verifyInitialized();
        clusterName = CommonUtil.decode(clusterName);
        if (CommonUtil.isBlank(clusterName) || !CommonUtil.validateClusterName(clusterName)) {
            throw BddException.INVALID_PARAMETER("cluster name", clusterName);
        }
        // The value -1 marks actions that produce no job; pause and resume return nothing, so the
        // request ends with Task.EmptyTask instead of a redirect.
        long jobExecutionId = -1;
        // Actions match case-sensitively, and anything outside the five names is rejected.
        if (action.equals("pause"))
            patchManager.pauseCluster(clusterName);
        else if (action.equals("resume"))
            patchManager.resumeCluster(clusterName);
        else if (action.equals("stop"))
            jobExecutionId = clusterMgr.stopCluster(clusterName);
        else if (action.equals("start"))
            jobExecutionId = clusterMgr.startCluster(clusterName, false);
        else if (action.equals("retry"))
            jobExecutionId = clusterMgr.resumeClusterCreation(clusterName);
        else
            throw BddException.INVALID_PARAMETER("cluster action", action);

        if (jobExecutionId != -1)
            return redirectRequest(jobExecutionId, request, response);

        return Task.EmptyTask;
    }

    // Unlike the other single-cluster mappings, this path has no ".+" pattern and does not decode
    // the name before comparing it.
    @RequestMapping(value = {"/clusters/{clusterName}/edit"}, method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(nickname = "editClusterByName",
            value = "Continue provisioning an OpenStack cluster with updated specification")
    public Task retryCluster(
            @PathVariable("clusterName") String clusterName,
            @RequestBody ClusterSpec createSpec, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The isInfoEnabled guard skips serializing the whole spec when info logging is off.
        if (logger.isInfoEnabled())
            logger.info("Edit cluster: " + CommonUtil.dumpJsonStringForObject(createSpec));

        verifyInitialized();

        // The path name has to equal the body's name, so this endpoint cannot rename a cluster.
        if (!clusterName.equals(createSpec.getName())) {
            throw BddException.INVALID_PARAMETER("cluster name", clusterName);
        }

        // Runs the same validation and side effects as create, then restarts provisioning with the
        // rebuilt spec and plan.
        ClusterCreate spec = validateClusterSpec(createSpec);
        logger.info("Edit Cluster, generated spec: "
                + CommonUtil.dumpJsonStringForObject(spec));

        long jobExecutionId =
                clusterMgr.retryClusterCreation(clusterName, spec);

        return redirectRequest(jobExecutionId, request, response);
    }

    @RequestMapping(value = {"/clusters/{clusterName:.+}"}, method = RequestMethod.DELETE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(nickname = "deleteClusterByName",
            value = "Delete an OpenStack cluster")
    public Task deleteCluster(
            @PathVariable("clusterName") String clusterName, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        verifyInitialized();
        clusterName = CommonUtil.decode(clusterName);
        if (!CommonUtil.validateClusterName(clusterName)) {
            throw BddException.INVALID_PARAMETER("cluster name", clusterName);
        }

        // The manager's boxed task id is passed straight to redirectRequest.
        Long taskId = clusterMgr.deleteClusterByName(clusterName);
        return redirectRequest(taskId, request, response);
    }

    @RequestMapping(value = {"/clusters/{clusterName:.+}/public_vip"}, method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(nickname = "changePublicVIP",
            value = "Change public vip of an OpenStack cluster")
    public Task changePublicVIP(
            @PathVariable("clusterName") String clusterName,
            @RequestBody PublicVip publicVip, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        verifyInitialized();
        clusterName = CommonUtil.decode(clusterName);
        if (!CommonUtil.validateClusterName(clusterName)) {
            throw BddException.INVALID_PARAMETER("cluster name", clusterName);
        }

        // Only blankness of the VIP is checked here before the change is handed to the manager.
        if (CommonUtil.isBlank(publicVip.getVip())) {
            throw BddException.INVALID_PARAMETER("public vip", publicVip.getVip());
        }

        Long taskId = clusterMgr.changePublicVIP(clusterName, publicVip);
        return redirectRequest(taskId, request, response);
    }


}
