/*
 * Runs the client library end to end against one VSD. A first client, built without a CMS id, logs
 * in and registers one. A second stack is then built with that id and makes every later call: the
 * REST API, then the ACL client, then the API client, then the element client. The network is
 * created first, and its returned VSD ids feed both the rebuilt VspNetwork and the hand-made
 * NetworkDetails used for the VM, the static NAT and the firewall rule. Teardown runs in reverse,
 * ending with the CMS id. Both REST APIs report to one shared counter.
 */
package net.evdebex.vsp.acs.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.NuageVspApiClient;
import net.evdebex.vsp.acs.client.api.NuageVspElementClient;
import net.evdebex.vsp.acs.client.api.NuageVspStatistics;
import net.evdebex.vsp.acs.client.api.impl.NuageVspApiClientImpl;
import net.evdebex.vsp.acs.client.api.impl.NuageVspRestApi;
import net.evdebex.vsp.acs.client.api.impl.v5_0.NuageVsp5_0AclClientImpl;
import net.evdebex.vsp.acs.client.api.impl.v5_0.NuageVsp5_0ElementClientImpl;
import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.Protocol;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspDomain;
import net.evdebex.vsp.acs.client.api.model.VspHost;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;
import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;

/**
 * The caller's part, as a cloud platform's network plug-in plays it: builds the clients, registers
 * a CMS id, implements an isolated L3 network, plugs a VM into it, applies a static NAT and a
 * firewall rule, prints what the VSD holds, then removes it all. The VSD is set by the system
 * properties vsd.url, vsd.user, vsd.password and vsd.enterprise; the defaults point at the
 * stand-in VSD on this machine.
 */
public final class Example {

    /**
     * Both REST APIs get STATISTICS, so this count includes the registrar's calls as well as those
     * of the main client stack.
     */
    private static final AtomicInteger CALLS = new AtomicInteger();

    /**
     * Counts every call made to the VSD.
     */
    private static final NuageVspStatistics STATISTICS = (entity, type) -> CALLS.incrementAndGet();

    private Example() {
    }

    public static void main(final String[] args) {
        String url = System.getProperty("vsd.url", "https://127.0.0.1:8443");
        String user = System.getProperty("vsd.user", "csproot");
        String password = System.getProperty("vsd.password", "csproot");
        String enterprise = System.getProperty("vsd.enterprise", "csp");

        // The CMS id is null here because it does not exist yet; this client is used only to
        // register and later remove it.
        NuageVspApiClient registrar = apiClient(new VspHost(url, url + "/nuage/api/v5_0", NuageVspApiVersion.V5_0, enterprise, user, password, null, 3, 500));
        registrar.login();
        // The returned id goes into the second VspHost, so every request from the main stack
        // carries it.
        String cmsId = registrar.generateCmsIdForNuageVsp("example-cloud");
        System.out.println("CMS id: " + cmsId);

        // The order of construction follows the constructors: the ACL client needs the REST API,
        // the API client needs both, and the element client needs the API and ACL clients. All of
        // them share this one REST API.
        NuageVspRestApi api = new NuageVspRestApi(new VspHost(url, url + "/nuage/api/v5_0", NuageVspApiVersion.V5_0, enterprise, user, password, cmsId, 3, 500), STATISTICS);
        NuageVspAclClient aclClient = new NuageVsp5_0AclClientImpl(api);
        NuageVspApiClient apiClient = new NuageVspApiClientImpl(api, aclClient);
        NuageVspElementClient elementClient = new NuageVsp5_0ElementClientImpl(apiClient, aclClient);
        apiClient.login();

        VspNetwork network = new VspNetwork.Builder().id(7).uuid("net-7").name("web").networkType(VspNetwork.NetworkType.L3).cidr("10.1.1.0/24").gateway("10.1.1.1")
                .accountUuid("acct-1").accountName("alice").vspDomain(new VspDomain("dom-1", "ROOT", "/ROOT")).virtualRouterIp("10.1.1.2")
                .firewallServiceSupported(true).egressDefaultPolicy(true).build();
        // The DHCP option passes one DNS server and a domain name; the returned ids tell where the
        // network was placed on the VSD.
        NetworkRelatedVsdIds ids = apiClient.createNetworkConfigurationWithDefaultACLs(network,
                new VspDhcpDomainOption(true, Collections.singletonList("8.8.8.8"), "example.internal"));
        // Optional.get throws NoSuchElementException if the call left an id unset.
        String enterpriseId = ids.getVsdEnterpriseId().get();
        String domainId = ids.getVsdDomainId().get();
        String subnetId = ids.getVsdSubnetId().get();
        System.out.println("Network " + network.getName() + ": enterprise " + enterpriseId + ", domain " + domainId + ", zone " + ids.getVsdZoneId().get()
                + ", subnet " + subnetId);
        // fromObject copies the network, then the VSD ids are added, so the element client calls
        // below get a network that carries them.
        network = new VspNetwork.Builder().fromObject(network).networkRelatedVsdIds(ids).build();

        VspVm vm = new VspVm("vm-1", "web-1", false, null);
        VspNic nic = new VspNic("nic-1", "02:00:00:00:00:01", "10.1.1.10", true, null, null, false);
        // Built the way the element client base class builds it for an L3 network: a DOMAIN parent
        // and a SUBNET child, both from the ids just returned.
        NetworkDetails details = new NetworkDetails(enterpriseId, NuageVspEntity.DOMAIN, domainId, network.getUuid(), NuageVspEntity.SUBNET, subnetId);
        // Null DHCP options: only the NIC, VM and vport are created here.
        for (NuageVspObject vmInterface : apiClient.createVMInVSP(network, vm, nic, details, null)) {
            System.out.println("VM interface: " + vmInterface);
        }

        // The NIC's own IP is the private side of the NAT; the VLAN id, gateway and netmask name
        // the shared floating resource that is deleted during teardown.
        VspStaticNat staticNat = new VspStaticNat("ip-1", "192.0.2.10", false, nic, nic.getIp(), "vlan-1", "192.0.2.1", "255.255.255.0", false);
        elementClient.applyStaticNats(network, Collections.singletonList(staticNat));
        // The rule lets TCP port 80 in from any address and is tied to the static NAT just
        // applied.
        List<VspAclRule> rules = Arrays.asList(new VspAclRule.Builder().uuid("rule-1").type(VspAclRule.ACLType.Firewall)
                .trafficType(VspAclRule.ACLTrafficType.Ingress).action(VspAclRule.ACLAction.Allow).state(VspAclRule.ACLState.Add).protocol(Protocol.TCP)
                .portRange("80").sourceCidrList(Collections.singletonList("0.0.0.0/0")).stateful(true).staticNat(staticNat).build());
        // networkReset is false, so the rule, whose state is Add, is saved rather than used to
        // clean stale entries.
        elementClient.applyAclRules(VspAclRule.ACLType.Firewall, network, rules, false);

        // The domain serves as the parent whose floating IPs and egress ACL entries are listed
        // next.
        NuageVspObject domain = new NuageVspObject(NuageVspEntity.DOMAIN, domainId);
        for (NuageVspObject floatingIp : apiClient.getResources(domain, NuageVspEntity.FLOATING_IP)) {
            System.out.println("Floating IP: " + floatingIp);
        }
        for (NuageVspObject entry : apiClient.getResources(domain, NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES)) {
            System.out.println("ACL entry: " + entry);
        }
        System.out.println("VSD calls so far: " + CALLS.get());

        // Only the third flag differs from the NAT applied above; with it set, applyStaticNats
        // releases the floating IP rather than creating it.
        elementClient.applyStaticNats(network, Collections.singletonList(
                new VspStaticNat("ip-1", "192.0.2.10", true, nic, nic.getIp(), "vlan-1", "192.0.2.1", "255.255.255.0", false)));
        // deleteVM needs both the cloud uuid and the VSD id, so the VSD id is looked up first by
        // uuid.
        apiClient.deleteVM(vm.getUuid(), apiClient.getVMDetails(vm.getUuid()).getId());
        // Uses the same VLAN id, gateway and netmask as the static NAT, so it matches the shared
        // resource made for it.
        apiClient.deleteSharedResourceInVSP(NuageVspConstants.SharedNetworkType.FLOATING, "vlan-1", "192.0.2.1", "255.255.255.0");
        // The enterprise is keyed by the cloud domain's uuid and name.
        apiClient.deleteEnterpriseInVsp(network.getVspDomain().getUuid(), network.getVspDomain().getName());
        // The CMS id is removed last, after everything created under it, and through the registrar
        // that made it.
        registrar.removeCmsIdForNuageVsp(cmsId);
        // entityExists matches the enterprise whose external id starts with the domain uuid; after
        // the deletion above this is expected to print false.
        System.out.println("Removed; enterprise still on the VSD: " + apiClient.entityExists(NuageVspEntity.ENTERPRISE, network.getVspDomain().getUuid())
                + "; VSD calls: " + CALLS.get());
    }

    /**
     * Builds the REST API, ACL and API clients but no element client; only the registrar uses it.
     */
    private static NuageVspApiClient apiClient(final VspHost host) {
        NuageVspRestApi api = new NuageVspRestApi(host, STATISTICS);
        return new NuageVspApiClientImpl(api, new NuageVsp5_0AclClientImpl(api));
    }
}
