/*
 * Holds the attribute values of one entity type in an EnumMap keyed by attribute, with fluent
 * set/unset and typed get. The entity decides which attributes are allowed, checked only by
 * assertions, and which attributes hold the name and description. Values can also be rendered as
 * an AND-joined filter string. Two comparisons exist: equals needs the same entity and an equal
 * map, while entriesEqualTo checks only the other object's entries.
 */
package net.evdebex.vsp.acs.client.common.model;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.ObjectUtils;

public class NuageVspObject implements Serializable {
    /**
     * EnumMap iterates in enum declaration order, so toFilterString output order is stable
     * whatever the order of set calls.
     */
    private final EnumMap<NuageVspAttribute, Object> data;
    private final NuageVspEntity entity;
    private final Function<NuageVspAttribute, String> getAttributeValueFunction = this::get;

    public NuageVspObject(NuageVspEntity entity) {
        this.data = new EnumMap<>(NuageVspAttribute.class);
        this.entity = entity;
    }

    /**
     * Shallow copy: a separate map, but the same value objects.
     */
    public NuageVspObject copy() {
        NuageVspObject copy = new NuageVspObject(entity);
        copy.data.putAll(data);
        return copy;
    }

    public NuageVspObject(NuageVspEntity entity, String id) {
        this(entity);
        setId(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(NuageVspAttribute field) {
        assert(entity.hasAttribute(field));
        return (T) data.get(field);
    }

    public <T> T get(NuageVspAttribute field, T defaultValue) {
        // Guava's firstNonNull throws NullPointerException if both the stored value and
        // defaultValue are null.
        return MoreObjects.firstNonNull(get(field), defaultValue);
    }

    public NuageVspObject set(NuageVspAttribute field, Object value) {
        assert(entity.hasAttribute(field));
        data.put(field, value);
        return this;
    }

    public NuageVspObject unset(NuageVspAttribute field) {
        assert(entity.hasAttribute(field));
        data.remove(field);
        return this;
    }

    public boolean hasAttribute(NuageVspAttribute field) {
        return data.containsKey(field);
    }

    public NuageVspEntity getEntityType() {
        return entity;
    }

    public NuageVspObject setExternalId(String value) {
        return set(NuageVspAttribute.EXTERNAL_ID, value);
    }

    public void setId(String value) {
        set(NuageVspAttribute.ID, value);
    }

    public String getId() {
        return get(NuageVspAttribute.ID);
    }

    public String getExternalId() {
        return get(NuageVspAttribute.EXTERNAL_ID);
    }

    public String getName() {
        // Null when the entity has no name attribute or the value is unset, because Optional.map
        // turns a null lookup into empty.
        return entity.getNameAttribute().map(getAttributeValueFunction).orElse(null);
    }

    public String getDescription() {
        try {
            return entity.getDescriptionAttribute().map(getAttributeValueFunction).orElse(null);
        } catch (NullPointerException npe) {
            // A missing description is reported as null
            return null;
        }
    }

    /**
     * One-directional: only keys present in the other object are compared, using a null-safe
     * equals. This {ID=1, N=x} against other {ID=1} is true; swapped, it is false because this
     * lacks N.
     */
    public boolean entriesEqualTo(Object o) {
        if ( o == null || !(o instanceof NuageVspObject) ) {
            return false;
        }

        NuageVspObject other = (NuageVspObject) o;
        if (!entity.equals(other.getEntityType())) {
            return false;
        }

        for (Map.Entry<NuageVspAttribute, Object> entry : other.data.entrySet() ) {
            Object thisValue = data.get(entry.getKey());
            Object thatValue = entry.getValue();
            if (!ObjectUtils.equals(thisValue, thatValue)) {
                return false;
            }
        }
        return true;
    }

    public Set<Map.Entry<NuageVspAttribute, Object>> entrySet() {
        return data.entrySet();
    }

    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Entries are joined with " AND ", using double quotes for strings; an empty map gives "". For
     * example {ID="5", EXTERNAL_ID="vm"} gives something like id == "5" AND externalID BEGINSWITH
     * "vm".
     */
    public String toFilterString() {
        StringBuilder appendable = new StringBuilder();
        Iterator<Map.Entry<NuageVspAttribute, Object>> entryIterator = data.entrySet().iterator();
        if (entryIterator.hasNext()) {
            appendFilterString(appendable, entryIterator.next());

            while (entryIterator.hasNext()) {
                appendable.append(" AND ");
                appendFilterString(appendable, entryIterator.next());
            }
        }
        return appendable.toString();
    }

    private void appendFilterString(StringBuilder appendable, Map.Entry<NuageVspAttribute, Object> entry) {
        // External ids are matched by prefix and every other attribute by equality; a null value
        // throws NullPointerException at toString.
        String operator = (entry.getKey() == NuageVspAttribute.EXTERNAL_ID) ? " BEGINSWITH " : " == ";
        appendable.append(entry.getKey().getAttributeName());
        appendable.append(operator);
        Object value = entry.getValue();
        if (value instanceof CharSequence) {
            appendable.append('"').append((CharSequence)value).append('"');
        } else {
            appendable.append(value.toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof NuageVspObject)) {
            return false;
        }

        NuageVspObject that = (NuageVspObject) obj;

        return this == that || Objects.equals(entity, that.entity) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal objects have equal maps.
        return data.hashCode();
    }
}
