/*
 * Date-attribute lookups of the base-data module. queryDateAttributeName reads the id and name of
 * the given date attributes (wtbd_dateattribute) in one query and maps each found id to its name;
 * ids with no record are left out of the map.
 */
package kd.wtc.wtbd.business.dateattr;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 日期属性服务
 */
public class DateAttributeServices {

    private static final HRBaseServiceHelper DATE_ATTRIBUTE_HELPER = new HRBaseServiceHelper("wtbd_dateattribute");

    /**
     * 日期属性名称 key:日期属性ID,value:日期属性名称
     */
    public static Map<Long, String> queryDateAttributeName(Set<Long> dateAttributeIds) {
        DynamicObject[] dateAttributes = DATE_ATTRIBUTE_HELPER.queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", dateAttributeIds)});
        Map<Long, String> nameMap = new HashMap<>(dateAttributes.length);
        for (DynamicObject dy : dateAttributes) {
            nameMap.put(dy.getLong("id"), dy.getString("name"));
        }
        return nameMap;
    }
}
