/*
 * Drives the API client against a VSD whose stored objects the tests read back as JSON by type,
 * ID, parent or external id prefix. The tests create CMS ids, enterprises, users and groups, and
 * networks of the L3, shared and L2 kinds. They also cover DHCP options, VMs with their NICs and
 * vports, floating IPs and shared resources, each checked through the objects it leaves. Each
 * network gets its own number n through net(n), which fixes its CIDR 10.n.1.0/24 and keeps its
 * objects apart from those of the other tests.
 */
package net.evdebex.vsp.acs.client;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static net.evdebex.vsp.acs.client.api.NuageVspApiClient.ExistingDhcpOptionStrategy.FETCH;
import static net.evdebex.vsp.acs.client.api.NuageVspApiClient.ExistingDhcpOptionStrategy.FETCH_AND_DELETE;
import static net.evdebex.vsp.acs.client.common.NuageVspConstants.SharedNetworkType.FLOATING;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.L2DOMAIN;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.SUBNET;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.USER;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ZONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.evdebex.vsp.acs.client.api.model.NetworkRelatedVsdIds;
import net.evdebex.vsp.acs.client.api.model.VspAddressRange;
import net.evdebex.vsp.acs.client.api.model.VspDhcpDomainOption;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.api.model.VspNic;
import net.evdebex.vsp.acs.client.api.model.VspStaticNat;
import net.evdebex.vsp.acs.client.api.model.VspVm;
import net.evdebex.vsp.acs.client.common.model.DhcpOption;
import net.evdebex.vsp.acs.client.common.model.DhcpOptions;
import net.evdebex.vsp.acs.client.common.model.NetworkDetails;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.exception.NuageVspException;

import org.junit.Test;

/**
 * CMS ids, enterprises, accounts, networks, VMs, static NATs and DHCP options through the API client, against the stand-in VSD.
 */
public class NuageVspApiClientImplTest extends StandInVsdTestBase {
    private static final VspDhcpDomainOption DNS = new VspDhcpDomainOption(true, asList("8.8.8.8"), "x.test");
    /**
     * MASK and GW are used for static NATs and for shared network resources.
     */
    private static final String MASK = "255.255.255.0";
    private static final String GW = "192.0.12.1";

    /** Jobs 3, 4, 5: a CMS id; an enterprise with its profile from the settings; the account's user and group. */
    @Test
    public void cmsIdEnterpriseAndAccount() {
        String cms = apiClient.generateCmsIdForNuageVsp("c3");
        // The generated CMS id names a VSD cms object whose name is the value that was passed in.
        assertEquals("c3", text(byId("cms", cms), "name"));
        assertTrue(apiClient.isKnownCmsIdForNuageVsp(cms));
        apiClient.removeCmsIdForNuageVsp(cms);
        assertFalse(apiClient.isKnownCmsIdForNuageVsp(cms));
        // A blank CMS id is refused with NuageVspException.
        assertThrows(NuageVspException.class, () -> apiClient.removeCmsIdForNuageVsp(" "));

        VspNetwork net = net(4).build();
        String dom = net.getVspDomain().getUuid();
        // The enterprise is keyed by the domain uuid; the path "/ROOT/sub" becomes the description
        // "ROOT-sub".
        String id = apiClient.getOrCreateVSPEnterprise(dom, "sub", "/ROOT/sub");
        JsonObject profile = one("enterpriseprofiles", dom);
        assertEquals(asList(id, "ROOT-sub", text(profile, "ID")), fields(one("enterprises", dom), "ID", "description", "enterpriseProfileID"));
        // With no system property set, the profile gets quota 100, both flags false and the
        // forwarding classes C to H.
        assertEquals(asList("100", "false", "false", "[\"C\",\"D\",\"E\",\"F\",\"G\",\"H\"]"),
                fields(profile, "floatingIPQuota", "gatewayManagement", "advancedQOS", "forwardingClasses"));
        // A repeated call returns the same enterprise. getEnterpriseName gives "ROOT" for the path
        // "/ROOT" and the plain name "d" when the path is null.
        assertEquals(asList(id, id, "ROOT", "d"), asList(apiClient.getOrCreateVSPEnterprise(dom, "sub", "/ROOT/sub"), apiClient.getEnterprise(dom),
                apiClient.getEnterpriseName("ROOT", "/ROOT"), apiClient.getEnterpriseName("d", null)));

        String account = net.getAccountUuid();
        String group = apiClient.getOrCreateVSPEnterpriseAndGroup("sub", "/ROOT/sub", dom, "al", account, Optional.empty()).getRight();
        // When the enterprise id is given, the dash values for name, path and domain do not
        // matter, and the same account gets back the same group.
        assertEquals(group, apiClient.getOrCreateVSPEnterpriseAndGroup("-", "-", "-", "al", account, Optional.of(id)).getRight());
        JsonObject user = one("users", account);
        // The user name is the account uuid without dashes; the user sits under the enterprise,
        // and the group is keyed by the account.
        assertEquals(asList(account.replace("-", ""), id, group), asList(text(user, "userName"), text(user, "parentID"), id("groups", account)));
        assertEquals(fields(user, "ID"), linked(GROUP, group, USER));
        apiClient.getOrCreateVSPEnterpriseAndGroup("sub", "/ROOT/sub", dom, "bo", "b-" + account, Optional.of(id));
        // Two accounts get different passwords.
        assertNotEquals(text(user, "password"), text(one("users", "b-" + account), "password"));
        String team = apiClient.createGroupInEnterprise("team", "t-" + account, id).getId();
        // A user is added to a group made afterwards, and the group then lists that user.
        apiClient.addUserToGroup(team, text(user, "ID"));
        assertEquals(fields(user, "ID"), linked(GROUP, team, USER));

        apiClient.deleteEnterpriseInVsp(dom, "sub");
        // The profile quota is taken from the floatingIPQuota system property when the enterprise
        // is created again after deletion.
        System.setProperty("floatingIPQuota", "7");
        try {
            apiClient.getOrCreateVSPEnterprise(dom, "ROOT", "/ROOT");
        } finally {
            // Clearing the property in finally keeps the quota of 7 from reaching later tests.
            System.clearProperty("floatingIPQuota");
        }
        assertEquals("7", text(one("enterpriseprofiles", dom), "floatingIPQuota"));
    }

    /** Jobs 6, 13, 14: an L3 network, found again; DHCP options; a preconfigured template; clean-up. */
    @Test
    public void l3Network() {
        VspNetwork net = net(6).build();
        // The ids come in the order enterprise, domain, zone and subnet, as built by ids.
        List<String> ids = create(net);
        String uuid = net.getUuid();
        String subnet = ids.get(3);
        String template = id("domaintemplates", uuid);
        assertEquals(asList(ids.get(0), ids.get(1), template), fields(one("domains", uuid), "parentID", "ID", "templateID"));
        assertEquals(asList(ids.get(2), subnet, "10.6.1.0"), fields(one("subnets", uuid), "parentID", "ID", "address"));
        // The zone grants access to the account's group.
        assertEquals(asList(id("groups", net.getAccountUuid())), linked(ZONE, ids.get(2), GROUP));
        // Counts entries for each ACL template of the domain template: two ingress templates with
        // one and no entries, then the same for egress.
        assertEquals(asList(1, 0, 1, 0), acls(template));
        assertEquals(asList("6=[\"10.6.1.2\",\"8.8.8.8\"]", "15=[\"x.test\"]"), dhcp(subnet));
        // A second create finds the existing objects and returns the same ids.
        assertEquals(ids, create(net));

        String dns = text(under("dhcpoptions", subnet).get(0), "ID");
        // FETCH_AND_DELETE replaces option 6's values in the same VSD object and removes option
        // 15, which the new set lacks.
        apiClient.createDhcpOptions(FETCH_AND_DELETE, SUBNET, uuid, subnet, net, new DhcpOptions().addOption(new DhcpOption(6, "1.1.1.1, 2.2.2.2")));
        assertEquals(asList("6=[\"1.1.1.1\",\"2.2.2.2\"]", dns), asList(dhcp(subnet).get(0), text(under("dhcpoptions", subnet).get(0), "ID")));
        NetworkDetails details = new NetworkDetails(ids.get(0), DOMAIN, ids.get(1), uuid, SUBNET, subnet);
        // FETCH adds options 12 and 43 and keeps option 6.
        apiClient.createDhcpOptions(FETCH, details, net, new DhcpOptions().addOption(new DhcpOption(12, "host1")).addOption(new DhcpOption(43, "01:0A")));
        assertEquals(asList("6=[\"1.1.1.1\",\"2.2.2.2\"]", "12=[\"host1\"]", "43=null"), dhcp(subnet));
        // Option 43 is stored raw: type 43 as hex 2b, and the value "01:0A" as the bytes 010a with
        // length 02.
        assertEquals(asList("02", "2b", "010a"), fields(under("dhcpoptions", subnet).get(2), "length", "type", "value"));
        apiClient.removeAllDhcpOptionsWithCode(SUBNET, uuid, subnet, ImmutableSet.of(12, 43));
        assertEquals(1, dhcp(subnet).size());
        // Removes what remains, option 6, so the subnet ends with no options.
        apiClient.removeAllDchpOptions(SUBNET, uuid, subnet);
        assertTrue(dhcp(subnet).isEmpty());

        // Names the first network's domain template by its uuid, so the new network is
        // instantiated from that existing template.
        VspNetwork user = net(62).vspDomain(net.getVspDomain()).domainTemplateName(uuid).build();
        String domain = create(user).get(1);
        assertEquals(template, text(byId("domains", domain), "templateID"));
        // No ACL templates are made for a network that uses a preconfigured template.
        assertTrue(held("ingressacltemplates", user.getUuid()).isEmpty());
        // A template name that does not exist makes creation fail.
        assertThrows(NuageVspException.class, () -> create(net(63).vspDomain(net.getVspDomain()).domainTemplateName("none").build()));
        // Removing the second network's domain keeps the shared template, as the check below
        // shows.
        apiClient.cleanUpDomainAndTemplate(ids.get(0), user.getUuid(), uuid);
        assertEquals(asList(null, template), asList(byId("domains", domain), text(byId("domaintemplates", template), "ID")));
        apiClient.cleanUpDomainAndTemplate(ids.get(0), uuid, null);
        // The domain and what lies under it go with the template they were instantiated from.
        assertEquals(asList(null, null, null), asList(byId("domaintemplates", template), byId("domains", ids.get(1)), byId("subnets", subnet)));
    }

    /** Jobs 7, 8, 9, 11: shared networks' resources, a further range and a NIC moved to it, refused as VSD-managed; an isolated L2 network. */
    @Test
    public void sharedAndL2Networks() {
        // A shared network with public access gets two shared resources keyed by its subnet
        // external id.
        VspNetwork open = net(7).networkType(VspNetwork.NetworkType.Shared).publicAccess(true).build();
        String subnet = create(open).get(3);
        List<JsonObject> resources = held("sharednetworkresources", open.getSubnetExternalId());
        assertEquals(asList("FLOATING", "PUBLIC"), resources.stream().map(r -> text(r, "type")).collect(toList()));
        // The subnet is linked to the second resource, the PUBLIC one.
        assertEquals(text(resources.get(1), "ID"), text(byId("subnets", subnet), "associatedSharedNetworkResourceID"));
        // Without public access, only the PUBLIC resource is made.
        VspNetwork closed = net(71).networkType(VspNetwork.NetworkType.Shared).build();
        List<String> range1 = create(closed);
        assertEquals("PUBLIC", text(one("sharednetworkresources", closed.getSubnetExternalId()), "type"));
        // The same network with a second CIDR, which forms a further range of it.
        VspNetwork further = new VspNetwork.Builder().fromObject(closed).cidr("10.71.2.0/24").gateway("10.71.2.1")
                .addressRanges(asList(new VspAddressRange(closed.getGateway(), MASK))).build();
        List<String> range2 = create(further);
        // The further range reuses the enterprise, domain and zone, and only a new subnet is made
        // for it.
        assertEquals(asList(range1.subList(0, 3), range2.get(3)), asList(range2.subList(0, 3), id("subnets", further.getSubnetExternalId())));
        assertEquals("PUBLIC", text(one("sharednetworkresources", further.getSubnetExternalId()), "type"));
        VspVm vm = new VspVm("vm-" + closed.getUuid(), "db", false, null);
        VspNic nic = new VspNic("nic-" + closed.getUuid(), "m7", "10.71.1.10", true, null, null, false);
        apiClient.createVMInVSP(closed, vm, nic, details(range1, closed), null);
        // The same NIC uuid with an address in the second range moves the NIC there.
        VspNic moved = new VspNic(nic.getUuid(), "m7", "10.71.2.10", true, null, null, false);
        apiClient.addVMInterfaceToVM(further, vm, moved, details(range2, closed), apiClient.getVMDetails(vm.getUuid()), null);
        // The NIC's vport now hangs under the second range's subnet and its interface carries the
        // new IP.
        assertEquals(asList(range2.get(3), "10.71.2.10"), asList(text(one("vports", nic.getUuid()), "parentID"), text(one("vminterfaces", nic.getUuid()), "IPAddress")));
        // A network that claims the shared subnet as its VSD-managed subnet is refused by
        // findL3Network.
        VspNetwork managed = net(72).networkRelatedVsdIds(new NetworkRelatedVsdIds.Builder().vsdSubnetId(subnet).build()).build();
        assertThrows(NuageVspException.class, () -> apiClient.findL3Network(managed));

        VspNetwork l2 = net(8).networkType(VspNetwork.NetworkType.L2).build();
        String domain = apiClient.createIsolatedL2NetworkWithDefaultACLs(l2).getVsdDomainId().get();
        JsonObject template = one("l2domaintemplates", l2.getUuid());
        assertEquals(asList("10.8.1.0", MASK, "10.8.1.1"), fields(template, "address", "netmask", "gateway"));
        assertEquals(asList(domain, text(template, "ID")), fields(one("l2domains", l2.getUuid()), "ID", "templateID"));
        assertEquals(asList(id("groups", l2.getAccountUuid())), linked(L2DOMAIN, domain, GROUP));
        assertEquals(asList(1, 0, 1, 0), acls(text(template, "ID")));
        // Creating the same L2 network again returns the existing domain.
        assertEquals(domain, apiClient.createIsolatedL2NetworkWithDefaultACLs(l2).getVsdDomainId().get());
    }

    /** Jobs 9, 10, 13: a VSD-managed subnet, its zone permission and DHCP options; cached or looked-up ids. */
    @Test
    public void vsdManagedSubnetAndIds() {
        VspNetwork net = net(9).build();
        List<String> own = create(net);
        String ent = own.get(0);
        // Points a second network at the first network's subnet, making it VSD-managed.
        VspNetwork managed = net(91).vspDomain(net.getVspDomain()).networkRelatedVsdIds(new NetworkRelatedVsdIds.Builder().vsdSubnetId(own.get(3)).build()).build();
        VspNetwork found = apiClient.findL3Network(managed);
        NetworkRelatedVsdIds ids = found.getNetworkRelatedVsdIds();
        // findL3Network fills in the CIDR, the gateway, the original network uuid as name, the
        // managed flag and all four VSD ids.
        assertEquals(asList("10.9.1.0/24", "10.9.1.1", net.getUuid(), true, own), asList(found.getCidr(), found.getGateway(), found.getName(), ids.isVsdManaged(), ids(ids)));

        assertEquals(asList(own.get(1), own.get(3)), pair(apiClient.getDomainAndSubnetId(ent, found, true)));
        NetworkRelatedVsdIds stale = new NetworkRelatedVsdIds.Builder().vsdDomainId("x").vsdZoneId("x").vsdSubnetId("x").build();
        // Stale cached ids of "x" are not trusted; the lookup still returns the real domain and
        // subnet.
        assertEquals(asList(own.get(1), own.get(3)), pair(apiClient.getDomainAndSubnetId(ent, new VspNetwork.Builder().fromObject(net).networkRelatedVsdIds(stale).build(), true)));
        // The managed network has no domain of its own: the lookup gives empty when the last flag
        // is false and throws when it is true.
        assertFalse(apiClient.getDomainId(ent, managed, false).isPresent());
        assertThrows(NuageVspException.class, () -> apiClient.getDomainId(ent, managed, true));

        apiClient.addPermissionL3Network(managed);
        // The managed network's account group gains access to the first network's zone.
        assertTrue(linked(ZONE, own.get(2), GROUP).contains(id("groups", managed.getAccountUuid())));

        // Reconciling a VSD-managed subnet's options leaves its vports' options alone.
        VspNic nic = new VspNic("nic-" + net.getUuid(), "m9", "10.9.1.10", true, null, null, false);
        apiClient.createVportInVsp(nic, net, apiClient.buildVmInterfacesList(new VspVm("vm-" + net.getUuid(), "v", false, null), nic), details(own, net),
                new DhcpOptions().addOption(new DhcpOption(12, "h9")));
        // The subnet ends with option 6 only, having lost option 15, while the vport keeps option
        // 12.
        apiClient.createDhcpOptions(FETCH_AND_DELETE, SUBNET, net.getUuid(), own.get(3), found, new DhcpOptions().addOption(new DhcpOption(6, "1.1.1.1")));
        assertEquals(asList(asList("12=[\"h9\"]"), asList("6=[\"1.1.1.1\"]")), asList(dhcp(id("vports", nic.getUuid())), dhcp(own.get(3))));
    }

    /** Jobs 11, 12, issue 5.1: a VM and its NICs; floating IPs on a vport found by NIC or a virtual IP. */
    @Test
    public void vmNicsAndStaticNat() {
        VspNetwork net = net(11).build();
        List<String> ids = create(net);
        String s = net.getUuid();
        NetworkDetails details = details(ids, net);
        VspVm vm = new VspVm("vm-" + s, "web", false, null);
        VspNic nic = new VspNic("nicA-" + s, "m1", "10.11.1.10", true, null, null, false);
        // The id of the first VM interface that createVMInVSP returns.
        String iface = apiClient.createVMInVSP(net, vm, nic, details, null).get(0).getId();
        String vport = id("vports", nic.getUuid());
        JsonObject first = one("vminterfaces", nic.getUuid());
        // The interface lies under the VM, points at the NIC's vport and carries the NIC's IP.
        assertEquals(asList(iface, id("vms", vm.getUuid()), vport, "10.11.1.10"), fields(first, "ID", "parentID", "VPortID", "IPAddress"));
        VspNic added = new VspNic("nicB-" + s, "m2", "10.11.1.11", true, "sec-" + s, "10.11.1.50", false);
        apiClient.addVMInterfaceToVM(net, vm, added, details, apiClient.getVMDetails(vm.getUuid()), null);
        String vport2 = id("vports", added.getUuid());
        assertEquals(vport2, text(one("vminterfaces", added.getUuid()), "VPortID"));
        VspNic moved = new VspNic(nic.getUuid(), "m1", "10.11.1.20", true, null, null, false);
        // Adding an existing NIC uuid returns null and updates its IP in place, keeping the
        // interface ID.
        assertNull(apiClient.addVMInterfaceToVM(net, vm, moved, details, apiClient.getVMDetails(vm.getUuid()), null));
        assertEquals(asList(iface, "10.11.1.20"), fields(one("vminterfaces", nic.getUuid()), "ID", "IPAddress"));

        // With an empty vport id the vport is found through the NIC; the floating IP sits under
        // the domain and the vport links to it.
        String fip = apiClient.applyStaticNatInVsp(details, "", nat("ipA", nic, s));
        assertEquals(asList(fip, ids.get(1), fip), asList(id("floatingips", s + ":ipA"), text(byId("floatingips", fip), "parentID"),
                text(byId("vports", vport), "associatedFloatingIPID")));
        // Releasing deletes the floating IP and clears the vport's link to it.
        apiClient.releaseFIPFromVsp(details, vport, "ipA", null);
        assertEquals(asList(null, null), asList(byId("floatingips", fip), text(byId("vports", vport), "associatedFloatingIPID")));
        // Because the NIC has a virtual IP, the floating IP is attached to that virtual IP object
        // on the second vport.
        String fip2 = apiClient.applyStaticNatInVsp(details, vport2, nat("ipC", added, s));
        assertEquals(asList(vport2, "10.11.1.50", fip2), fields(one("virtualips", "sec-" + s), "parentID", "virtualIP", "associatedFloatingIPID"));
        // Passing the virtual IP uuid removes the virtual IP along with the floating IP.
        apiClient.releaseFIPFromVsp(details, vport2, "ipC", "sec-" + s);
        assertEquals(0, held("virtualips", "sec-" + s).size() + held("floatingips", s + ":ipC").size());
        // A floating IP that no vport holds is looked for past a virtual IP without one, then deleted.
        api.createResource(NuageVspEntity.VPORT, vport2, api.createNuageVspObject(NuageVspEntity.VIRTUAL_IP).set(NuageVspAttribute.VIRTUAL_IP_ADDRESS, "10.11.1.60"));
        String fip3 = apiClient.applyStaticNatInVsp(details, vport, nat("ipD", nic, s));
        // Clears the vport's link, so the release below has no vport to start from.
        apiClient.updateVPortWithFloatingIPId(vport, null);
        apiClient.releaseFIPFromVsp(details, null, "ipD", null);
        assertNull(byId("floatingips", fip3));

        String floating = id("sharednetworkresources", s);
        // The floating resource already exists, so the left value is false and its id is returned.
        assertEquals(asList(false, floating), pair(apiClient.findOrCreateSharedResource(true, FLOATING, s, GW, MASK, false, "n")));
        assertEquals(floating, apiClient.findSharedResourceWithFallback(true, FLOATING, s, GW, MASK).get().getId());
        apiClient.deleteSharedResourceInVSP(FLOATING, s, GW, MASK);
        // After deletion the resource is made anew, and the left value is then true.
        assertTrue(apiClient.findOrCreateSharedResource(true, FLOATING, s, GW, MASK, false, "n").getLeft());

        // Deletes the second NIC's interface by VM uuid, MAC and interface ID.
        apiClient.deleteVmInterface(vm.getUuid(), "m2", text(one("vminterfaces", added.getUuid()), "ID"));
        assertTrue(held("vminterfaces", added.getUuid()).isEmpty());
        // The VM's VSD ID is read from the first interface's parent.
        apiClient.deleteVM(vm.getUuid(), text(first, "parentID"));
        assertNull(apiClient.getVMDetails(vm.getUuid()));
    }

    private static VspNetwork.Builder net(final int n) {
        return network(n, "10." + n + ".1.0/24", "10." + n + ".1.1");
    }

    private List<String> create(final VspNetwork net) {
        // Always passes DNS, so every created network gets the options 6 and 15.
        return ids(apiClient.createNetworkConfigurationWithDefaultACLs(net, DNS));
    }

    /**
     * Builds the details from the ids in the create order: enterprise, domain, unused zone,
     * subnet.
     */
    private static NetworkDetails details(final List<String> ids, final VspNetwork net) {
        return new NetworkDetails(ids.get(0), DOMAIN, ids.get(1), net.getUuid(), SUBNET, ids.get(3));
    }

    private static VspStaticNat nat(final String ipUuid, final VspNic nic, final String vlan) {
        return new VspStaticNat(ipUuid, "192.0.12.10", false, nic, nic.getIp(), vlan, GW, MASK, false);
    }

    private List<String> linked(final NuageVspEntity type, final String id, final NuageVspEntity childType) {
        // Lists the VSD ids of the child objects of the given type under the given parent.
        return apiClient.getResources(new NuageVspObject(type, id), childType).stream().map(NuageVspObject::getId).collect(toList());
    }

    private static List<String> ids(final NetworkRelatedVsdIds ids) {
        // Fixed order enterprise, domain, zone and subnet; get fails if any id is absent.
        return asList(ids.getVsdEnterpriseId().get(), ids.getVsdDomainId().get(), ids.getVsdZoneId().get(), ids.getVsdSubnetId().get());
    }

    private static List<Object> pair(final Pair<?, ?> pair) {
        return asList(pair.getLeft(), pair.getRight());
    }

    private static List<Integer> acls(final String template) {
        // Gives the entry count of each ingress template under the parent, then of each egress
        // template.
        return asList("ingress", "egress").stream().flatMap(d -> under(d + "acltemplates", template).stream()
                .map(t -> under(d + "aclentrytemplates", text(t, "ID")).size())).collect(toList());
    }

    private static List<String> dhcp(final String subnet) {
        // Renders each option under the parent as actualType=actualValues, for example
        // 15=["x.test"].
        return under("dhcpoptions", subnet).stream().map(o -> text(o, "actualType") + "=" + text(o, "actualValues")).collect(toList());
    }

    private static List<JsonObject> under(final String type, final String parentId) {
        // Comparing from parentId avoids a failure on objects that have no parentID.
        return vsd.objects(type).stream().filter(o -> parentId.equals(text(o, "parentID"))).collect(toList());
    }

    private static JsonObject byId(final String type, final String id) {
        // Returns null when no object has the ID, so tests can assert deletion.
        return vsd.objects(type).stream().filter(o -> id.equals(text(o, "ID"))).findFirst().orElse(null);
    }

    private static JsonObject one(final String type, final String prefix) {
        // Fails unless exactly one object of the type matches the external id prefix.
        List<JsonObject> found = held(type, prefix);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String id(final String type, final String prefix) {
        return text(one(type, prefix), "ID");
    }

    private static List<String> fields(final JsonObject o, final String... names) {
        return asList(names).stream().map(name -> text(o, name)).collect(toList());
    }

    private static String text(final JsonObject o, final String field) {
        JsonElement v = o.get(field);
        // Gives null for a missing or JSON-null field, plain text for primitives and JSON text
        // otherwise, so an array reads as ["C","D",...].
        return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }
}
