/*
 * Runs the 5.0 element client's jobs (implement, static NAT, network ACLs, shutdown of networks
 * and VPCs, NIC DHCP options) against the StandInVsd server and checks the raw JSON objects it
 * then holds. Each test first calls the implement helper, which creates the network on the server
 * and stores the resulting VspNetwork and NetworkDetails in the net and details fields. The plug,
 * rules and dhcp helpers read those fields, so they only work after implement has run in the same
 * test. Assertions read objects back through held and only, and render them as short sorted
 * strings so one assertEquals can check a whole set at once.
 */
package net.evdebex.vsp.acs.client;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLState.Active;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLState.Add;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLState.Revoke;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLTrafficType.Egress;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLTrafficType.Ingress;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLType.Firewall;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLType.NetworkACL;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SUBNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evdebex.vsp.acs.client.api.impl.NuageVspApiClientImpl;
import net.evdebex.vsp.acs.client.api.impl.v5_0.NuageVsp5_0ElementClientImpl;
import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.Protocol;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.exception.NuageVspUnsupportedRequestException;

import org.junit.Test;

/**
 * The element client jobs through the 5.0 element client, against the stand-in VSD.
 */
public class NuageVspElementClientImplTest extends StandInVsdTestBase {
    /**
     * Random eight-character tag added to every uuid and name this class creates, so tests sharing
     * the class-wide server never find each other's objects.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private VspNetwork net;
    private NetworkDetails details;

    /** Job 20: implement writes firewall entries and DHCP options and drops stale floating IPs. */
    @Test
    public void implementSyncsRulesDhcpOptionsAndFloatingIps() {
        implement(network(20, "10.20.0.0/24", "10.20.0.1"), null);
        // The NIC for NAT "b" is plugged and given a floating IP but is left out of implement's
        // floating IP list, so implement must detach it.
        VspNic stale = plug("b", false);
        elementClient.applyStaticNats(net, asList(nat("a", plug("a", false), false), nat("b", stale, false)));
        assertTrue(elementClient.implement(net, new VspDhcpDomainOption(true, singletonList("8.8.8.8"), "n20.internal"), singletonList(rule("in", Ingress, Add, 0)),
                singletonList(rule("out", Egress, Add, 0)), singletonList("ip-a-" + suffix)));
        // The regex drops the priority in front of the first entry of each template so the check
        // does not depend on it; the egress rule is expected in the ingress template and the
        // ingress rule in the egress one.
        assertEquals("Ingress ACL51 [out]/Egress ACL51 [in]", rules().replaceAll("\\[\\d+ ", "["));
        // The domain option with value true and domain name n20.internal yields option 15, next to
        // option 6 with the router IP and 8.8.8.8.
        assertEquals("{6=[\"10.20.0.2\",\"8.8.8.8\"], 15=[\"n20.internal\"]}", dhcp(net.getUuid()));
        // Only the floating IP named in implement's list survives; its external id is the network
        // uuid, a colon, the floating IP uuid and the CMS suffix.
        assertEquals(net.getUuid() + ":ip-a-" + suffix + "@cms1", only("floatingips", net.getUuid()).get("externalID").getAsString());
        // The stale NIC's vport loses its link to its floating IP.
        assertFalse(only("vports", stale.getUuid()).has("associatedFloatingIPID"));
        // A VSD that refuses the login leaves the network as it was, and implement says so.
        NuageVspApiClientImpl refused = new NuageVspApiClientImpl(restApi("csproot", "wrong"), aclClient);
        // A client logging in with a wrong password makes implement return false rather than
        // throw.
        assertFalse(new NuageVsp5_0ElementClientImpl(refused, aclClient).implement(net, null, emptyList(), emptyList(), emptyList()));
    }

    /** Job 21: a static NAT attaches a floating IP; its revocation releases it. */
    @Test
    public void applyStaticNatsAttachesAndReleasesFloatingIp() {
        // The NIC must exist before the NAT, since applyStaticNats links the floating IP to that
        // NIC's vport.
        implement(network(21, "10.21.0.0/24", "10.21.0.1"), null);
        VspNic nic = plug("a", false);
        elementClient.applyStaticNats(net, singletonList(nat("a", nic, false)));
        // The floating IP's external id starts with the network uuid followed by a colon, so this
        // prefix finds exactly the one for NAT "a".
        JsonObject fip = only("floatingips", net.getUuid() + ":ip-a-" + suffix);
        // Two checks in one: the floating IP's parent is the domain, and the vport points at that
        // floating IP's ID; both ID values keep their JSON quotes on each side, so the
        // concatenations match.
        assertEquals(details.getDomainId() + fip.get("ID"), fip.get("parentID").getAsString() + only("vports", nic.getUuid()).get("associatedFloatingIPID"));
        // The same NAT with revoke set to true releases the floating IP.
        elementClient.applyStaticNats(net, singletonList(nat("a", nic, true)));
        assertTrue(held("floatingips", net.getUuid()).isEmpty());
        assertFalse(only("vports", nic.getUuid()).has("associatedFloatingIPID"));
    }

    /** Job 22: network ACL entries and block entry follow the rules; a reset removes stale ones only. */
    @Test
    public void applyAclRulesSyncsNetworkAclEntries() {
        implement(network(22, "10.22.0.0/24", "10.22.0.1"), null);
        // Rule a (priority 1) and rule c (priority 3) are ingress, rule b (priority 2) is egress;
        // the expected string puts b, together with the network's own entry shown as "(net)", in
        // the ingress template. Sorting as text puts "10800022 (net)" before "222 b" because '1'
        // sorts before '2'.
        elementClient.applyAclRules(NetworkACL, net, asList(rule("a", Ingress, Add, 1), rule("b", Egress, Add, 2), rule("c", Ingress, Add, 3)), false);
        assertEquals("Ingress ACL53 [10800022 (net), 222 b]/Egress ACL53 [221 a, 223 c]", rules());
        // Revoking b and c removes them, and the "(net)" entry goes with b, leaving the ingress
        // template empty while Active rule a stays.
        elementClient.applyAclRules(NetworkACL, net, asList(rule("a", Ingress, Active, 1), rule("b", Egress, Revoke, 2), rule("c", Ingress, Revoke, 3)), false);
        assertEquals("Ingress ACL53 []/Egress ACL53 [221 a]", rules());
        // Adding b again brings back the "(net)" entry beside it.
        elementClient.applyAclRules(NetworkACL, net, asList(rule("a", Ingress, Active, 1), rule("b", Egress, Add, 2)), false);
        assertEquals("Ingress ACL53 [10800022 (net), 222 b]/Egress ACL53 [221 a]", rules());
        // With reset set to true, rule a is not in the list and is deleted, while b keeps its
        // entry.
        elementClient.applyAclRules(NetworkACL, net, singletonList(rule("b", Egress, Active, 2)), true);
        assertEquals("Ingress ACL53 [10800022 (net), 222 b]/Egress ACL53 []", rules());
    }

    /** Job 22: a preconfigured domain template refuses rules but revocations. */
    @Test
    public void applyAclRulesRefusesRulesOnPreconfiguredTemplate() {
        // The builder is built once inside preconfigured to find the enterprise, then built again
        // by implement with the template name set.
        VspNetwork.Builder builder = network(222, "10.222.0.0/24", "10.222.0.1");
        implement(builder.domainTemplateName(preconfigured(builder)), null);
        // Adding a rule on a network that uses a preconfigured domain template is refused with
        // NuageVspUnsupportedRequestException.
        assertThrows(NuageVspUnsupportedRequestException.class, () -> elementClient.applyAclRules(NetworkACL, net, singletonList(rule("a", Ingress, Add, 1)), false));
        elementClient.applyAclRules(NetworkACL, net, singletonList(rule("a", Ingress, Revoke, 1)), false);
        // The revocation creates no ingress templates under the network's uuid.
        assertTrue(held("ingressacltemplates", net.getUuid()).isEmpty());
    }

    /** Job 23: shutdown updates the DHCP options; a network not on the VSD counts as shut down. */
    @Test
    public void shutdownNetworkUpdatesDhcpOptions() {
        // The domain option starts as true with n23.internal, so option 15 exists before shutdown.
        implement(network(23, "10.23.0.0/24", "10.23.0.1"), new VspDhcpDomainOption(true, singletonList("8.8.8.8"), "n23.internal"));
        VspDhcpDomainOption options = new VspDhcpDomainOption(false, singletonList("1.1.1.1"), null);
        assertTrue(elementClient.shutdownNetwork(net, options));
        assertEquals("{6=[\"1.1.1.1\"]}", dhcp(net.getUuid()));
        // Network 231 was only built and never created on the server, yet shutdownNetwork still
        // returns true.
        assertTrue(elementClient.shutdownNetwork(network(231, "10.231.0.0/24", "10.231.0.1").build(), options));
    }

    /** Job 24: VPC shutdown deletes routers and template, or the domain of a preconfigured one. */
    @Test
    public void shutdownVpcDeletesRoutersAndDomain() {
        // VPC tiers use a vpc uuid prefixed "vpc-" so held can find the VPC's domain template by
        // that prefix.
        implement(network(24, "10.24.0.0/24", "10.24.0.1").networkType(VspNetwork.NetworkType.Vpc).vpcUuid("vpc-" + suffix).vpcName("vpc24"), null);
        // A router VM, which gets the network's virtual router IP, is placed so the second
        // shutdownVpc call has a router to delete.
        plug("vr", true);
        // With ids marked VSD-managed and no router list, the domain template is expected to
        // remain.
        elementClient.shutdownVpc(net.getVspDomain().getUuid(), "vpc-" + suffix, null, emptyList(), new NetworkRelatedVsdIds.Builder().vsdManaged().build());
        assertEquals(1, held("domaintemplates", "vpc-" + suffix).size());
        // With null ids and the router's uuid listed, both the domain template and the router VM
        // are deleted.
        elementClient.shutdownVpc(net.getVspDomain().getUuid(), "vpc-" + suffix, null, singletonList("vr-" + suffix), null);
        assertEquals(asList(0, 0), asList(held("domaintemplates", "vpc-" + suffix).size(), held("vms", "vr-" + suffix).size()));

        // A second VPC under "vpd-", so its objects do not mix with the first VPC's.
        VspNetwork.Builder tier = network(241, "10.241.0.0/24", "10.241.0.1").networkType(VspNetwork.NetworkType.Vpc).vpcUuid("vpd-" + suffix).vpcName("vpc241");
        implement(tier.domainTemplateName(preconfigured(tier)), null);
        elementClient.shutdownVpc(net.getVspDomain().getUuid(), "vpd-" + suffix, "pre-" + suffix, emptyList(), net.getNetworkRelatedVsdIds());
        assertTrue(held("domains", "vpd-" + suffix).isEmpty());
        assertEquals(1, held("domaintemplates", "pre-" + suffix).size());
    }

    /** Job 25: NIC DHCP options are set and removed; unsupported or default codes refused. */
    @Test
    public void setDhcpOptionsNicAddsRemovesAndRefuses() {
        implement(network(25, "10.25.0.0/24", "10.25.0.1"), null);
        // Options are set on the NIC's uuid, so dhcp(nic) finds them by the NIC's external id.
        String nic = plug("a", false).getUuid();
        Map<Integer, String> options = new HashMap<>();
        options.put(12, "host25");
        options.put(66, "tftp.example");
        elementClient.setDhcpOptionsNic(net, nic, options);
        assertEquals("{12=[\"host25\"], 66=[\"tftp.example\"]}", dhcp(nic));
        // A value of a single space removes option 12 instead of storing it.
        options.put(12, " ");
        elementClient.setDhcpOptionsNic(net, nic, options);
        assertEquals("{66=[\"tftp.example\"]}", dhcp(nic));
        options.put(66, "tftp.other");
        // Codes 250, 6 and 15 are each refused with IllegalArgumentException; each one is removed
        // before the next try so only one bad code is in the map at a time.
        for (int code : new int[] {250, 6, 15}) {
            options.put(code, "10.0.0.1");
            assertThrows(IllegalArgumentException.class, () -> elementClient.setDhcpOptionsNic(net, nic, options));
            options.remove(code);
            assertEquals("{66=[\"tftp.example\"]}", dhcp(nic));
        }
    }

    /**
     * Creates the network with default ACLs, then rebuilds net with the returned VSD ids, which
     * the element client calls need; the Optional get calls throw if an id is missing.
     */
    private void implement(final VspNetwork.Builder builder, final VspDhcpDomainOption dhcp) {
        NetworkRelatedVsdIds ids = apiClient.createNetworkConfigurationWithDefaultACLs(builder.build(), dhcp);
        net = builder.networkRelatedVsdIds(ids).build();
        // Domain and subnet ids from the creation result, used by plug to place VMs in the subnet.
        details = new NetworkDetails(ids.getVsdEnterpriseId().get(), DOMAIN, ids.getVsdDomainId().get(), net.getVpcOrSubnetInfo().getLeft(), SUBNET, ids.getVsdSubnetId().get());
    }

    /**
     * Gets or creates the enterprise for the network's domain uuid and adds a domain template
     * named and externally identified as "pre-" plus the tag, which a network then selects by
     * name.
     */
    private String preconfigured(final VspNetwork.Builder builder) {
        String enterpriseId = apiClient.getOrCreateVSPEnterprise(builder.build().getVspDomain().getUuid(), "ROOT", "/ROOT");
        api.createResource(ENTERPRISE, enterpriseId, api.createNuageVspObject(DOMAIN_TEMPLATE).set(NuageVspAttribute.NAME, "pre-" + suffix).setExternalId("pre-" + suffix));
        return "pre-" + suffix;
    }

    /**
     * Creates a VM with one NIC in the current network using net and details; a router VM also
     * gets the network's virtual router IP. Every NIC has the same MAC, so the NIC uuid is what
     * tells them apart.
     */
    private VspNic plug(final String name, final boolean router) {
        VspNic nic = new VspNic("nic-" + name + "-" + suffix, "02:00:00:00:00:01", null, false, null, null, false);
        apiClient.createVMInVSP(net, new VspVm(name + "-" + suffix, name, router, router ? net.getVirtualRouterIp() : null), nic, details, null);
        return nic;
    }

    private VspStaticNat nat(final String name, final VspNic nic, final boolean revoke) {
        return new VspStaticNat("ip-" + name + "-" + suffix, "192.0.2.50", revoke, nic, nic.getIp(), "vlan-e", "192.0.2.1", "255.255.255.0", false);
    }

    /** A firewall rule when its number is 0, else a network ACL rule. */
    private VspAclRule rule(final String name, final VspAclRule.ACLTrafficType traffic, final VspAclRule.ACLState state, final int number) {
        return new VspAclRule.Builder().uuid(name + "-" + suffix).type(number == 0 ? Firewall : NetworkACL).trafficType(traffic).action(VspAclRule.ACLAction.Allow)
                .state(state).protocol(Protocol.TCP).portRange("22").priority(number).sourceCidrList(singletonList("10.0.0.0/8")).stateful(true).build();
    }

    /** The domain's rule templates and their entries. */
    private String rules() {
        // For ingress then egress, each template whose parent is the domain becomes "name
        // [priority externalId, ...]", with the tag and the CMS suffix removed, the network uuid
        // shown as "net", and entries sorted as text. The two templates are joined by "/".
        return Stream.of("ingress", "egress").flatMap(kind -> vsd.objects(kind + "acltemplates").stream().filter(t -> t.get("parentID").getAsString().equals(details.getDomainId()))
                .map(t -> t.get("name").getAsString() + " " + vsd.objects(kind + "aclentrytemplates").stream().filter(o -> o.get("parentID").equals(t.get("ID")))
                        .map(o -> o.get("priority") + " " + o.get("externalID").getAsString().replaceAll("-" + suffix + "|@cms1", "").replace(net.getUuid(), "net"))
                        .sorted().collect(Collectors.toList()))).collect(Collectors.joining("/"));
    }

    /**
     * Matches the exact external id plus "@", so a NIC's options and a network's options never
     * mix; the TreeMap orders codes, and a repeated code would make toMap throw.
     */
    private static String dhcp(final String externalId) {
        return new TreeMap<>(held("dhcpoptions", externalId + "@").stream().collect(Collectors.toMap(o -> o.get("actualType").getAsInt(), o -> o.get("actualValues").toString())))
                .toString();
    }

    /**
     * Fails with the type and prefix in the message unless exactly one object matches, then
     * returns that object.
     */
    private static JsonObject only(final String type, final String externalIdPrefix) {
        assertEquals(type + " " + externalIdPrefix, 1, held(type, externalIdPrefix).size());
        return held(type, externalIdPrefix).get(0);
    }
}
