/*
 * Drives the ACL client against a VSD whose stored objects the tests read back as JSON. Each test
 * first calls implement, which creates a network through the API client and resets the shared net,
 * details and templates fields. The test then exercises default ACLs, ACL rules, floating IP
 * access control or static routes, and checks the objects that result. Every uuid the tests make
 * carries this instance's random suffix, so prefix lookups through held and only match just these
 * objects.
 */
package net.evdebex.vsp.acs.client;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLAction.Allow;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLAction.Deny;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLTrafficType.Egress;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLTrafficType.Ingress;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLType.Firewall;
import static net.evdebex.vsp.acs.client.api.model.VspAclRule.ACLType.NetworkACL;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE_NTWK_MACRO_GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SUBNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evdebex.vsp.acs.client.api.NuageVspAclClient;
import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.Protocol;
import net.evdebex.vsp.acs.client.api.model.VspAclRule;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspStaticRoute;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.model.AclRulesDetails;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Default ACLs, ACL rules, floating IP access control and static routes through the 5.0 ACL client, against the stand-in VSD.
 */
public class NuageVspAclClientImplTest extends StandInVsdTestBase {
    /**
     * Eight characters of a random UUID, appended to rule, VM, NIC, IP and route uuids so that
     * prefix lookups never pick up objects another test made.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    /**
     * This field, details and templates are all replaced by each implement call, so every test
     * calls implement before using them.
     */
    private VspNetwork net;
    private NetworkDetails details;
    /**
     * Left is the ingress ACL template and right the egress one, as the name check in
     * saveAclRuleWritesNetworkAclEntries shows.
     */
    private Pair<NuageVspObject, NuageVspObject> templates;

    /** Job 16: default entries by network kind and egress policy, made once. */
    @Test
    public void createDefaultRulesByNetworkKind() {
        String domainId = implement(network(16, "10.16.0.0/24", "10.16.0.1").egressDefaultPolicy(true));
        // Each part is a template name followed by its entries sorted as priority/action/protocol;
        // here the ingress top template holds one entry and the ingress bottom template holds the
        // three entries in allow.
        String top = "Ingress ACL Top[0/FORWARD/ANY] Ingress ACL Bottom";
        String allow = "[1/FORWARD/6, 2/FORWARD/17, 3/FORWARD/1] Egress ACL Top[0/FORWARD/ANY] Egress ACL Bottom";
        // With the egress default policy on, the egress bottom template holds the single entry
        // 3/FORWARD/1.
        assertEquals(top + allow + "[3/FORWARD/1]", defaults(domainId));
        aclClient.createDefaultRules(net, DOMAIN, domainId);
        // Running createDefaultRules again on the same domain leaves the entries unchanged rather
        // than adding copies.
        assertEquals(top + allow + "[3/FORWARD/1]", defaults(domainId));
        aclClient.createDefaultRules(new VspNetwork.Builder().fromObject(net).egressDefaultPolicy(false).build(), DOMAIN, domainId);
        // Rerunning with the egress default policy off empties both bottom templates, while each
        // top template keeps its 0/FORWARD/ANY entry.
        assertEquals(top + "[] Egress ACL Top[0/FORWARD/ANY] Egress ACL Bottom[]", defaults(domainId));

        domainId = implement(network(161, "10.161.0.0/24", "10.161.0.1").networkType(VspNetwork.NetworkType.Vpc).vpcUuid("vpc-" + suffix).vpcName("vpc"));
        // A VPC network gets 0/DROP/ANY in the egress bottom template in place of 3/FORWARD/1.
        assertEquals(top + allow + "[0/DROP/ANY]", defaults(domainId));
        domainId = implement(network(162, "10.162.0.0/24", "10.162.0.1").networkType(VspNetwork.NetworkType.Shared));
        // A shared network gets empty top templates and one entry with priority 10000001 in each
        // bottom template.
        assertEquals("Ingress ACL Top[] Ingress ACL Bottom[10000001/FORWARD/ANY] Egress ACL Top[] Egress ACL Bottom[10000001/FORWARD/ANY]", defaults(domainId));
    }

    /** Job 17: a network ACL rule is saved, updated, moved and removed. */
    @Test
    public void saveAclRuleWritesNetworkAclEntries() {
        implement(network(12, "10.12.0.0/24", "10.12.0.1"));
        // A second lookup for network id 12 returns the pair that implement already stored,
        // instead of creating new templates.
        assertEquals(templates, aclClient.findOrCreateAclTemplates(details, 12));
        assertEquals("Ingress ACL12 Egress ACL12", templates.getLeft().getName() + " " + templates.getRight().getName());
        // Rule number 5 becomes entry priority 125 below, and number 6 becomes 126, so the saved
        // priority is the rule number plus 120.
        VspAclRule rule = rule("a", NetworkACL, Ingress, 5, "10.9.0.0/16");
        save(rule);
        // An Ingress rule is stored among the egress entry templates, and an Egress rule among the
        // ingress ones.
        JsonObject entry = only("egressaclentrytemplates", "a-" + suffix);
        // A single source CIDR gives an ENTERPRISE_NETWORK entry located on the network's subnet.
        assertEquals("125 FORWARD ENTERPRISE_NETWORK " + details.getSubnetId(), describe(entry));
        assertEquals("10.9.0.0 255.255.0.0", fields(vsd.objects("enterprisenetworks").stream().filter(o -> o.get("ID").equals(entry.get("networkID"))).findFirst().get(),
                "address", "netmask"));
        save(rule = new VspAclRule.Builder().fromObject(rule).action(Deny).build());
        // Changing only the action updates the entry in place: it keeps the same ID and its action
        // becomes DROP.
        assertEquals(fields(entry, "ID") + " 125 DROP ENTERPRISE_NETWORK " + details.getSubnetId(), fields(only("egressaclentrytemplates", "a-" + suffix), "ID")
                + " " + describe(only("egressaclentrytemplates", "a-" + suffix)));
        // Changing the traffic type moves the entry to the other template list; the old entry is
        // gone and the new one keeps priority 125.
        save(rule = new VspAclRule.Builder().fromObject(rule).trafficType(Egress).build());
        assertTrue(held("egressaclentrytemplates", "a-" + suffix).isEmpty());
        assertEquals("125", fields(only("ingressaclentrytemplates", "a-" + suffix), "priority"));
        // rules builds the rule details from the current templates, so removal finds the entry in
        // whichever list it now sits in.
        aclClient.removeAclRule(net, rules(rule), rule);
        assertTrue(held("ingressaclentrytemplates", "a-" + suffix).isEmpty());

        // Two source CIDRs give a NETWORK_MACRO_GROUP entry whose group holds one macro per CIDR.
        save(rule("b", NetworkACL, Egress, 6, "10.1.0.0/24", "10.2.0.0/24"));
        JsonObject group = only("ingressaclentrytemplates", "b-" + suffix);
        assertEquals("126 FORWARD NETWORK_MACRO_GROUP " + details.getSubnetId(), describe(group));
        assertEquals(asList("CIDR 10 1 0 0 - 24", "CIDR 10 2 0 0 - 24"), api.getResources(ENTERPRISE_NTWK_MACRO_GROUP, fields(group, "networkID"), ENTERPRISE_NTWK_MACRO)
                .stream().map(NuageVspObject::getName).sorted().collect(Collectors.toList()));
        // A rule numbered 10000 is refused with NuageVspApiException, and the check below shows
        // that no entry is left behind.
        assertThrows(NuageVspApiException.class, () -> save(rule("c", NetworkACL, Egress, 10000, "10.3.0.0/24")));
        assertTrue(held("ingressaclentrytemplates", "c-" + suffix).isEmpty());
    }

    /** Job 17: a firewall rule entry is made once, with a random priority. */
    @Test
    public void saveAclRuleCreatesFirewallEntryOnce() {
        implement(network(13, "10.13.0.0/24", "10.13.0.1"));
        // Rule number 0 is given, yet the entry gets a random priority from 1 to 99999.
        VspAclRule rule = rule("f", Firewall, Egress, 0, "10.5.0.0/16", "10.6.0.0/16");
        save(rule);
        JsonObject entry = only("ingressaclentrytemplates", "f-" + suffix);
        assertTrue(entry.get("priority").getAsInt() >= 1 && entry.get("priority").getAsInt() <= 99999);
        // Firewall entries keep the CIDRs comma-joined in addressOverride, with networkType ANY,
        // instead of creating network objects.
        assertEquals("10.5.0.0/16,10.6.0.0/16 ANY", fields(entry, "addressOverride", "networkType"));
        save(new VspAclRule.Builder().fromObject(rule).action(Deny).build());
        // Saving the firewall rule again with Deny leaves the stored entry exactly as it was first
        // made.
        assertEquals(entry, only("ingressaclentrytemplates", "f-" + suffix));
    }

    /** Job 18: the static NAT's floating IP gets the access control flag. */
    @Test
    public void applyFipAccessControlSetsTheFlag() {
        implement(network(18, "10.18.0.0/24", "10.18.0.1"));
        VspNic nic = new VspNic("nic-" + suffix, "02:00:00:00:00:01", null, false, null, null, false);
        // The VM and its NIC must exist before the static NAT, because the floating IP is bound
        // through the NIC.
        apiClient.createVMInVSP(net, new VspVm("vm-" + suffix, "vm18", false, null), nic, details, null);
        apiClient.applyStaticNatInVsp(details, null, new VspStaticNat("ip-" + suffix, "192.0.2.18", false, nic, null, "vlan-18", "192.0.2.1", "255.255.255.0", false));
        for (boolean flag : new boolean[] {true, false}) {
            aclClient.applyFIPAccessControl(DOMAIN, details.getDomainId(), net.getUuid(), "ip-" + suffix, flag);
            // The floating IP's external id is the network uuid, a colon and the IP uuid; the loop
            // checks that the flag is set and then cleared.
            assertEquals("" + flag, fields(only("floatingips", net.getUuid() + ":ip-" + suffix), "accessControl"));
        }
    }

    /** Job 19: a static route is added, changed in place and revoked. */
    @Test
    public void applyStaticRoutesAddsChangesAndRevokes() {
        implement(network(19, "10.19.0.0/24", "10.19.0.1"));
        // Holds the route ID from the first pass, so the second pass can prove the route was
        // updated and not recreated.
        String id = null;
        for (String hop : asList("10.19.0.5", "10.19.0.6")) {
            aclClient.applyStaticRoutes(details, singletonList(new VspStaticRoute("sr-" + suffix, "192.168.19.0/24", hop, false)));
            JsonObject route = only("staticroutes", "sr-" + suffix);
            id = id == null ? fields(route, "ID") : id;
            assertEquals(id + " " + details.getDomainId() + " 192.168.19.0 255.255.255.0 " + hop, fields(route, "ID", "parentID", "address", "netmask", "nextHopIp"));
        }
        // Passing true as the last constructor argument makes the same route be revoked, and the
        // check below shows it deleted.
        aclClient.applyStaticRoutes(details, singletonList(new VspStaticRoute("sr-" + suffix, "192.168.19.0/24", "10.19.0.6", true)));
        assertTrue(held("staticroutes", "sr-" + suffix).isEmpty());
    }

    /**
     * Creates the network's VSD configuration, rebuilds net with the returned VSD ids and builds
     * details from them. It then finds or creates the ACL templates keyed by the network id and
     * returns the domain id; it must run before save, rules or the other helpers that read the
     * shared fields.
     */
    private String implement(final VspNetwork.Builder builder) {
        NetworkRelatedVsdIds ids = apiClient.createNetworkConfigurationWithDefaultACLs(builder.build(), null);
        net = builder.networkRelatedVsdIds(ids).build();
        details = new NetworkDetails(ids.getVsdEnterpriseId().get(), DOMAIN, ids.getVsdDomainId().get(), net.getUuid(), SUBNET, ids.getVsdSubnetId().get());
        templates = aclClient.findOrCreateAclTemplates(details, (int) net.getId());
        return details.getDomainId();
    }

    /**
     * Builds an allowing, stateful TCP rule for port 80 in state Add, whose uuid is the name plus
     * the suffix and whose priority is the given number.
     */
    private VspAclRule rule(final String name, final VspAclRule.ACLType type, final VspAclRule.ACLTrafficType traffic, final int number, final String... cidrs) {
        return new VspAclRule.Builder().uuid(name + "-" + suffix).type(type).trafficType(traffic).action(Allow).state(VspAclRule.ACLState.Add).protocol(Protocol.TCP)
                .portRange("80").priority(number).sourceCidrList(asList(cidrs)).stateful(true).build();
    }

    private AclRulesDetails rules(final VspAclRule rule) {
        // Wraps a single rule with the current templates; the second argument is true only for
        // network ACL rules.
        return new AclRulesDetails(singletonList(rule), rule.getType() == NetworkACL, null, true, details.getSubnetId(), templates.getLeft(), templates.getRight());
    }

    private void save(final VspAclRule rule) {
        // Uses a fresh AclProgress on each call, so no progress is carried over between saves.
        aclClient.saveAclRule(details.getEnterpriseId(), net, rules(rule), new NuageVspAclClient.AclProgress(), rule);
    }

    private static String describe(final JsonObject entry) {
        return fields(entry, "priority", "action", "networkType", "locationID");
    }

    private static String fields(final JsonObject object, final String... names) {
        // Joins the named fields with spaces; a missing field gives a null from JsonObject.get and
        // so a NullPointerException.
        return Stream.of(names).map(name -> object.get(name).getAsString()).collect(Collectors.joining(" "));
    }

    private static JsonObject only(final String type, final String externalIdPrefix) {
        // Fails, naming the type and prefix, unless exactly one object matches; held is then
        // called again to fetch it.
        assertEquals(type + " " + externalIdPrefix, 1, held(type, externalIdPrefix).size());
        return held(type, externalIdPrefix).get(0);
    }

    /** The domain template's ACL templates with their entries. */
    private static String defaults(final String domainId) {
        // Finds the domain object by ID; get fails if the domain was not stored.
        JsonObject domain = vsd.objects("domains").stream().filter(o -> o.get("ID").getAsString().equals(domainId)).findFirst().get();
        // For ingress and then egress, takes the templates under the domain's templateID and
        // renders each as its name plus the sorted list of its entries. For example, an entry with
        // priority 3, action FORWARD and protocol 1 becomes "3/FORWARD/1"; all parts are joined by
        // spaces.
        return Stream.of("ingress", "egress").flatMap(kind -> vsd.objects(kind + "acltemplates").stream().filter(t -> t.get("parentID").equals(domain.get("templateID")))
                .map(t -> t.get("name").getAsString() + vsd.objects(kind + "aclentrytemplates").stream().filter(o -> t.get("ID").equals(o.get("parentID")))
                        .map(o -> fields(o, "priority", "action", "protocol").replace(' ', '/')).sorted().collect(Collectors.toList())))
                .collect(Collectors.joining(" "));
    }
}
