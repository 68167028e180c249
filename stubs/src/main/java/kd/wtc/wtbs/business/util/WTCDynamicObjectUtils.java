/*
 * Stand-in for the attendance base module's dynamic-object utilities. queryIdNameMap reads id and
 * name of the given records of an entity from the store and maps each found id to its name.
 */
package kd.wtc.wtbs.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCDynamicObjectUtils {

    public static Map<Long, String> queryIdNameMap(String entityNumber, Collection<Long> ids) {
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> idNameMap = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            idNameMap.put(row.getLong("id"), row.getString("name"));
        }
        return idNameMap;
    }
}
