/*
 * Stand-in for the platform's DynamicObject: an open map of values by property name.
 * Dotted paths walk references (another DynamicObject, or a bare id) and entries (the first row).
 * A reference held as a bare id answers "x.id" with the id; deeper paths load the referenced
 * record from the stand-in store when the type declares the base entity.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.DataStore;

public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType != null ? dynamicObjectType : new DynamicObjectType("DynamicObject");
    }

    public DynamicObject(DynamicObjectType dynamicObjectType, boolean isQueryObj) {
        this(dynamicObjectType);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            if (dynamicObjectType.getProperty(name) instanceof EntryProp) {
                return getDynamicObjectCollection(name);
            }
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object value = get(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (value == null) {
            return null;
        }
        if ("id".equals(rest)) {
            return value;
        }
        DynamicObject ref = loadReference(head, value);
        return ref == null ? null : ref.get(rest);
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicProperty property = dynamicObjectType.getProperty(name);
            return property != null && property.getPropertyType() == String.class ? "" : null;
        }
        if (value instanceof LocaleString) {
            String text = ((LocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof Map) {
            LocaleString ls = new LocaleString();
            ((Map<?, ?>) value).forEach((k, v) -> ls.put(String.valueOf(k), v == null ? null : v.toString()));
            return ls;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (isEmptyId(value)) {
            return null;
        }
        String refName = name.substring(name.lastIndexOf('.') + 1);
        DynamicObject owner = name.indexOf('.') > 0 ? ownerOf(name) : this;
        DynamicObject ref = owner == null ? null : owner.loadReference(refName, value);
        if (ref == null) {
            DynamicProperty property = owner == null ? null : owner.dynamicObjectType.getProperty(refName);
            String typeName = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : refName;
            ref = new DynamicObject(new DynamicObjectType(typeName));
            ref.set("id", value);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object value = get(name);
            return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
        }
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = dynamicObjectType.getProperty(name);
        DynamicObjectType itemType = property instanceof EntryProp ? ((EntryProp) property).getItemType()
                : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                if (row instanceof DynamicObject) {
                    rows.add((DynamicObject) row);
                }
            }
        }
        values.put(name, rows);
        return rows;
    }

    /** The values held, by property name (stand-in plumbing for the store and serialization). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }

    private DynamicObject ownerOf(String path) {
        Object owner = get(path.substring(0, path.lastIndexOf('.')));
        return owner instanceof DynamicObject ? (DynamicObject) owner : null;
    }

    /** A bare id under a declared basedata property is looked up in the store. */
    private DynamicObject loadReference(String name, Object id) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            return DataStore.get().loadReference(((BasedataProp) property).getBaseEntityId(), id);
        }
        return null;
    }

    /** True for Boolean true, a non-zero number, or the text "1" or "true" (any case). */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** Whether an id is unset: null, blank, or a number (or number text) equal to 0. */
    public static boolean isEmptyId(Object id) {
        return !(id instanceof String && !((String) id).trim().isEmpty()) && toLong(id) == 0L;
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }
}
