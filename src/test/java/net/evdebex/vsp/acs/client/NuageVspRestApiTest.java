/*
 * Tests the REST layer and the API client against the StandInVsd server: login and login again
 * after a 401, the version list, lookups by filter and external id, error codes, and how JSON maps
 * to NuageVspObject. Objects carry random UUID external ids so tests sharing the class's server do
 * not match each other. The base class's statistics callback counts each request into calls, which
 * the relogin test uses to check how many requests a single read takes. Some tests change server
 * state, such as group membership, and put it back so later tests can still log in.
 */
package net.evdebex.vsp.acs.client;

import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.API_STATUS;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.API_VERSION;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.EXTERNAL_ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.GROUP_ROLE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.NAME;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.VM_INTERFACES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.VM_INTERFACE_MAC;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.DOMAIN_TEMPLATE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.ENTERPRISE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.GROUP;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.USER;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VERSION;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VM;
import static net.evdebex.vsp.acs.client.common.model.NuageVspEntity.VM_INTERFACE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspFilter.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.RequestType;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.NuageVspVersions;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspAuthenticationException;

import org.junit.Test;

/**
 * Log in, versions, queries, errors and JSON mapping of the REST layer, against the stand-in VSD.
 */
public class NuageVspRestApiTest extends StandInVsdTestBase {

    /**
     * Name is "ent-" plus the uuid and external id is the uuid, so a test can find the enterprise
     * either way.
     */
    private NuageVspObject enterprise(final String uuid) throws NuageVspApiException {
        return api.createResource(api.createNuageVspObject(ENTERPRISE).set(NAME, "ent-" + uuid).setExternalId(uuid));
    }

    /** Job 1: the CMS user logs in, a wrong password is refused, and a 401 later logs in again and retries the call. */
    @Test
    public void testLoginAndReloginAfter401() throws Exception {
        apiClient.login();
        try {
            // A new REST client with a bad password must throw NuageVspAuthenticationException
            // when it logs in.
            restApi("csproot", "wrong").login();
            fail("a wrong password must be refused");
        } catch (final NuageVspAuthenticationException expected) {
            // refused
        }
        // The csp enterprise is the one the server starts with, and the CMS user belongs to it.
        final String cspId = api.getResources(ENTERPRISE, where(NAME).eq("csp")).get(0).getId();
        // The server stops accepting the current API key, so the next request gets a 401.
        vsd.expireApiKey();
        // Only the requests for the single read below are counted.
        calls.set(0);
        assertEquals("csp", api.getResource(ENTERPRISE, cspId).getName());
        assertEquals("401, login (me, CMS group, its users), retry", 5, calls.get());
    }

    /** Job 1: a login whose user is not in its enterprise's CMS group is refused. */
    @Test
    public void testLoginRefusedOutsideCmsGroup() throws Exception {
        final String cspId = api.getResources(ENTERPRISE, where(NAME).eq("csp")).get(0).getId();
        final String groupId = api.getResources(ENTERPRISE, cspId, GROUP, where(GROUP_ROLE).eq("CMS")).get(0).getId();
        // The CMS group's members are saved first so the finally block can put them back.
        final List<NuageVspObject> members = api.getResources(GROUP, groupId, USER);
        assertEquals(1, members.size());
        // With the group emptied, the CMS user is no longer a member.
        api.setRelatedEntities(GROUP, groupId, USER, Collections.emptySet());
        try {
            restApi("csproot", "secret").login();
            fail("a user outside the CMS group must be refused");
        } catch (final NuageVspApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CMS group"));
        } finally {
            // Restores the one member; without this every later login against the shared server
            // would fail.
            api.setRelatedEntities(GROUP, groupId, USER, Collections.singleton(members.get(0).getId()));
        }
    }

    /** Job 2: the API versions are read from the root path. */
    @Test
    public void testVersions() throws Exception {
        final List<NuageVspObject> versions = apiClient.getResources(VERSION, NuageVspVersions.class).getVersions();
        // The server lists two versions; the first is v5_0 with status CURRENT.
        assertEquals(2, versions.size());
        assertEquals("v5_0", versions.get(0).get(API_VERSION));
        assertEquals("CURRENT", versions.get(0).get(API_STATUS));
    }

    /** Job 15: finds by filter and external id, reads, checks existence and deletes quietly. */
    @Test
    public void testQueries() throws Exception {
        final String uuid = UUID.randomUUID().toString();
        final NuageVspObject enterprise = enterprise(uuid);
        final NuageVspObject template = api.createResource(ENTERPRISE, enterprise.getId(),
                api.createNuageVspObject(DOMAIN_TEMPLATE).set(NAME, "tpl-" + uuid).setExternalId("tpl-" + uuid));
        // A second enterprise, so the filter below must tell the two apart.
        enterprise(UUID.randomUUID().toString());

        final List<NuageVspObject> byFilter = apiClient.findEntityUsingFilter(ENTERPRISE, null, null, where(NAME).eq("ent-" + uuid).and(EXTERNAL_ID).eq(uuid));
        assertEquals(1, byFilter.size());
        assertEquals(enterprise.getId(), apiClient.getEntityId(byFilter, ENTERPRISE));
        // Overload that filters one child type of a parent by a single attribute value.
        assertEquals(template.getId(), apiClient.getEntityId(apiClient.findEntityUsingFilter(ENTERPRISE, enterprise.getId(), DOMAIN_TEMPLATE, NAME, "tpl-" + uuid), DOMAIN_TEMPLATE));
        // An empty list yields an empty string, not null.
        assertEquals("", apiClient.getEntityId(Collections.emptyList(), DOMAIN_TEMPLATE));
        assertEquals(template.getId(), apiClient.findEntityIdByExternalUuid(ENTERPRISE, enterprise.getId(), DOMAIN_TEMPLATE, "tpl-" + uuid));
        // The enterprise's own uuid is not a domain template's external id under it, so the lookup
        // gives null.
        assertNull(apiClient.findEntityIdByExternalUuid(ENTERPRISE, enterprise.getId(), DOMAIN_TEMPLATE, uuid));
        assertEquals("ent-" + uuid, apiClient.<String>findFieldValueByExternalUuid(ENTERPRISE, null, null, uuid, NAME));
        assertEquals(enterprise.getId(), apiClient.getEntityId(apiClient.findEntityByExternalUuid(ENTERPRISE, null, null, uuid), ENTERPRISE));
        assertTrue(apiClient.entityExists(ENTERPRISE, uuid));
        // entityExists looks only at the given type, so the template's external id finds no
        // enterprise.
        assertFalse(apiClient.entityExists(ENTERPRISE, "tpl-" + uuid));
        assertTrue(apiClient.getResources(ENTERPRISE).stream().anyMatch(e -> enterprise.getId().equals(e.getId())));
        assertEquals(template.getId(), apiClient.getEntityId(apiClient.getResources(enterprise, DOMAIN_TEMPLATE), DOMAIN_TEMPLATE));
        assertEquals("tpl-" + uuid, apiClient.getResource(DOMAIN_TEMPLATE, template.getId()).getName());
        // A field the mapping does not know is skipped while ID and name are still read.
        final NuageVspObject parsed = apiClient.parseJsonString(ENTERPRISE, "[{\"ID\":\"x\",\"name\":\"n\",\"unknown\":1}]").get(0);
        assertEquals("x", parsed.getId());
        assertEquals("n", parsed.getName());

        assertTrue(apiClient.isExistingResource(DOMAIN_TEMPLATE, template.getId()));
        apiClient.deleteQuietly(DOMAIN_TEMPLATE, template.getId());
        assertFalse(apiClient.isExistingResource(DOMAIN_TEMPLATE, template.getId()));
        // Checked on the server's raw objects as well as through the client.
        assertTrue(held("domaintemplates", "tpl-" + uuid).isEmpty());
    }

    /** Errors: an unknown id is a 404 RESOURCE_NOT_FOUND, deleting a missing object is quiet, a 409 keeps its code. */
    @Test
    public void testErrors() throws Exception {
        final String missing = UUID.randomUUID().toString();
        try {
            apiClient.getResource(ENTERPRISE, missing);
            fail("an unknown id must fail");
        } catch (final NuageVspApiException e) {
            assertEquals(404, e.getHttpErrorCode());
            assertEquals(NuageVspConstants.ErrorCode.RESOURCE_NOT_FOUND, e.getNuageErrorCode());
        }
        // Deleting an id the server never had must not throw.
        api.deleteResource(ENTERPRISE, missing);
        final NuageVspObject acl = api.createResource(enterprise(UUID.randomUUID().toString()), api.createNuageVspObject(INGRESS_ACLTEMPLATES).set(NAME, "in"));
        // The first entry takes priority 7 in this template.
        api.createResource(acl, api.createNuageVspObject(INGRESS_ACLTEMPLATES_ENTRIES).set(ACLTEMPLATES_ENTRY_PRIORITY, 7));
        try {
            // A second entry with the same priority in the same template gets a 409.
            api.createResource(acl, api.createNuageVspObject(INGRESS_ACLTEMPLATES_ENTRIES).set(ACLTEMPLATES_ENTRY_PRIORITY, 7));
            fail("a priority the template holds must be refused");
        } catch (final NuageVspApiException e) {
            assertEquals(409, e.getHttpErrorCode());
            assertEquals(NuageVspConstants.ErrorCode.DUPLICATE_ACL_PRIORITY, e.getNuageErrorCode());
        }
    }

    /** JSON mapping: external ids carry the CMS id suffix on the wire; VM interfaces and ACL priorities are typed on read. */
    @Test
    public void testJsonMapping() throws Exception {
        final String uuid = UUID.randomUUID().toString();
        final NuageVspObject enterprise = enterprise(uuid);
        // On the server the external id is stored with "@" and the CMS id appended.
        assertEquals(1, held("enterprises", uuid + "@" + CMS_ID).size());
        final NuageVspObject read = api.getResource(ENTERPRISE, enterprise.getId());
        // Read back, the suffix is removed from the external id and the CMS id is available as its
        // own attribute.
        assertEquals(uuid, read.getExternalId());
        assertEquals(CMS_ID, read.get(NuageVspAttribute.CMS_ID));
        // Greek, accented and CJK characters must survive the write and the read unchanged.
        final String name = "\u03a9m\u00e9ga \u7f51\u7edc";
        assertEquals(name, api.getResource(ENTERPRISE, api.createResource(api.createNuageVspObject(ENTERPRISE).set(NAME, name)).getId()).getName());

        final NuageVspObject nic = api.createNuageVspObject(VM_INTERFACE).set(VM_INTERFACE_MAC, "02:00:00:00:00:01").setExternalId("nic-" + uuid);
        // The interface is sent nested inside the VM, not created on its own.
        final NuageVspObject vm = api.createResource(api.createNuageVspObject(VM).set(VM_INTERFACES, Collections.singletonList(nic)).setExternalId(uuid));
        final NuageVspObject readNic = api.getResource(VM, vm.getId()).<List<NuageVspObject>>get(VM_INTERFACES).get(0);
        // A nested interface comes back as a NuageVspObject typed VM_INTERFACE, with its external
        // id without the suffix.
        assertEquals(VM_INTERFACE, readNic.getEntityType());
        assertEquals("nic-" + uuid, readNic.getExternalId());

        final NuageVspObject acl = api.createResource(ENTERPRISE, enterprise.getId(), api.createNuageVspObject(INGRESS_ACLTEMPLATES).set(NAME, "in"));
        api.createResource(acl, api.createNuageVspObject(INGRESS_ACLTEMPLATES_ENTRIES).set(ACLTEMPLATES_ENTRY_PRIORITY, 100));
        // The priority comes back as an Integer, not as a JSON number or a string.
        assertEquals(Integer.valueOf(100), api.getResources(acl, INGRESS_ACLTEMPLATES_ENTRIES).get(0).get(ACLTEMPLATES_ENTRY_PRIORITY));
    }

    /** Issue 5.2: executeNuageApi roots the request at the given relative path and returns the URL with the answer. */
    @Test
    public void testExecuteNuageApiUsesRelativePath() throws Exception {
        final String id = enterprise(UUID.randomUUID().toString()).getId();
        // The base path for v5_0 on this server; the request path is built under it.
        final String path = vsd.getRootUrl() + "/nuage/api/v5_0";
        final Pair<String, String> result = api.executeNuageApi(ENTERPRISE, id, null, null, RequestType.GET, null, null, null, path);
        // Left of the pair is the full URL called, right is the response body.
        assertEquals(path + "/enterprises/" + id, result.getLeft());
        assertEquals(id, api.getOnlyJsonEntity(ENTERPRISE, result.getRight()).getId());
        try {
            // The same request under a version path the server lacks fails with a 404.
            api.executeNuageApi(ENTERPRISE, id, null, null, RequestType.GET, null, null, null, vsd.getRootUrl() + "/nuage/api/v9_9");
            fail("a request under an unknown path must fail");
        } catch (final NuageVspApiException e) {
            assertEquals(404, e.getHttpErrorCode());
        }
    }
}
