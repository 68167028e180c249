/*
 * Date-type lookups of the base-data module. queryDateAttributeName (named so by its callers)
 * reads the id and name of the given date types (wtbd_datetype) in one query and maps each found
 * id to its name; ids with no record are left out of the map.
 */
package kd.wtc.wtbd.business.datetype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 日期类型服务
 */
public class DateTypeServices {

    private static final HRBaseServiceHelper DATE_TYPE_HELPER = new HRBaseServiceHelper("wtbd_datetype");

    /**
     * 日期类型名称 key:日期类型ID,value:日期类型名称
     */
    public static Map<Long, String> queryDateAttributeName(Set<Long> dateTypeIds) {
        DynamicObject[] dateTypes = DATE_TYPE_HELPER.queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", dateTypeIds)});
        Map<Long, String> nameMap = new HashMap<>(dateTypes.length);
        for (DynamicObject dy : dateTypes) {
            nameMap.put(dy.getLong("id"), dy.getString("name"));
        }
        return nameMap;
    }
}
