package net.evdebex.vsp.acs.client.api.model;

import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;

/**
 * How to reach a VSD: its root URL such as "https://vsd:8443", the REST URL of the API version
 * such as "https://vsd:8443/nuage/api/v5_0", the CMS user, this platform's CMS id, and the number
 * of retries of a failed call with the wait before the first one in milliseconds.
 */
public class VspHost extends VspObject {
    private final String rootPath;
    private final String restRelativePath;
    private final NuageVspApiVersion apiVersion;
    private final NuageVspUser cmsUserInfo;
    private final String nuageVspCmsId;
    private final int noofRetry;
    private final long retryInterval;

    public VspHost(final String rootPath, final String restRelativePath, final NuageVspApiVersion apiVersion, final String cmsUserEnterprise, final String cmsUserLogin,
            final String cmsUserPassword, final String nuageVspCmsId, final int noofRetry, final long retryInterval) {
        this.rootPath = rootPath;
        this.restRelativePath = restRelativePath;
        this.apiVersion = apiVersion;
        this.cmsUserInfo = new NuageVspUser(cmsUserEnterprise, cmsUserLogin, cmsUserPassword);
        this.nuageVspCmsId = nuageVspCmsId;
        this.noofRetry = noofRetry;
        this.retryInterval = retryInterval;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getRestRelativePath() {
        return restRelativePath;
    }

    public NuageVspApiVersion getApiVersion() {
        return apiVersion;
    }

    public NuageVspUser getCmsUserInfo() {
        return cmsUserInfo;
    }

    public String getCmsUserLogin() {
        return cmsUserInfo.getUserName();
    }

    public String getNuageVspCmsId() {
        return nuageVspCmsId;
    }

    public int getNoofRetry() {
        return noofRetry;
    }

    public long getRetryInterval() {
        return retryInterval;
    }
}
