package net.evdebex.vsp.acs.client;

import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ACLTEMPLATES_ENTRY_PRIORITY;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.EXTERNAL_ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.ID;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.NAME;
import static net.evdebex.vsp.acs.client.common.model.NuageVspAttribute.SHARED_RESOURCE_TYPE;
import static net.evdebex.vsp.acs.client.common.model.NuageVspFilter.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.evdebex.vsp.acs.client.common.NuageVspConstants.SharedNetworkType;
import net.evdebex.vsp.acs.client.common.model.NuageVspFilter;

import org.junit.Test;

/**
 * The filter text that list requests send, and the CMS id rewriting of external-id conditions.
 */
public class NuageVspFilterTest {

    /** Operators and values: strings quoted, enums, numbers and null bare; order by in insertion order. */
    @Test
    public void testOperatorsValuesAndOrderBy() {
        final NuageVspFilter filter = where(NAME).eq("web").and(SHARED_RESOURCE_TYPE).ne(SharedNetworkType.FLOATING).and(ACLTEMPLATES_ENTRY_PRIORITY).gt(1)
                .and(NAME).startsWith("w").and(NAME).like("w%").and(EXTERNAL_ID).eq(null);
        assertEquals("name == 'web' AND type != FLOATING AND priority gt 1 AND name BEGINSWITH 'w' AND name LIKE 'w%' AND externalID == null", filter.toString());
        assertNull(filter.getOrderByString());
        assertEquals("name ASC, ID DESC", filter.orderBy(NAME, NuageVspFilter.OrderType.ASC).orderBy(ID, NuageVspFilter.OrderType.DESC).getOrderByString());
    }

    /** Grouping: NOT, op()/cp() parentheses, and a changed operator grouping what came before it. */
    @Test
    public void testGrouping() {
        assertEquals("NOT(name == 'a')", where().not(f -> f.field(NAME).eq("a")).toString());
        assertEquals("ID == '1' AND NOT(name == 'a' OR name == 'b')", where(ID).eq("1").and().not(f -> f.field(NAME).eq("a").or(NAME).eq("b")).toString());
        assertEquals("(name == 'a' OR name == 'b') AND ID == '1'", where().op().field(NAME).eq("a").or(NAME).eq("b").cp().and(ID).eq("1").toString());
        // a.or().b.and().c means (a OR b) AND c: the group that came first keeps its parentheses.
        assertEquals("(name == 'a' OR name == 'b') AND ID == '1'", where(NAME).eq("a").or(NAME).eq("b").and(ID).eq("1").toString());
    }

    /** applyCmsId: external-id equalities get the CMS id suffix in place of any other; other conditions are left alone. */
    @Test
    public void testApplyCmsId() {
        assertEquals("externalID == 'abc@cms1'", where(EXTERNAL_ID).eq("abc").applyCmsId("cms1").toString());
        assertEquals("externalID == 'abc@cms1' OR externalID == 'd@cms1'", where(EXTERNAL_ID).eq("abc@old").or(EXTERNAL_ID).eq("d@cms1").applyCmsId("cms1").toString());
        assertEquals("externalID BEGINSWITH 'abc' OR name == 'abc' OR NOT(externalID == 'x@cms1')",
                where(EXTERNAL_ID).startsWith("abc").or(NAME).eq("abc").or().not(f -> f.field(EXTERNAL_ID).eq("x")).applyCmsId("cms1").toString());
    }
}
