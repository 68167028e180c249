/*
 * Stand-in for the platform's HRBaseServiceHelper: reads and writes the records of one entity in
 * the in-memory store (kd.bos.orm.impl.DataStore). Loads give copies, so nothing changes until
 * saved; saving gives new records and new entry rows their ids.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DataStore.typeOf(entityName));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.get().load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> found = DataStore.get().load(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject loadSingle(Object id) {
        return DataStore.get().loadReference(entityName, id);
    }

    /** Whole records (every field, not only the selected ones) meeting the filters. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    /** Flat rows keyed by the selected paths (or aliases); a reference field gives its id. */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = DataStore.project(DataStore.get().load(entityName, filters, orderBy), fields, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = new DynamicObject(new DynamicObjectType(entityName));
            result[i].getDataStorage().putAll(rows.get(i));
        }
        return result;
    }

    public DynamicObject queryOriginalOne(String fields, Object id) {
        DynamicObject[] rows = queryOriginalArray(fields, new QFilter[] {new QFilter("id", "=", id)});
        return rows.length == 0 ? null : rows[0];
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.get().count(entityName, filters);
    }

    public Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.get().save(entityName, obj);
        }
        return objs;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject obj) {
        DataStore.get().save(entityName, obj);
        return obj;
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }
}
