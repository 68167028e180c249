/*
 * Stand-in for the platform's database of entity records: one in-memory table per entity number,
 * records kept by id in saving order. Loads give deep copies (entries and references too) typed
 * by the declared entity type, or by a bare type named after the entity when undeclared. Saving
 * gives a record or entry row with id 0/null a new id (on the caller's object too) and replaces
 * a stored record of the same id. Every change is told to the current transaction (TX) so that
 * a rollback can put it back.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** Empties every table (for a host or test starting afresh). */
    public synchronized void clear() {
        tables.clear();
    }

    /** Copies of the records meeting all filters, sorted by orderBy ("a asc, b desc") when given. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType type = typeOf(entity);
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject copy = copy(stored, type);
            if (QFilter.testAll(filters, copy)) {
                result.add(copy);
            }
        }
        Comparator<DynamicObject> order = comparator(orderBy);
        if (order != null) {
            result.sort(order);
        }
        return result;
    }

    public synchronized DynamicObject loadReference(String entity, Object id) {
        DynamicObject stored = table(entity).get(key(id));
        return stored == null ? null : copy(stored, typeOf(entity));
    }

    public synchronized int count(String entity, QFilter[] filters) {
        return load(entity, filters, null).size();
    }

    public synchronized void save(String entity, DynamicObject obj) {
        assignIds(obj);
        Object key = key(obj.getPkValue());
        LinkedHashMap<Object, DynamicObject> table = table(entity);
        DynamicObject previous = table.put(key, copy(obj, obj.getDynamicObjectType()));
        TX.addUndo(() -> restore(entity, key, previous));
    }

    private synchronized void restore(String entity, Object key, DynamicObject previous) {
        if (previous == null) {
            table(entity).remove(key);
        } else {
            table(entity).put(key, previous);
        }
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The declared type of an entity, or a bare type named after it. */
    public static DynamicObjectType typeOf(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return type != null ? type : new DynamicObjectType(entity);
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.isEmptyId(obj.getPkValue())) {
            obj.set("id", ID.genLongId());
        }
        for (Object value : obj.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number || (id instanceof String && ((String) id).trim().matches("-?\\d+"))) {
            return DynamicObject.toLong(id);
        }
        return id;
    }

    /** A deep copy of a record: entry rows, references, texts and dates are copied too. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getDataStorage().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rows.getDynamicObjectType()));
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                dst.getDataStorage().put(e.getKey(), copy(ref, ref.getDynamicObjectType()));
            } else if (value instanceof LocaleString) {
                dst.getDataStorage().put(e.getKey(), LocaleString.fromMap((LocaleString) value));
            } else if (value instanceof Date) {
                dst.getDataStorage().put(e.getKey(), new Date(((Date) value).getTime()));
            } else {
                dst.getDataStorage().put(e.getKey(), value);
            }
        }
        return dst;
    }

    /** Orders records by "path [asc|desc]" parts joined with commas; null for none. */
    public static Comparator<DynamicObject> comparator(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(QFilter.values(a, path).get(0),
                    QFilter.values(b, path).get(0));
            one = desc ? one.reversed() : one;
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    /**
     * Flat rows of the selected fields ("path" or "path as alias"), keyed by alias: a reference
     * gives its id, a multi-language text its current text. Selecting a field of an entry gives
     * one row per entry row meeting the filters (a record without rows still gives one).
     */
    public static List<Map<String, Object>> project(List<DynamicObject> records, String fields, QFilter[] filters) {
        List<String[]> selects = parseSelect(fields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            String entry = entryOf(record, selects);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null || record.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(record.getDynamicObjectType());
                    view.getDataStorage().putAll(record.getDataStorage());
                    DynamicObjectCollection one = new DynamicObjectCollection(row.getDynamicObjectType());
                    one.add(row);
                    view.getDataStorage().put(entry, one);
                    if (QFilter.testAll(filters, view)) {
                        views.add(view);
                    }
                }
            }
            for (DynamicObject view : views) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String[] select : selects) {
                    values.put(select[1], QFilter.values(view, select[0]).get(0));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** {path, alias} of each selected field. */
    public static List<String[]> parseSelect(String fields) {
        List<String[]> selects = new ArrayList<>();
        for (String field : fields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            selects.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return selects;
    }

    private static String entryOf(DynamicObject record, List<String[]> selects) {
        for (String[] select : selects) {
            int dot = select[0].indexOf('.');
            if (dot > 0 && !record.getDataStorage().containsKey(select[0])
                    && record.get(select[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return select[0].substring(0, dot);
            }
        }
        return null;
    }
}
