/*
 * Starts one StandInVsd server per test class and stops it after the class, and sets the JVM trust
 * store so HTTPS calls to it are accepted. Before each test it builds a REST client, ACL client,
 * API client and 5.0 element client, in that order, since each wraps the previous ones. Helpers
 * build a fresh L3 network description and filter the server's raw JSON objects by type and
 * external id prefix.
 */
package net.evdebex.vsp.acs.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.evdebex.vsp.acs.client.api.NuageVspStatistics;
import net.evdebex.vsp.acs.client.api.impl.NuageVspApiClientImpl;
import net.evdebex.vsp.acs.client.api.impl.NuageVspRestApi;
import net.evdebex.vsp.acs.client.api.impl.v5_0.NuageVsp5_0AclClientImpl;
import net.evdebex.vsp.acs.client.api.impl.v5_0.NuageVsp5_0ElementClientImpl;
import net.evdebex.vsp.acs.client.api.model.VspDomain;
import net.evdebex.vsp.acs.client.api.model.VspHost;
import net.evdebex.vsp.acs.client.api.model.VspNetwork;
import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;
import net.evdebex.vsp.acs.stub.StandInVsd;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the stand-in VSD for a test class and builds the clients as the library's caller does.
 */
public abstract class StandInVsdTestBase {
    protected static final String CMS_ID = "cms1";
    protected static StandInVsd vsd;

    /**
     * Per-instance counter; JUnit makes a new instance for each test, so it starts at zero each
     * time.
     */
    protected final AtomicInteger calls = new AtomicInteger();
    /**
     * The statistics callback adds one for each request the REST client reports.
     */
    protected final NuageVspStatistics statistics = (entity, type) -> calls.incrementAndGet();
    protected NuageVspRestApi api;
    protected NuageVsp5_0AclClientImpl aclClient;
    protected NuageVspApiClientImpl apiClient;
    protected NuageVsp5_0ElementClientImpl elementClient;

    @BeforeClass
    public static void startVsd() throws Exception {
        // User csproot, password secret, enterprise csp: the same credentials restApi uses in
        // buildClients.
        vsd = StandInVsd.start(0, "csproot", "secret", "csp");
        // These JVM-wide properties must be set before any client opens a connection to the
        // server.
        System.setProperty("javax.net.ssl.trustStore", StandInVsd.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopVsd() {
        vsd.stop();
    }

    @Before
    public void buildClients() {
        api = restApi("csproot", "secret");
        aclClient = new NuageVsp5_0AclClientImpl(api);
        apiClient = new NuageVspApiClientImpl(api, aclClient);
        elementClient = new NuageVsp5_0ElementClientImpl(apiClient, aclClient);
    }

    protected NuageVspRestApi restApi(final String user, final String password) {
        String root = vsd.getRootUrl();
        // Each call makes a new client, so a test can log in with other credentials without
        // touching api.
        return new NuageVspRestApi(new VspHost(root, root + "/nuage/api/v5_0", NuageVspApiVersion.V5_0, "csp", user, password, CMS_ID, 1, 10), statistics);
    }

    /**
     * A builder for an isolated L3 network with fresh uuids, in a fresh cloud domain and account.
     */
    protected static VspNetwork.Builder network(final long id, final String cidr, final String gateway) {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        return new VspNetwork.Builder().id(id).uuid("net-" + suffix).name("net" + id).networkType(VspNetwork.NetworkType.L3).cidr(cidr).gateway(gateway)
                .accountUuid("acct-" + suffix).accountName("account" + id).vspDomain(new VspDomain("dom-" + suffix, "ROOT", "/ROOT"))
                .virtualRouterIp(gateway.substring(0, gateway.lastIndexOf('.')) + ".2").firewallServiceSupported(true);
    }

    /**
     * The stand-in's objects of one type whose external id starts with the given text.
     */
    protected static List<JsonObject> held(final String type, final String externalIdPrefix) {
        // Objects with no externalID are skipped; the prefix match lets a caller leave out the
        // "@cms1" suffix.
        return vsd.objects(type).stream().filter(o -> o.has("externalID") && o.get("externalID").getAsString().startsWith(externalIdPrefix))
                .collect(Collectors.toList());
    }
}
