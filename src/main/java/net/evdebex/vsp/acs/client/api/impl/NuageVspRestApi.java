/*
 * A REST client that turns create, read, update, delete and link calls on VSP entities into HTTP
 * requests against the host described by vspHost, and turns the JSON answers back into
 * NuageVspObject lists. Each public operation goes through executeRestApiWithRetry, which calls
 * executeNuageApi, which builds the URL and headers, sends the request on a pooled HttpClient and
 * hands the answer to parseHttpResponse; callers then parse the body with parseJsonString. The
 * client and the API key are shared state that is filled in lazily: the first request for any
 * entity other than ME or VERSION calls login, which fetches ME with the CMS password, stores its
 * API key and checks that the CMS user belongs to the CMS group. Failed calls are retried with a
 * delay that doubles each time, and an authentication failure triggers a fresh login before the
 * retry.
 */
package net.evdebex.vsp.acs.client.api.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.evdebex.vsp.acs.client.api.NuageVspStatistics;
import net.evdebex.vsp.acs.client.api.model.NuageVspPaging;
import net.evdebex.vsp.acs.client.api.model.NuageVspUser;
import net.evdebex.vsp.acs.client.api.model.Protocol;
import net.evdebex.vsp.acs.client.api.model.VspHost;
import net.evdebex.vsp.acs.client.common.FilterProcessor;
import net.evdebex.vsp.acs.client.common.NuageVspConstants;
import net.evdebex.vsp.acs.client.common.RequestType;
import net.evdebex.vsp.acs.client.common.model.Acl;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspError;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;
import net.evdebex.vsp.acs.client.common.model.Pair;
import net.evdebex.vsp.acs.client.common.model.gson.CodedEnumTypeAdapter;
import net.evdebex.vsp.acs.client.common.model.gson.IntCodedEnumTypeAdapter;
import net.evdebex.vsp.acs.client.common.model.gson.NuageVspObjectTypeAdapter;
import net.evdebex.vsp.acs.client.common.model.gson.ProtocolTypeAdapter;
import net.evdebex.vsp.acs.client.common.ssl.TLSSocketFactory;
import net.evdebex.vsp.acs.client.common.utils.Logger;
import net.evdebex.vsp.acs.client.exception.NuageJsonParsingException;
import net.evdebex.vsp.acs.client.exception.NuageVspApiException;
import net.evdebex.vsp.acs.client.exception.NuageVspAuthenticationException;
import net.evdebex.vsp.acs.client.exception.NuageVspConnectivityException;
import net.evdebex.vsp.acs.client.exception.NuageVspException;
import net.evdebex.vsp.acs.client.exception.UnsupportedNuageEntityException;
import net.evdebex.vsp.acs.client.functional.NuageConsumer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.map.ObjectMapper;

public class NuageVspRestApi {
    private static final Logger s_logger = new Logger(NuageVspRestApi.class);
    /**
     * Multiplier applied to the retry sleep after each failed attempt, so with a retry interval of
     * 500 ms the waits are 500, 1000, 2000 ms and so on.
     */
    private static final long DELAY_FACTOR = 2;

    /**
     * Empty until login succeeds; while it is empty, every request except ME and VERSION runs
     * login first, and setHttpHeaders puts this key, not the password, into Basic auth. Volatile
     * so that a key set by one thread's login is seen by requests on other threads.
     */
    private volatile Optional<String> apiKey = Optional.empty();
    /**
     * Receives one report per executeNuageApi call, so each retry and each login request is
     * counted separately.
     */
    private NuageVspStatistics statistics;
    /**
     * Supplies the retry count and interval, base paths, API version, CMS id and CMS credentials
     * that every request is built from.
     */
    final VspHost vspHost;

    /**
     * Created once by the first createHttpClient call and kept when the client is rebuilt, so
     * rebuilding the client reuses the same connection pool.
     */
    private PoolingClientConnectionManager httpClientManager = null;

    /**
     * Null until the first request or after an SSLPeerUnverifiedException; executeNuageApi
     * rebuilds it on demand.
     */
    private HttpClient client;
    private ObjectMapper mapper = new ObjectMapper();

    public NuageVspRestApi(VspHost vspHost, NuageVspStatistics nuageVspStatistics) {
        this.vspHost = vspHost;
        this.statistics = nuageVspStatistics;
    }

    /**
     * POSTs a top-level entity with warnings checked and returns the first object in the answer,
     * or null when the body is blank.
     */
    protected NuageVspObject createResource(NuageVspObject entity, NuageVspUser proxyUser) throws NuageVspApiException {
        String json = executeRestApiWithRetry(RequestType.CREATE, entity.getEntityType(), null, null, entity, true, null, null, proxyUser);
        return getFirstJsonEntity(entity.getEntityType(), json).orElse(null);
    }

    /**
     * POSTs childEntity under the given parent, retrying on any of the listed VSP error codes in
     * addition to the usual retry cases.
     */
    protected NuageVspObject createResource(NuageVspEntity parentEntityType, String parentEntityId, NuageVspObject childEntity, Boolean checkWarning, NuageVspUser proxyUser, NuageVspConstants.ErrorCode... retryNuageErrorCodes) throws NuageVspApiException {
        EnumSet<NuageVspConstants.ErrorCode> retryNuageErrorCodesSet = null;
        // EnumSet.copyOf throws on an empty collection, so no codes means a null set, which
        // handleException reads as "no extra retryable codes".
        if (retryNuageErrorCodes.length != 0) {
            retryNuageErrorCodesSet = EnumSet.copyOf(Arrays.asList(retryNuageErrorCodes));
        }
        String json = executeRestApiWithRetry(RequestType.CREATE, parentEntityType, parentEntityId, childEntity.getEntityType(), childEntity, checkWarning, retryNuageErrorCodesSet, null, proxyUser);
        return getFirstJsonEntity(childEntity.getEntityType(), json).orElse(null);
    }

    /**
     * Creates with no proxy user, so no X-Nuage-ProxyUser header is sent.
     */
    public NuageVspObject createResource(NuageVspObject entity) throws NuageVspApiException {
        return createResource(entity, null);
    }

    /**
     * The proxy user is used only if both values are given; with either one null the request goes
     * out as the CMS user alone.
     */
    public NuageVspObject createResource(NuageVspObject entity, String proxyUserUuid, String proxyUserDomainName) throws NuageVspApiException {
        NuageVspUser proxyUser = buildProxyUser(proxyUserUuid, proxyUserDomainName);
        return createResource(entity, proxyUser);
    }

    /**
     * Passes null for checkWarning, so getRestPath falls back to the request type's idempotence to
     * decide on responseChoice.
     */
    public NuageVspObject createResource(NuageVspEntity parentEntityType, String parentEntityId, NuageVspObject childEntity) throws NuageVspApiException {
        return createResource(parentEntityType, parentEntityId, childEntity, null, null);
    }

    public NuageVspObject createResource(NuageVspEntity parentEntityType, String parentEntityId, NuageVspObject childEntity, String proxyUserUuid, String proxyUserDomainName) throws NuageVspApiException {
        NuageVspUser proxyUser = buildProxyUser(proxyUserUuid, proxyUserDomainName);
        return createResource(parentEntityType, parentEntityId, childEntity, null, proxyUser);
    }

    /**
     * Returns null unless both values are present, which setHttpHeaders treats as "send no proxy
     * header".
     */
    private NuageVspUser buildProxyUser(String proxyUserUuid, String proxyUserDomainName) {
        NuageVspUser proxyUser = null;

        if (proxyUserUuid != null && proxyUserDomainName != null) {
            // The constructor takes the domain first and the UUID second; setHttpHeaders later
            // reads the UUID back through getUserName.
            proxyUser = new NuageVspUser(proxyUserDomainName, proxyUserUuid);
        }

        return proxyUser;
    }

    /**
     * Uses the parent's type and id to build {base}/{parentType}/{parentId}/{childType}.
     */
    public NuageVspObject createResource(NuageVspObject parent, NuageVspObject child, NuageVspConstants.ErrorCode... retryNuageErrorCodes) throws NuageVspApiException {
        return createResource(parent.getEntityType(), parent.getId(), child, null, null, retryNuageErrorCodes);
    }

    /**
     * PUTs the whole object to {base}/{type}/{id}; checkWarning false appends responseChoice=1 to
     * the URL. Returns the raw response body.
     */
    public String updateResource(NuageVspObject nuageVspObject) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.MODIFY, nuageVspObject.getEntityType(), nuageVspObject.getId(), null, nuageVspObject, false, null, null, null);
    }

    /**
     * PUTs childEntity, here a set of ids from saveLinkedEntities, to
     * {base}/{parentType}/{parentId}/{childType}, replacing the relation as a whole.
     */
    protected String updateResource(NuageVspEntity parentEntityType, String parentEntityId, NuageVspEntity childEntityType, Object childEntity) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.MODIFYRELATED, parentEntityType, parentEntityId, childEntityType, childEntity, false, null, null, null);
    }

    /**
     * A 404 on delete, or any 402-599 error whose body is not JSON, is turned into
     * RESOURCE_NOT_FOUND by parseHttpResponse, which for DELETE returns the body instead of
     * throwing.
     */
    public String deleteResource(NuageVspEntity entityType, String entityId) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.DELETE, entityType, entityId, null, null, null, null, null, null);
    }

    public String deleteResource(NuageVspObject nuageVspObject) throws NuageVspApiException {
        return deleteResource(nuageVspObject.getEntityType(), nuageVspObject.getId());
    }

    /**
     * Swallows only NuageVspApiException and reports the outcome as a boolean; other exceptions
     * still propagate.
     */
    public boolean deleteQuietly(NuageVspObject entityToBeCleaned) {
        try {
            deleteResource(entityToBeCleaned);
            s_logger.debug("Successfully cleaned stale VSP entity %s with ID %s", entityToBeCleaned.getEntityType(), entityToBeCleaned.getId());
            return true;
        } catch (NuageVspApiException e) {
            s_logger.warn("Failed to clean %s with ID %s from NuageVsp. Please contact Nuage Vsp csproot to clean stale objects", entityToBeCleaned.getEntityType(), entityToBeCleaned.getId());
            return false;
        }
    }


    public boolean deleteQuietly(NuageVspEntity entityToBeCleaned, String entityIDToBeCleaned) {
        try {
            deleteResource(entityToBeCleaned, entityIDToBeCleaned);
            s_logger.debug("Successfully cleaned stale VSP entity %s with ID %s", entityToBeCleaned, entityIDToBeCleaned);
            return true;
        } catch (NuageVspApiException e) {
            s_logger.warn("Failed to clean %s with ID %s from NuageVsp. Please contact Nuage Vsp csproot to clean stale objects", entityToBeCleaned, entityIDToBeCleaned);
            return false;
        }
    }

    /**
     * GETs the whole collection of a type; paging may be null, in which case no filter or page
     * headers are set.
     */
    protected String getResources(NuageVspEntity nuageEntityType, NuageVspPaging paging) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.GETALL, nuageEntityType, null, null, null, true, null, paging, null);
    }

    /**
     * GETs the children of one parent and parses them with the child type's attribute list.
     */
    protected List<NuageVspObject> getChildResources(NuageVspEntity parentEntityType, String parentEntityId, NuageVspEntity nuageChildEntityType, NuageVspPaging paging) throws NuageVspApiException {
        String json = executeRestApiWithRetry(RequestType.GETRELATED, parentEntityType, parentEntityId, nuageChildEntityType, null, true, null, paging, null);
        return parseJsonString(nuageChildEntityType, json);
    }

    /**
     * Returns the raw JSON of one entity; a null checkWarning defers to the request type's
     * idempotence in getRestPath.
     */
    public String getResource(NuageVspEntity nuageEntityType, String entityId, Boolean checkWarning) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.GET, nuageEntityType, entityId, null, null, checkWarning, null, null, null);
    }

    /**
     * Sends HEAD and returns the body, which parseHttpResponse gives back as an empty string when
     * the answer has no entity.
     */
    public String resourceExists(NuageVspEntity nuageEntityType, String entityId, Boolean checkWarning) throws NuageVspApiException {
        return executeRestApiWithRetry(RequestType.HEAD, nuageEntityType, entityId, null, null, checkWarning, null, null, null);
    }

    /**
     * Expects exactly one object in the answer; getOnlyJsonEntity throws otherwise.
     */
    public NuageVspObject getResource(NuageVspEntity nuageEntityType, String entityId) throws NuageVspApiException {
        String json = getResource(nuageEntityType, entityId, true);
        return getOnlyJsonEntity(nuageEntityType, json);
    }

    /**
     * The filter travels in the X-Nuage-Filter header, not in the URL.
     */
    public List<NuageVspObject> getResources(NuageVspEntity nuageEntityType, NuageVspFilter filter) throws NuageVspApiException {
        String json = getResources(nuageEntityType, NuageVspPaging.paging().filter(filter));
        return parseJsonString(nuageEntityType, json);
    }

    public List<NuageVspObject> getResources(NuageVspEntity nuageEntityType) throws NuageVspApiException {
        String json = getResources(nuageEntityType, (NuageVspPaging) null);
        return parseJsonString(nuageEntityType, json);
    }

    /**
     * Lets the caller pick the Java type Gson produces from the list body instead of a
     * NuageVspObject list.
     */
    public <T> T getResources(NuageVspEntity nuageEntityType, Class<T> type) throws NuageVspApiException {
        String json = getResources(nuageEntityType, (NuageVspPaging) null);
        return parseJsonString(nuageEntityType, json, type);
    }

    public List<NuageVspObject> getResources(NuageVspObject nuageVspObject, NuageVspEntity nuageChildEntityType) throws NuageVspApiException {
        return getChildResources(nuageVspObject.getEntityType(), nuageVspObject.getId(), nuageChildEntityType, null);
    }

    public List<NuageVspObject> getResources(NuageVspObject nuageVspObject, NuageVspEntity nuageChildEntityType, NuageVspFilter filter) throws NuageVspApiException {
        return getChildResources(nuageVspObject.getEntityType(), nuageVspObject.getId(), nuageChildEntityType, NuageVspPaging.paging().filter(filter));
    }

    public List<NuageVspObject> getResources(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType) throws NuageVspApiException {
        return getChildResources(nuageEntityType, entityId, nuageChildEntityType, null);
    }

    public List<NuageVspObject> getResources(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, NuageVspFilter filter) throws NuageVspApiException {
        return getChildResources(nuageEntityType, entityId, nuageChildEntityType, NuageVspPaging.paging().filter(filter));
    }

    /**
     * With EXTERNAL_ID as the attribute, createFilter builds a prefix match instead of equality.
     */
    public List<NuageVspObject> getResources(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, NuageVspAttribute filterAttribute, Object filterValue) throws NuageVspApiException {
        return getChildResources(nuageEntityType, entityId, nuageChildEntityType, NuageVspPaging.paging().filter(createFilter(filterAttribute, filterValue)));
    }

    /**
     * Collects the ids of the entities currently related to the parent; a TreeSet so that the set
     * comparison in saveLinkedEntities ignores order and duplicates.
     */
    private Set<String> getLinkedEntities(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType) throws NuageVspApiException {
        List<NuageVspObject> currentRelatedEntities = getResources(nuageEntityType, entityId, nuageChildEntityType);
        Set<String> currentChildEntityIds = new TreeSet<>();
        for (NuageVspObject currentRelatedEntity : currentRelatedEntities) {
            currentChildEntityIds.add(currentRelatedEntity.getId());
        }
        return currentChildEntityIds;
    }

    /**
     * Sends one PUT with the full new id set only when it differs from the old one, and returns
     * whether it did. Example: old {a, b} and new {a, b, c} give a PUT of [a, b, c] and true; old
     * and new both {a, b} send nothing and give false.
     */
    private boolean saveLinkedEntities(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType,
                                       Set<String> oldNuageChildEntityIds, Set<String> newNuageChildEntityIds) throws NuageVspApiException {
        // Set.equals compares contents, so a caller's HashSet and the TreeSet read here are equal
        // when they hold the same ids.
        boolean isModified = !oldNuageChildEntityIds.equals(newNuageChildEntityIds);
        if (isModified) {
            updateResource(nuageEntityType, entityId, nuageChildEntityType, newNuageChildEntityIds);
        }
        return isModified;
    }

    public void linkRelatedEntity(NuageVspObject nuageVspObject, NuageVspEntity nuageChildEntityType, String nuageChildEntityId) throws NuageVspException {
        linkRelatedEntity(nuageVspObject.getEntityType(), nuageVspObject.getId(), nuageChildEntityType, nuageChildEntityId);
    }

    /**
     * Reads the current links, adds one id and writes the whole set back; linking an id that is
     * already present returns false with no PUT.
     */
    public boolean linkRelatedEntity(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, String nuageChildEntityId) throws NuageVspException {
        Set<String> currentChildEntityIds = getLinkedEntities(nuageEntityType, entityId, nuageChildEntityType);

        Set<String> nuageChildEntityIds = new TreeSet<>(currentChildEntityIds);
        nuageChildEntityIds.add(nuageChildEntityId);

        return saveLinkedEntities(nuageEntityType, entityId, nuageChildEntityType, currentChildEntityIds, nuageChildEntityIds);
    }

    /**
     * Removing an id that is not linked leaves the set unchanged, so no PUT is sent and the result
     * is false.
     */
    public boolean unlinkRelatedEntity(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, String nuageChildEntityId) throws NuageVspException {
        Set<String> currentChildEntityIds = getLinkedEntities(nuageEntityType, entityId, nuageChildEntityType);

        Set<String> nuageChildEntityIds = new TreeSet<>(currentChildEntityIds);
        nuageChildEntityIds.remove(nuageChildEntityId);

        return saveLinkedEntities(nuageEntityType, entityId, nuageChildEntityType, currentChildEntityIds, nuageChildEntityIds);
    }

    public boolean setRelatedEntities(NuageVspObject nuageVspObject, NuageVspEntity nuageChildEntityType, Set<String> nuageChildEntityIds) throws NuageVspException {
        return setRelatedEntities(nuageVspObject.getEntityType(), nuageVspObject.getId(), nuageChildEntityType, nuageChildEntityIds);
    }

    /**
     * Replaces the relation with exactly the given ids; an empty set unlinks every child, but only
     * if at least one is currently linked.
     */
    public boolean setRelatedEntities(NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, Set<String> nuageChildEntityIds) throws NuageVspException {
        Set<String> currentChildEntityIds = getLinkedEntities(nuageEntityType, entityId, nuageChildEntityType);

        return saveLinkedEntities(nuageEntityType, entityId, nuageChildEntityType, currentChildEntityIds, nuageChildEntityIds);
    }

    /**
     * External ids are matched by prefix and every other attribute by equality; a null value
     * always uses equality. Example: EXTERNAL_ID "net1" also matches an entity whose external id
     * is "net1-x".
     */
    static NuageVspFilter createFilter(NuageVspAttribute filterAttr, Object filterAttrValue) {
        NuageVspFilter.BinaryOperatorBuilder field = NuageVspFilter.where().field(filterAttr);
        if (filterAttr == NuageVspAttribute.EXTERNAL_ID && filterAttrValue != null) {
            return field.startsWith((String) filterAttrValue);
        }
        return field.eq(filterAttrValue);
    }

    /**
     * Guava's getOnlyElement throws NoSuchElementException for an empty or blank body and
     * IllegalArgumentException for more than one object.
     */
    public NuageVspObject getOnlyJsonEntity(NuageVspEntity entityType, String jsonString) throws NuageVspApiException {
        return Iterables.getOnlyElement(parseJsonString(entityType, jsonString));
    }

    /**
     * A blank body parses to an empty list, so this gives Optional.empty() rather than throwing.
     */
    public Optional<NuageVspObject> getFirstJsonEntity(NuageVspEntity entityType, String jsonString) throws NuageVspApiException {
        return parseJsonString(entityType, jsonString).stream().findFirst();
    }

    /**
     * A null externalId short-circuits to empty without a request. Because of the prefix filter,
     * the first of possibly several matches is returned, in the server's order.
     */
    public Optional<NuageVspObject> getEntityByExternalId(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, String externalId) throws NuageVspApiException {
        if (externalId == null) {
            return Optional.empty();
        }

        NuageVspFilter filter = createFilter(NuageVspAttribute.EXTERNAL_ID, externalId);
        List<NuageVspObject> entities;

        // Only when both the id and the child type are null is the query a top-level GETALL;
        // otherwise it is a child query under entityType/entityId.
        if (childEntityType == null && entityId == null) {
            entities = getResources(entityType, filter);
        } else {
            entities = getResources(entityType, entityId, childEntityType, filter);
        }

        return entities.stream().findFirst();
    }

    /**
     * Looks up a top-level entity by external id and, if none is found, builds one with that
     * external id, lets consumer fill in its fields and POSTs it. A null externalId skips the
     * lookup, so it always creates.
     */
    public NuageVspObject findOrCreate(NuageVspEntity entityType, String externalId, Consumer<NuageVspObject> consumer) throws NuageVspApiException {
        Optional<NuageVspObject> maybeEntity = getEntityByExternalId(entityType, null, null, externalId);

        if (maybeEntity.isPresent()) {
            return maybeEntity.get();
        }

        NuageVspObject nuageVspObject = createNuageVspObject(entityType);
        nuageVspObject.setExternalId(externalId);
        consumer.accept(nuageVspObject);
        return createResource(nuageVspObject);
    }

    /**
     * Same find-or-create for a child under entityType/entityId. The preparer runs before the POST
     * and the post-create actions run only on a newly created entity, not on one that was found.
     */
    public NuageVspObject findOrCreateChild(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, String externalId, NuageConsumer<NuageVspObject, NuageVspException> entityPreparer, @SuppressWarnings("unchecked") NuageConsumer<NuageVspObject, NuageVspException>... postCreateActions) throws NuageVspApiException {
        Optional<NuageVspObject> maybeEntity = getEntityByExternalId(entityType, entityId, childEntityType, externalId);

        if (maybeEntity.isPresent()) {
            return maybeEntity.get();
        }

        NuageVspObject nuageVspObject = createNuageVspObject(childEntityType);
        nuageVspObject.setExternalId(externalId);

        try {
            // A NuageVspException thrown here is rethrown as-is if it is already a
            // NuageVspApiException, otherwise wrapped, and nothing has been created yet.
            entityPreparer.accept(nuageVspObject);
        } catch (NuageVspException exception) {
            throw handleException("Failed to prepare child", exception);
        }

        NuageVspObject result = createResource(entityType, entityId, nuageVspObject);

        // Actions run in order on the created object; the first one that throws stops the rest,
        // and the entity already created on the server is left in place by this method.
        for (NuageConsumer<NuageVspObject, NuageVspException> postCreateAction : postCreateActions) {
            try {
                postCreateAction.accept(result);
            } catch (NuageVspException exception) {
                throw handleException("Failed to handle post create", exception);
            }
        }

        return result;
    }


    /**
     * Returns "" for a blank body instead of parsing; otherwise the body must hold exactly one
     * object.
     */
    public String getEntityId(NuageVspEntity entityType, String jsonString) throws NuageVspApiException {
        String id = "";
        if (StringUtils.isNotBlank(jsonString)) {
            id = getOnlyJsonEntity(entityType, jsonString).getId();
        }
        return id;
    }

    /**
     * Makes at most getNoofRetry() + 1 calls. After a failed call, handleException decides whether
     * it may be retried and itself does the sleep; the sleep then doubles. Example: 2 retries and
     * a 1000 ms interval give calls at attempts 1, 2 and 3 with waits of 1000 and 2000 ms, and a
     * third failure is thrown without further checks.
     */
    private String executeRestApiWithRetry(RequestType type, NuageVspEntity nuageEntityType, String entityId, NuageVspEntity nuageChildEntityType, Object entityDetails, Boolean checkWarning, Set<NuageVspConstants.ErrorCode> retryNuageErrorCodes, NuageVspPaging paging, NuageVspUser proxyUser) throws NuageVspApiException {
        int attempt = 1;
        long sleepTime = vspHost.getRetryInterval();
        NuageVspApiException exception = null;

        while (true) {
            // Reset on every pass; since executeNuageApi either returns or throws, the URL passed
            // to handleException on failure is the empty string from here.
            Pair<String, String> urlAndResponse = Pair.of("", "");
            try {
                urlAndResponse = executeNuageApi(nuageEntityType, entityId, nuageChildEntityType, entityDetails, type, checkWarning, paging, proxyUser);

                if (attempt > 1) {
                    s_logger.trace("After %s attempt, exception %s was handled and method %s was successfully executed ", attempt - 1, exception.getMessage(), "executeHttpRequestWithRetry");
                }

                return urlAndResponse.getRight();
            } catch (NuageVspApiException e) { // handle exceptions and decide whether retry is needed or abort
                exception = e;
                if (attempt >= 1) {
                    // A non-retryable error is thrown at once. Once attempt exceeds the retry
                    // count the first test is false, so the else branch advances attempt and the
                    // check below throws the last exception.
                    if (attempt <= vspHost.getNoofRetry() && !handleException(attempt, sleepTime, e, "executeHttpRequestWithRetry", urlAndResponse.getLeft(), retryNuageErrorCodes)) {
                        throw e;
                    } else {
                        attempt++;
                        sleepTime = sleepTime * DELAY_FACTOR;
                    }
                }
            }

            // Reached only after a retried failure; attempt has already been incremented, so this
            // fires right after the final allowed call has failed.
            if (attempt > vspHost.getNoofRetry() + 1) {
                s_logger.error(String.format("Failed to execute %s method even after %s attempts, due to exception %s ", "executeHttpRequestWithRetry", vspHost.getNoofRetry(), exception.getMessage()));
                throw exception;
            }
        }
    }

    private Pair<String, String> executeNuageApi(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, Object entityDetails, RequestType type, Boolean checkWarning, NuageVspPaging paging, NuageVspUser proxyUser) throws NuageVspApiException {
        return executeNuageApi(entityType, entityId, childEntityType, entityDetails, type, checkWarning, paging, proxyUser, vspHost.getRestRelativePath());
    }

    /**
     * Builds the URL and request for one call, logs in first if no API key is held, sets auth,
     * proxy and paging headers, attaches a JSON body for POST and PUT, sends it and returns the
     * URL together with the response body. Low-level failures are mapped to VSP exceptions and the
     * connection is always released.
     */
    public Pair<String, String> executeNuageApi(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, Object entityDetails, RequestType type, Boolean checkWarning, NuageVspPaging paging, NuageVspUser proxyUser, String restRelativePath) throws NuageVspApiException {
        // Counts the call under the child type when there is one, since that is the entity the
        // request acts on.
        statistics.reportVSDCall(MoreObjects.firstNonNull(childEntityType, entityType), type);
        HttpRequestBase request = null;
        String restUrl = getRestPath(entityType, entityId, childEntityType, type, checkWarning, restRelativePath);
        try {
            // The paging object is passed together with the CMS id before the request is built, so
            // the filter header below is written after this processing.
            FilterProcessor.processFilter(paging, vspHost.getNuageVspCmsId());

            URI uri = new URI(restUrl);
            switch (type) {
                case CREATE:
                    request = new HttpPost(uri);
                    break;
                case MODIFY:
                case MODIFYRELATED:
                    request = new HttpPut(uri);
                    break;
                case DELETE:
                    request = new HttpDelete(uri);
                    break;
                case HEAD:
                    request = new HttpHead(uri);
                    break;
                case GET:
                case GETRELATED:
                case GETALL:
                default:
                    request = new HttpGet(uri);
                    break;
            }

            // login() obtains the API key used by the headers set below
            if (!apiKey.isPresent() && (entityType != NuageVspEntity.ME) && (entityType != NuageVspEntity.VERSION)) {
                // ME is excluded because login itself issues the ME request, which would otherwise
                // call login again; the ME request authenticates with the password instead.
                login();
            }

            // Must follow login, since the Authorization header reads the apiKey that login sets.
            setHttpHeaders(request, entityType, paging, proxyUser);

            if (request instanceof HttpEntityEnclosingRequestBase) {
                String jsonString = "";
                // Only collections, maps and NuageVspObject are serialized; any other body,
                // including null for a DELETE-style call, is sent as an empty string.
                if (entityDetails instanceof List<?> || entityDetails instanceof Set<?> || entityDetails instanceof Map<?, ?> || entityDetails instanceof NuageVspObject) {
                    jsonString = getJsonString(entityDetails);
                }
                request.setHeader("Content-Type", "application/json"); // required header
                StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }

            long time = System.currentTimeMillis();

            // Lazy creation also covers the case where the SSL handler below has cleared the
            // client.
            if (client == null) {
                createHttpClient();
                s_logger.debug("Http client is not initialized. So, it is re-initialized to execute https %s with url %s.", request, restUrl);
            }
            HttpResponse response = client.execute(request);
            s_logger.trace("Total time taken to execute HTTPS method %s %s - %d ms.", type, restUrl, System.currentTimeMillis() - time);
            // The response is parsed as the child type when there is one, matching the entity the
            // URL points at.
            String entity = parseHttpResponse(response, childEntityType != null ? childEntityType : entityType, type);
            return Pair.of(restUrl, entity);
        } catch (SSLPeerUnverifiedException e) {
            // Rebuilds the client and throws with status 500, which handleException treats as
            // retryable; the root cause is also an SSLException, which is retryable too.
            client = null;
            createHttpClient();
            s_logger.debug("Reinitialized HTTP client because of new SSL certificate");
            throw new NuageVspApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, null, "Throwing exception to trigger retry with reinitialized HTTP client", e);
        } catch (SSLException | ClientProtocolException e) {
            // This catch must stay after SSLPeerUnverifiedException, which is a subclass of
            // SSLException, and before IOException, which these extend.
            throw new NuageVspConnectivityException("Failed to setup SSL", e);
        } catch (UnsupportedEncodingException e) {
            throw new NuageJsonParsingException("Unsupported Encoding", e);
        } catch (IOException ioe) {
            s_logger.error("Error while executing HTTPS method " + type + " " + restUrl, ioe);
            throw new NuageVspConnectivityException("Error while executing HTTPS method " + type + " " + restUrl, ioe);
        } catch (URISyntaxException urise) {
            s_logger.error("Error while building URI " + restUrl, urise);
            throw new NuageVspApiException("Error while building URI " + restUrl, urise);
        } finally {
            // Frees the pooled connection on success and failure; the body has already been read
            // into a String by then.
            if (request != null) {
                request.releaseConnection();
            }
        }
    }

    /**
     * Configures HTTP/1.1, a 120000 ms socket read timeout and TCP_NODELAY, and builds a new
     * client over the shared pool, which allows up to 200 connections in total and per route.
     */
    private void createHttpClient() {
        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setSoTimeout(params, 120000);
        HttpConnectionParams.setTcpNoDelay(params, true);

        // The pool is created only once, using the scheme registry from TLSSocketFactory; later
        // rebuilds of the client keep it.
        if (httpClientManager == null) {
            httpClientManager = new PoolingClientConnectionManager(TLSSocketFactory.createSchemeRegistry());
            httpClientManager.setDefaultMaxPerRoute(200);
            httpClientManager.setMaxTotal(200);
        }

        client = new DefaultHttpClient(httpClientManager, params);
    }

    /**
     * Sets Basic auth as user:secret, the organization header, an optional proxy-user header and,
     * when paging is given, filter, order-by, page and page-size headers.
     */
    private void setHttpHeaders(HttpRequestBase httpMethod, NuageVspEntity entityType, NuageVspPaging paging, NuageVspUser proxyUser) {
        NuageVspUser cmsUserInfo = vspHost.getCmsUserInfo();
        StringBuilder authStr = new StringBuilder().append(cmsUserInfo.getUserName()).append(":");

        // ME is the login request and uses the CMS password; every other entity uses the stored
        // API key, or an empty secret when none is held.
        if (entityType == NuageVspEntity.ME) {
            authStr.append(cmsUserInfo.getPassword());
        } else {
            authStr.append(apiKey.orElse(""));
        }

        // The user:secret string is turned into ISO-8859-15 bytes before Base64 encoding.
        final String encoding = Base64.encodeBase64String(authStr.toString().getBytes(Charset.forName("ISO-8859-15")));
        httpMethod.setHeader("Authorization", "Basic " + encoding);

        httpMethod.setHeader("X-Nuage-Organization", cmsUserInfo.getEnterpriseName());
        if (proxyUser != null) {
            // Hyphens are dropped from the proxy user's UUID and the enterprise is appended after
            // "@". Example: "ab-12" in enterprise "Corp" gives "ab12@Corp".
            String proxyUserHeader = proxyUser.getUserName().replace("-", "") + "@" + proxyUser.getEnterpriseName();
            httpMethod.setHeader("X-Nuage-ProxyUser", proxyUserHeader);
        }

        // Order-by is only sent together with a filter; page and page size are each sent
        // independently when set.
        if (paging != null) {
            if (paging.hasFilter()) {
                NuageVspFilter filter = paging.getFilter();
                httpMethod.setHeader("X-Nuage-Filter", filter.getFilterString(vspHost.getApiVersion()));
                if (filter.hasOrderBy()) {
                    httpMethod.setHeader("X-Nuage-OrderBy", filter.getOrderByString());
                }
            }

            if (paging.hasPage()) {
                httpMethod.setHeader("X-Nuage-Page", String.valueOf(paging.getPage()));
            }

            if (paging.hasPageSize()) {
                httpMethod.setHeader("X-Nuage-PageSize", String.valueOf(paging.getPageSize()));
            }
        }
    }

    /**
     * Builds {restRelativePath}/{entity} with no id, child or query string.
     */
    private String getRestPath(NuageVspEntity entity) {
        return vspHost.getRestRelativePath() + "/" + entity.getEntityType();
    }

    /**
     * The path takes the form {base}/{entity}, {base}/{entity}/{id}, or
     * {base}/{entity}/{id}/{child}. ME never gets an id appended. VERSION is rooted at
     * getRootPath(); every other entity is rooted at restRelativePath.
     */
    private String getRestPath(NuageVspEntity entityType, String entityId, NuageVspEntity childEntityType, RequestType type, Boolean checkWarning, String restRelativePath) {
        // Types that need an id and a child type must be given a child type and the others must
        // not, except CREATE, which may go either way.
        assert (childEntityType != null) == type.requiresIdAndChildEntityType() || type == RequestType.CREATE;

        StringBuilder url = new StringBuilder();
        if (entityType == NuageVspEntity.VERSION) {
            url.append(vspHost.getRootPath());
        } else {
            url.append(restRelativePath);
        }

        url.append("/").append(entityType.getEntityType());
        if (childEntityType != null) {
            url.append("/").append(entityId).append("/").append(childEntityType.getEntityType());
        } else if (type.requiresId() && entityType != NuageVspEntity.ME) {
            url.append("/").append(entityId);
        }

        // A null checkWarning takes the request type's idempotence; when the result is false,
        // responseChoice=1 is appended. Example: a MODIFY with checkWarning false becomes
        // {base}/{entity}/{id}?responseChoice=1.
        if (checkWarning == null) {
            checkWarning = type.isIdempotent();
        }
        if (!checkWarning) {
            url.append("?responseChoice=1");
        }

        return url.toString();
    }

    /**
     * Fetches ME with the password, stores its API key and then requires the configured CMS login
     * to appear among the users of the single CMS-role group of the ME enterprise; any other
     * outcome ends in an exception. A blank ME answer clears the key and returns without the group
     * check.
     */
    public void login() throws NuageVspApiException {
        try {
            Pair<String, String> result = executeNuageApi(NuageVspEntity.ME, null, null, null, RequestType.GET, null, null, null);
            String meJson = result.getRight();
            NuageVspObject me = Iterables.getFirst(parseJsonString(NuageVspEntity.ME, meJson), null);

            // Leaves the key empty, so the next request will call login again.
            if (me == null) {
                this.apiKey = Optional.empty();
                return;
            }

            // The key is stored before the group check, so the requests below authenticate with it
            // instead of recursing into login.
            this.apiKey = Optional.ofNullable(me.get(NuageVspAttribute.APIKEY));

            // Verify CMS user is part of CMS group, meaning he has the proper permissions
            String systemEnterpriseId = me.get(NuageVspAttribute.ENTERPRISE_ID);
            if (StringUtils.isNotBlank(systemEnterpriseId)) {
                // The lookup needs the enterprise id from ME; with a blank id the method falls
                // through to the not-in-group error below.
                List<NuageVspObject> groups = getResources(NuageVspEntity.ENTERPRISE, systemEnterpriseId, NuageVspEntity.GROUP, NuageVspFilter.where(NuageVspAttribute.GROUP_ROLE).eq("CMS"));
                // Returns null when there is no CMS group; more than one makes Guava throw
                // IllegalArgumentException, which neither catch below handles.
                NuageVspObject cmsGroup = Iterables.getOnlyElement(groups, null);
                if (cmsGroup != null) {
                    List<NuageVspObject> cmsUsers = getResources(NuageVspEntity.GROUP, cmsGroup.get(NuageVspAttribute.ID), NuageVspEntity.USER);
                    for (NuageVspObject cmsUser : cmsUsers) {
                        String cmsUsername = cmsUser.get(NuageVspAttribute.USER_USERNAME);
                        // The user names are compared exactly, case included; a match is the only
                        // normal return after a key has been obtained.
                        if (cmsUsername.equals(vspHost.getCmsUserLogin())) {
                            return;
                        }
                    }
                }
            }
        } catch (NuageVspAuthenticationException e) {
            s_logger.warn("Failed to authenticate on Nuage VSP device. Provided credentials are invalid.", e);
            throw e;
        } catch (NuageVspException e) {
            throw handleException("Failed to check if the user is part of the CMS group", e);
        }

        // Reached when there is no enterprise id, no CMS group or no matching user.
        s_logger.error("User '" + vspHost.getCmsUserLogin() + "' is not part of the CMS group!");
        throw new NuageVspApiException("User '" + vspHost.getCmsUserLogin() + "' is not part of the CMS group!");
    }

    /**
     * Uses a Gson built without an entity type and with serializeNulls, so null fields are written
     * as JSON null.
     */
    public String getJsonString(Object entityDetails) throws NuageJsonParsingException {
        try {
            return getGsonInstance(null).toJson(entityDetails);
        } catch (JsonSyntaxException jsonException) {
            s_logger.error("Error while retrieving JSON from complex data", jsonException);
            throw new NuageJsonParsingException("Error while retrieving JSON from complex data", jsonException);
        }
    }

    /**
     * The body is read before the status is checked so that it can be logged and parsed as an
     * error. Statuses 400 and 401 have their own branches, 402-599 are errors, and any other
     * status returns the body.
     */
    private String parseHttpResponse(HttpResponse httpResponse, NuageVspEntity entityType, RequestType type) throws NuageVspApiException {
        String jsonResult = getJsonFromResponse(httpResponse);

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String errorMessage = "NUAGE HTTP REQUEST %s: HTTP Response code: %d: Response : %s";

        // Every status from 402 to 599 is treated as an error. A body that is empty or not JSON is mapped
        // to RESOURCE_NOT_FOUND. A JSON 404 is forced to RESOURCE_NOT_FOUND whatever code the body
        // carries.
        if (statusCode >= 402 && statusCode <= 599) {
            NuageVspError error;
            if (httpResponse.containsHeader("Content-Type") && httpResponse.getFirstHeader("Content-Type").getValue().startsWith("application/json") && StringUtils.isNotBlank(jsonResult)) {
                error = parseJsonError(jsonResult);
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    error.setInternalErrorCode(NuageVspConstants.ErrorCode.RESOURCE_NOT_FOUND);
                }
            } else {
                error = new NuageVspError(NuageVspConstants.ErrorCode.RESOURCE_NOT_FOUND, null, null);
            }

            NuageVspConstants.ErrorCode nuageErrorCode = error.getInternalErrorCode();
            String nuageErrorDetails = error.getStackTrace();

            // An error body that carries neither a code nor details is thrown without them.
            if (nuageErrorCode != null || nuageErrorDetails != null) {
                // All branches of this chain still throw, except a DELETE of a missing resource;
                // they differ only in log level, and NO_CHANGE_IN_ENTITY is not logged at all.
                if (nuageErrorCode == NuageVspConstants.ErrorCode.DUPLICATE_ACL_PRIORITY) {
                    s_logger.warn(errorMessage, "FAILED", statusCode, jsonResult);
                } else if (type == RequestType.DELETE && nuageErrorCode == NuageVspConstants.ErrorCode.RESOURCE_NOT_FOUND) {
                    s_logger.info(errorMessage, "FAILED", statusCode, jsonResult);
                    return jsonResult;
                } else if (nuageErrorCode != NuageVspConstants.ErrorCode.NO_CHANGE_IN_ENTITY) {
                    s_logger.error(errorMessage, "FAILED", statusCode, jsonResult);
                }
                throw new NuageVspApiException(statusCode, errorMessage, nuageErrorCode, nuageErrorDetails, entityType, type);
            }
            throw new NuageVspApiException(statusCode, errorMessage, null, null, entityType, type);
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            s_logger.trace(errorMessage, "FAILED", statusCode, jsonResult);
            throw new NuageVspApiException(httpResponse.getStatusLine().getStatusCode(), errorMessage, null, "The request sent by the client was syntactically incorrect", entityType, type);
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            s_logger.trace(errorMessage);
            throw new NuageVspAuthenticationException(errorMessage);
        } else if (statusCode >= 200 && statusCode <= 299) {
            s_logger.trace(errorMessage, "RESULT", statusCode, jsonResult);
        }

        return jsonResult;
    }

    /**
     * Reads the whole entity as UTF-8 and closes the stream; an answer with no entity yields "".
     */
    private static String getJsonFromResponse(HttpResponse httpResponse) throws NuageJsonParsingException {
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            try (InputStream inputStream = entity.getContent()) {
                // The JSON is decoded as UTF-8, whatever the platform default charset.
                return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            } catch (IOException ioe) {
                throw new NuageJsonParsingException(null, ioe);
            }
        }
        return ""; // We can possibly get a success code in response with empty entity in HTTP response
    }

    /**
     * Error codes arrive as integers in the JSON, hence the integer-coded enum adapter for
     * ErrorCode.
     */
    private NuageVspError parseJsonError(String jsonResult) throws NuageJsonParsingException {
        return new GsonBuilder().registerTypeAdapter(NuageVspConstants.ErrorCode.class, new IntCodedEnumTypeAdapter<>()).create()
                .fromJson(jsonResult, NuageVspError.class);
    }

    /**
     * A blank body, as from HEAD, DELETE or an empty collection, becomes an empty mutable list
     * instead of going to Gson.
     */
    public List<NuageVspObject> parseJsonString(NuageVspEntity nuageEntity, String jsonResult) throws NuageJsonParsingException, UnsupportedNuageEntityException {
        if (StringUtils.isBlank(jsonResult)) {
            return new LinkedList<>();
        }

        return parseJsonString(nuageEntity, jsonResult, NuageVspObjectTypeAdapter.LIST_TYPE);
    }

    /**
     * Rejects entity types whose attribute list is null before parsing, then deserializes with an
     * adapter built for that type.
     */
    public <T> T parseJsonString(NuageVspEntity nuageEntity, String jsonResult, Type type) throws NuageJsonParsingException, UnsupportedNuageEntityException {
        Collection<String> attributeNames = nuageEntity.getAttributeNameList();
        if (attributeNames == null) {
            throw new UnsupportedNuageEntityException(nuageEntity.getEntityType() + " is not defined in NuageEntity enum. Please add it if it needs to be supported");
        }

        Gson gson = getGsonInstance(nuageEntity);

        try {
            return gson.fromJson(jsonResult, type);
        } catch (JsonSyntaxException jsonException) {
            throw new NuageJsonParsingException("Failed to parse the Json response from VSP REST API. Json string is " + jsonResult, jsonException);
        }
    }

    /**
     * A new Gson is built on each call, with the object adapter bound to the given entity type,
     * API version and CMS id; a null type is used when serializing request bodies.
     */
    private Gson getGsonInstance(NuageVspEntity nuageEntity) {
        return new GsonBuilder()
                .registerTypeAdapter(NuageVspObject.class, new NuageVspObjectTypeAdapter(nuageEntity, vspHost.getApiVersion(), vspHost.getNuageVspCmsId()))
                .registerTypeAdapter(Protocol.class, new ProtocolTypeAdapter())
                .registerTypeAdapter(Acl.AclEtherType.class, new CodedEnumTypeAdapter<>())
                .serializeNulls()
                .create();
    }

    public NuageVspObject createNuageVspObject(NuageVspEntity entity) {
        return new NuageVspObject(entity);
    }

    public NuageVspObject createNuageVspObject(NuageVspEntity entity, String entityId) {
        return new NuageVspObject(entity, entityId);
    }

    /**
     * Passes an existing NuageVspApiException through unchanged and unlogged; anything else gets
     * its message formatted only when args are given, is logged and is wrapped.
     */
    static NuageVspApiException handleException(String message, NuageVspException cause, Object... args) {
        if (cause instanceof NuageVspApiException) {
            return (NuageVspApiException) cause;
        }

        if (args.length > 0) {
            message = String.format(message, args);
        }

        s_logger.error(message, cause);
        return new NuageVspApiException(message, cause);
    }

    /**
     * Decides whether a failed call may be retried and performs the wait: authentication failures
     * sleep and log in again, SSL failures sleep, and API errors sleep only for status 500 or a
     * listed error code. Every other failure returns false so that the caller throws.
     */
    private boolean handleException(int attempt, long sleepTime, Exception e, String methodName, String url, Set<NuageVspConstants.ErrorCode> retryNuageErrorCodes) throws NuageVspApiException {
        boolean retry = false;
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        // ExceptionUtils returns null when there is no cause chain, so the exception itself is
        // inspected then.
        rootCause = rootCause == null ? e : rootCause;

        if ((rootCause instanceof NuageVspAuthenticationException)) {
            s_logger.trace(String.format("Authentication failed so failed to execute Nuage VSP API %s", url));
            printRetryMessage(attempt, sleepTime, methodName, url, rootCause);

            try {
                retry = true;
                Thread.sleep(sleepTime);
                // A failed login is not retried; it is thrown at once and ends the retry loop.
                login();
            } catch (InterruptedException interruptedException) {
                s_logger.warn("Retry sleeping got interrupted");
                throw new NuageVspApiException("Retry sleeping got interrupted", e);
            } catch (NuageVspException nve) {
                s_logger.error("Failed to login to VSD", nve);
                throw new NuageVspApiException("Failed to login to VSD", nve);
            }
        } else if (rootCause instanceof SSLException || e instanceof SSLException) {
            printRetryMessage(attempt, sleepTime, methodName, url, rootCause);
            retry = setRetryFlag(sleepTime);
        } else if (rootCause instanceof NuageVspApiException) {
            NuageVspApiException exception = (NuageVspApiException) rootCause;
            // A NuageVspApiException as root cause means the API error was not wrapped; the listed
            // codes come from createResource's varargs.
            if (exception.getHttpErrorCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || (retryNuageErrorCodes != null && retryNuageErrorCodes.contains(exception.getNuageErrorCode()))) {
                printRetryMessage(attempt, sleepTime, methodName, url, rootCause);
                retry = setRetryFlag(sleepTime);
            }
        }
        return retry;
    }

    private static void printRetryMessage(int attempt, long sleepTime, String methodName, String url, Throwable rootCause) {
        s_logger.trace("Failed to execute Nuage VSP API %s : %s", url, rootCause.getMessage());
        s_logger.trace("Attempt %s to re-execute the method %s", attempt, methodName);
        s_logger.trace("Waiting %s millis before re-executing the method %s", sleepTime, methodName);
    }

    /**
     * Sleeps the full interval and reports that a retry may go ahead.
     */
    private static boolean setRetryFlag(long sleepTime) throws NuageVspApiException {
        try {
            Thread.sleep(sleepTime);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an API
            // exception, so the caller's thread still sees it as interrupted.
            Thread.currentThread().interrupt();
            s_logger.warn("Retry sleeping got interrupted");
            throw new NuageVspApiException("Retry sleeping got interrupted", e);
        }
    }

    /**
     * HEAD returns "" rather than null for an answer with no body, so any answer that does not
     * throw counts as existing; a 404 or any other VSP exception gives false.
     */
    public boolean isExistingResource(NuageVspEntity entity, String entityId) {
        try {
            return this.resourceExists(entity, entityId, true) != null;
        } catch (NuageVspException e) {
            return false;
        }
    }
}
