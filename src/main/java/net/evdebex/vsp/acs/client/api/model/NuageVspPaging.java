/*
 * Collects an optional filter, page number and page size for one list request. Each value stays
 * null until its setter is called, and the has methods tell which headers to send. paging() starts
 * an empty one, and the setters chain.
 */
package net.evdebex.vsp.acs.client.api.model;

import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;

/**
 * The filter and page of a list request, sent as X-Nuage-* headers.
 */
public class NuageVspPaging extends VspObject {
    private NuageVspFilter filter;
    /**
     * Boxed so that an unset page is null; page(int) takes a primitive, so a page once set is
     * never null.
     */
    private Integer page;
    private Integer pageSize;

    public static NuageVspPaging paging() {
        return new NuageVspPaging();
    }

    public NuageVspPaging filter(final NuageVspFilter filter) {
        this.filter = filter;
        return this;
    }

    public NuageVspPaging page(final int page) {
        this.page = page;
        return this;
    }

    public NuageVspPaging pageSize(final int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public boolean hasFilter() {
        return filter != null;
    }

    public NuageVspFilter getFilter() {
        return filter;
    }

    public boolean hasPage() {
        return page != null;
    }

    public Integer getPage() {
        return page;
    }

    public boolean hasPageSize() {
        return pageSize != null;
    }

    public Integer getPageSize() {
        return pageSize;
    }
}
