/*
 * Builds a query filter as a tree of comparison, NOT, AND/OR group and raw-text nodes through a
 * fluent API, and renders it as a string, plus an optional comma-separated order-by clause. The
 * builder keeps one current root in filter and attaches each new leaf to it through addFilter,
 * while startGroup wraps the root in a group when an operator changes. Bracketed parts (op/cp and
 * not) save the root on filterStack, build a fresh root, then restore the old one and attach the
 * new part to it. Rendering of fields, operators and values goes through a swappable
 * FilterBuilderStrategy, and applyCmsId walks the tree rewriting external-id values.
 */
package net.evdebex.vsp.acs.client.common.model;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import net.evdebex.vsp.acs.client.common.FilterProcessor;
import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;

import org.apache.commons.lang.StringUtils;

public class NuageVspFilter {
    /**
     * Common node contract. By default a node takes no children, so attaching to a comparison root
     * throws UnsupportedOperationException; for example, field(a).eq(1).field(b).eq(2) fails
     * unless and() or or() comes between. accept reports whether the node is a group of the given
     * operator.
     */
    private interface Filter {
        void appendFilter(StringBuilder appendable) throws IOException;

        default void addFilter(Filter filter) {
            throw new UnsupportedOperationException();
        };

        default boolean accept(GroupOp op) {
            return false;
        }

        void applyCmsId(String cmsId);
    }

    private enum UnaryOp {
        NOT
    }

    protected enum BinaryOp {
        EQ,
        NE,
        LT,
        GT,
        LE,
        GE,
        LIKE,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    }

    private enum GroupOp {
        OR,
        AND
    }


    /**
     * Wraps one operand in NOT; addFilter replaces the operand instead of adding a second one.
     */
    private class UnaryOperator implements Filter {
        final UnaryOp operator;
        Filter filter;

        public UnaryOperator(UnaryOp operator, Filter filter) {
            this.operator = operator;
            this.filter = filter;
        }

        @Override
        public void addFilter(Filter filter) {
            this.filter = filter;
        }

        @Override
        public void applyCmsId(String cmsId) {
            filter.applyCmsId(cmsId);
        }

        @Override
        public void appendFilter(StringBuilder appendable) throws IOException {
            switch (operator) {
                case NOT:
                    appendable.append("NOT");
                    // Groups bracket themselves only when flagged; groups made by startGroup
                    // inside not() are flagged because the stack is non-empty there, so not(f ->
                    // f.field(a).eq(1)) gives "NOT(a == 1)".
                    if (!(filter instanceof GroupOperator)) {
                        appendable.append("(");
                    }
                    filter.appendFilter(appendable);
                    if (!(filter instanceof GroupOperator)) {
                        appendable.append(")");
                    }
                    break;
            }
        }
    }

    /**
     * Joins its children with " AND " or " OR ", optionally wrapped in brackets so that its
     * precedence holds when it is nested in a group of the other operator.
     */
    private class GroupOperator implements Filter {
        final GroupOp operator;
        final List<Filter> filters;
        boolean parantheses;

        public GroupOperator(GroupOp operator, List<Filter> filters) {
            this.operator = operator;
            this.filters = new LinkedList<>(filters);
        }

        /**
         * Seeds the group with the previous root as its first child; startGroup passes true for
         * the brackets flag when the group is built inside op() or not().
         */
        public GroupOperator(GroupOp operator, Filter filter, boolean parantheses) {
            this.operator = operator;
            this.filters = new LinkedList<>();
            this.filters.add(filter);
            this.parantheses = parantheses;
        }

        @Override
        public void addFilter(Filter filter) {
            this.filters.add(filter);
        }

        public void withParantheses() {
            this.parantheses = true;
        }

        @Override
        public void applyCmsId(String cmsId) {
            for (Filter filter : filters) {
                filter.applyCmsId(cmsId);
            }
        }

        @Override
        public void appendFilter(StringBuilder appendable) throws IOException {
            Iterator<Filter> parts = filters.iterator();
            if (parantheses) {
                appendable.append("(");
            }
            // An empty group renders nothing, or "()" when flagged.
            if (parts.hasNext()) {
                parts.next().appendFilter(appendable);

                while (parts.hasNext()) {
                    appendable.append(" ").append(operator.name()).append(" ");
                    parts.next().appendFilter(appendable);
                }
            }

            if (parantheses) {
                appendable.append(")");
            }
        }

        /**
         * Lets startGroup keep extending the same group, so a AND b AND c stays one flat group
         * instead of a nested chain.
         */
        @Override
        public boolean accept(GroupOp op) {
            return op == this.operator;
        }
    }

    /**
     * Leaf comparison rendered as field, a space, then operator and value from the strategy; value
     * is not final because applyCmsId may rewrite it.
     */
    private class BinaryOperator implements Filter {
        final NuageVspAttribute attribute;
        final BinaryOp operator;
        Object value;

        public BinaryOperator(NuageVspAttribute attribute, BinaryOp operator, Object value) {
            this.attribute = attribute;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public void appendFilter(StringBuilder appendable) throws IOException {
            filterBuilderStrategy.appendField(appendable, attribute);

            appendable.append(" ");
            filterBuilderStrategy.appendBinaryOperator(appendable, operator, value);
        }

        @Override
        public void applyCmsId(String cmsId) {
            // Only EQ comparisons on external-id fields are rewritten, and their value must be a
            // String. With cmsId "n": "vm1" becomes "vm1@n", "vm1@o" becomes "vm1@n", and "vm1@n"
            // is left as is.
            if (FilterProcessor.EXTERNAL_ID_FIELDS.contains(attribute) && operator == BinaryOp.EQ) {
                String externalId = (String) value;
                if (externalId.contains("@")) {
                    String oldCmsId = StringUtils.substringAfter(externalId, "@");
                    if (oldCmsId.equals(cmsId)) {
                        return;
                    }
                    value = StringUtils.substringBefore(externalId, "@");
                }
                value = value + "@" + cmsId;
            }
        }
    }

    /**
     * Holds the attribute until a comparison is chosen; each method attaches the leaf to the
     * filter that created this builder and returns that filter so the chain can go on.
     */
    public class BinaryOperatorBuilder {
        final NuageVspAttribute attribute;

        private BinaryOperatorBuilder(NuageVspAttribute attribute) {
            this.attribute = attribute;
        }

        public NuageVspFilter eq(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.EQ, value));
        }

        public NuageVspFilter gt(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.GT, value));
        }

        public NuageVspFilter lt(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.LT, value));
        }

        public NuageVspFilter ge(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.GE, value));
        }

        public NuageVspFilter le(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.LE, value));
        }

        public NuageVspFilter ne(Object value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.NE, value));
        }

        public NuageVspFilter startsWith(String value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.STARTS_WITH, value));
        }

        public NuageVspFilter endsWith(String value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.ENDS_WITH, value));
        }

        public NuageVspFilter contains(String value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.CONTAINS, value));
        }

        public NuageVspFilter like(String value) {
            return addFilter(new BinaryOperator(attribute, BinaryOp.LIKE, value));
        }
    }

    /**
     * Carries a prebuilt filter text that is emitted verbatim; applyCmsId hands the text to
     * FilterProcessor.processFilter to rewrite.
     */
    private static class LegacyFilter implements Filter {
        private String filter;

        private LegacyFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public void appendFilter(StringBuilder appendable) throws IOException {
            appendable.append(this.filter);
        }

        @Override
        public void applyCmsId(String cmsId) {
            this.filter = FilterProcessor.processFilter(this.filter, cmsId);
        }
    }

    /**
     * Root of the expression being built at the current bracket level; null until the first leaf
     * is added.
     */
    private Filter filter;
    /**
     * Roots of enclosing levels, pushed by op() and not() and popped by cp() and not(); while it
     * is non-empty, startGroup flags new groups for brackets.
     */
    private final LinkedList<Filter> filterStack = new LinkedList<>();

    public enum OrderType {
        ASC,
        DESC;
    }


    private class OrderBy {
        private final NuageVspAttribute attribute;
        private final OrderType type;

        public OrderBy(NuageVspAttribute attribute, OrderType type) {
            this.attribute = attribute;
            this.type = type;
        }

        public NuageVspAttribute getAttribute() {
            return attribute;
        }

        public OrderType getType() {
            return type;
        }

        public void appendOrderBy(StringBuilder appendable) throws IOException {
            filterBuilderStrategy.appendField(appendable, attribute);
            appendable.append(" ").append(type.name());
        }
    }

    private final LinkedList<OrderBy> orderByList = new LinkedList<>();
    /**
     * Used by toString until getFilterString or getOrderByString replaces it; the replacement
     * stays on this instance for later calls.
     */
    private FilterBuilderStrategy filterBuilderStrategy = new VspFilterBuilderStrategy(NuageVspApiVersion.CURRENT);

    interface FilterBuilderStrategy {
        void appendField(StringBuilder appendable, NuageVspAttribute attribute) throws IOException;

        void appendBinaryOperator(StringBuilder appendable, BinaryOp operator, Object value) throws IOException;
    }

    static class VspFilterBuilderStrategy implements FilterBuilderStrategy {
        private NuageVspApiVersion apiVersion;

        public VspFilterBuilderStrategy(NuageVspApiVersion apiVersion) {
            this.apiVersion = apiVersion;
        }

        /**
         * Output token for each of the ten BinaryOp values.
         */
        private static final EnumMap<BinaryOp, String> operatorMap = new EnumMap<>(BinaryOp.class);
        static {
            operatorMap.put(BinaryOp.EQ, "==");
            operatorMap.put(BinaryOp.NE, "!=");
            operatorMap.put(BinaryOp.LT, "lt");
            operatorMap.put(BinaryOp.LE, "le");
            operatorMap.put(BinaryOp.GT, "gt");
            operatorMap.put(BinaryOp.GE, "ge");
            operatorMap.put(BinaryOp.LIKE, "LIKE");
            operatorMap.put(BinaryOp.CONTAINS, "CONTAINS");
            operatorMap.put(BinaryOp.STARTS_WITH, "BEGINSWITH");
            operatorMap.put(BinaryOp.ENDS_WITH, "ENDSWITH");
        }

        @Override
        public void appendField(StringBuilder appendable, NuageVspAttribute attribute) throws IOException {
            appendable.append(attribute.getAttributeName());
        }

        @Override
        public void appendBinaryOperator(StringBuilder appendable, BinaryOp operator, Object value) throws IOException {
            // Strings are single-quoted, other values use toString, and null is written bare:
            // STARTS_WITH "web" gives "BEGINSWITH 'web'", GT 5 gives "gt 5", EQ null gives "==
            // null".
            appendable.append(operatorMap.get(operator)).append(" ");

            if (value instanceof CharSequence) {
                appendable.append("'");
                appendable.append(value.toString());
                appendable.append("'");
            } else if (value != null) {
                appendable.append(value.toString());
            } else {
                appendable.append("null");
            }
        }
    }

    /**
     * The first leaf becomes the root; after that the root must take children: a group appends,
     * NOT replaces its operand, and a comparison throws.
     */
    private NuageVspFilter addFilter(Filter aFilter) {
        if (filter != null) {
            filter.addFilter(aFilter);
        } else {
            filter = aFilter;
        }
        return this;
    }

    public static NuageVspFilter where() {
        return new NuageVspFilter();
    }

    public NuageVspFilter orderBy(NuageVspAttribute attribute, OrderType type) {
        orderByList.add(new OrderBy(attribute, type));
        return this;
    }

    public static BinaryOperatorBuilder where(NuageVspAttribute attribute) {
        return where().field(attribute);
    }

    /**
     * Runs the consumer against a fresh empty root, then restores the outer root and attaches NOT
     * of whatever the consumer built; the consumer's return value is ignored because it builds
     * through this instance.
     */
    public NuageVspFilter not(Function<NuageVspFilter, NuageVspFilter> consumer) {
        filterStack.push(filter);
        filter = null;
        consumer.apply(this);
        Filter currentFilter = filter;
        filter = filterStack.pop();
        addFilter(new UnaryOperator(UnaryOp.NOT, currentFilter));
        return this;
    }

    /**
     * Does nothing on an empty root or a group of the same operator. Otherwise the root becomes
     * the first child of a new group, and a group of the other operator is bracketed first: a == 1
     * AND b == 2 followed by or(c).eq(3) renders "(a == 1 AND b == 2) OR c == 3".
     */
    private NuageVspFilter startGroup(GroupOp op) {
        if (filter != null) {
            if (!filter.accept(op)) {
                if (filter instanceof GroupOperator) {
                    ((GroupOperator) filter).withParantheses();
                }
                filter = new GroupOperator(op, filter, !filterStack.isEmpty());
            }
        }
        return this;
    }

    public BinaryOperatorBuilder and(NuageVspAttribute attribute) {
        return and().field(attribute);
    }

    public NuageVspFilter and() {
        return startGroup(GroupOp.AND);
    }

    public BinaryOperatorBuilder or(NuageVspAttribute attribute) {
        return or().field(attribute);
    }

    public NuageVspFilter or() {
        return startGroup(GroupOp.OR);
    }

    public BinaryOperatorBuilder field(NuageVspAttribute attribute) {
        return new BinaryOperatorBuilder(attribute);
    }

    /**
     * Opens a bracket. The outer root must already take children, so call and() or or() first. For
     * example, where(a).eq(1).and().op().field(b).eq(2).or(c).eq(3).cp() gives "a == 1 AND (b == 2
     * OR c == 3)".
     */
    public NuageVspFilter op() {
        filterStack.push(filter);
        filter = null;
        return this;
    }

    /**
     * Closes the bracket opened by op(): the inner root is attached to the restored outer root, or
     * becomes the root if the outer was empty. Without a matching op(), pop throws
     * NoSuchElementException.
     */
    public NuageVspFilter cp() {
        Filter currentFilter = filter;
        filter = filterStack.pop();
        addFilter(currentFilter);
        return this;
    }

    /**
     * An empty filter is left unchanged.
     */
    public NuageVspFilter applyCmsId(String cmsId) {
        if (filter != null) {
            filter.applyCmsId(cmsId);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder appendable = new StringBuilder();

        try {
            filter.appendFilter(appendable);
        } catch (IOException ignore) {
            // Should never happen on StringBuilder
        }

        return appendable.toString();
    }

    public String getFilterString(NuageVspApiVersion apiVersion) {
        filterBuilderStrategy = new VspFilterBuilderStrategy(apiVersion);
        return toString();
    }

    public String getFilterString(FilterBuilderStrategy strategy) {
        filterBuilderStrategy = strategy;
        return toString();
    }

    public boolean hasOrderBy() {
        return ! orderByList.isEmpty();
    }

    public String getOrderByString(FilterBuilderStrategy strategy) {
        filterBuilderStrategy = strategy;
        return getOrderByString();
    }

    /**
     * Returns null rather than an empty string when nothing was ordered; otherwise entries follow
     * call order, for example "x ASC, y DESC".
     */
    public String getOrderByString() {
        if ( orderByList.isEmpty() ) {
            return null;
        }

        StringBuilder appendable = new StringBuilder();
        try {
            Iterator<OrderBy> orderBys = orderByList.iterator();
            if (orderBys.hasNext()) {
                orderBys.next().appendOrderBy(appendable);

                while (orderBys.hasNext()) {
                    appendable.append(", ");
                    orderBys.next().appendOrderBy(appendable);
                }
            }
        } catch (IOException ignore) {
            // Should never happen on StringBuilder
        }

        return appendable.toString();
    }

}
