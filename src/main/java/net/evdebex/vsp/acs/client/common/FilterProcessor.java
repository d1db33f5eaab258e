package net.evdebex.vsp.acs.client.common;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.evdebex.vsp.acs.client.api.model.NuageVspPaging;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;

/**
 * Adds the "@cmsId" suffix that the VSD stores on external ids to the equality conditions of a
 * filter, so that a filter on "abc" finds the entity stored as "abc@cmsId".
 */
public final class FilterProcessor {
    public static final Set<NuageVspAttribute> EXTERNAL_ID_FIELDS = Collections.unmodifiableSet(EnumSet.of(NuageVspAttribute.EXTERNAL_ID));

    /**
     * Matches "field == 'value'" (or double quotes) for each external-id field. Group 2 is the
     * quote, group 3 the value.
     */
    private static final Pattern EXTERNAL_ID_CONDITION = Pattern.compile("\\b(" + EXTERNAL_ID_FIELDS.stream().map(NuageVspAttribute::getAttributeName)
            .collect(Collectors.joining("|")) + ")\\s*==\\s*(['\"])(.*?)\\2");

    private FilterProcessor() {
    }

    /**
     * Rewrites a raw filter string: in each equality condition on an external-id field, the value
     * gets "@cmsId" in place of any suffix it had. "externalID == 'abc'" becomes
     * "externalID == 'abc@new'".
     */
    public static String processFilter(final String filter, final String cmsId) {
        if (filter == null) {
            return null;
        }
        Matcher matcher = EXTERNAL_ID_CONDITION.matcher(filter);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(3);
            int at = value.indexOf('@');
            String externalId = (at < 0 ? value : value.substring(0, at)) + "@" + cmsId;
            String condition = matcher.group(1) + " == " + matcher.group(2) + externalId + matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement(condition));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Applies the CMS id to the paging's filter, if there is one. A null paging is left alone.
     */
    public static void processFilter(final NuageVspPaging paging, final String cmsId) {
        if (paging != null && paging.hasFilter()) {
            paging.getFilter().applyCmsId(cmsId);
        }
    }
}
