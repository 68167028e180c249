/*
 * Stand-in for the platform's ORM: queryDataSet reads the records of the in-memory store
 * (kd.bos.orm.impl.DataStore), keeps those meeting the filters, sorts them, takes the first
 * `top` rows and gives the selected paths as columns (a reference gives its id, a
 * multi-language text its text in the hinted language). A column's type comes from the declared
 * property at the end of the path, else from the values. A query entity reads its entity's records.
 * Within DB.timeout(seconds), a query that finds the time passed fails with BosErrorCode.sQLRWTimeOut.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.QueryTimeout;

public class ORM {

    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        String before = LocaleString.currentLang();
        if (hint.getLang() != null) {
            LocaleString.setCurrentLang(String.valueOf(hint.getLang()));
        }
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            String source = entityType instanceof QueryEntityType ? ((QueryEntityType) entityType).getEntityName() : entityName;
            List<DynamicObject> records = DataStore.get().load(source, filters, orderBys);
            List<Map<String, Object>> values = DataStore.project(records, selectFields, filters);
            if (top > 0 && values.size() > top) {
                values = values.subList(0, top);
            }
            List<String[]> selects = DataStore.parseSelect(selectFields);
            List<Field> fields = new ArrayList<>(selects.size());
            for (String[] select : selects) {
                Class<?> javaType = declaredType(DataStore.typeOf(source), select[0]);
                // A path with no declared property takes its type from the first non-null value in
                // the rows, and becomes String when every value is null or there are no rows, so
                // the same query can give different column types. A database instead gives each
                // column its declared type, whatever the rows hold.
                if (javaType == null) {
                    javaType = values.stream().map(row -> row.get(select[1])).filter(v -> v != null)
                            .findFirst().<Class<?>>map(Object::getClass).orElse(String.class);
                }
                fields.add(new Field(select[1], DataType.of(javaType), true));
            }
            RowMeta rowMeta = new RowMeta(fields);
            List<Row> rows = new ArrayList<>(values.size());
            for (Map<String, Object> value : values) {
                Object[] cells = new Object[fields.size()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = convert(value.get(fields.get(i).getAlias()), fields.get(i).getDataType());
                }
                rows.add(new Row(cells));
            }
            if (QueryTimeout.isExpired()) {
                throw new KDBizException(BosErrorCode.sQLRWTimeOut, new Object[0]);
            }
            return new DataSet(rowMeta, rows);
        } finally {
            LocaleString.setCurrentLang(before);
        }
    }

    /** The Java type of the declared property a path ends at (a reference: its id), or null. */
    private static Class<?> declaredType(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length && type != null; i++) {
            DynamicProperty property = type.getProperty(segs[i]);
            if (property == null) {
                return null;
            }
            boolean last = i == segs.length - 1;
            if (property instanceof BasedataProp) {
                if (last) {
                    return Long.class;
                }
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof EntryProp) {
                type = ((EntryProp) property).getItemType();
            } else {
                return last ? property.getPropertyType() : null;
            }
        }
        return null;
    }

    private static Object convert(Object value, DataType dataType) {
        if (value == null) {
            return null;
        }
        Class<?> javaType = dataType.getJavaType();
        if (javaType.isInstance(value)) {
            return value;
        }
        if (javaType == Long.class) {
            return DynamicObject.toLong(value);
        }
        if (javaType == Integer.class) {
            return (int) DynamicObject.toLong(value);
        }
        if (javaType == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        if (javaType == Boolean.class) {
            return DynamicObject.toBoolean(value);
        }
        if (javaType == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return javaType == String.class ? value.toString() : value;
    }
}
