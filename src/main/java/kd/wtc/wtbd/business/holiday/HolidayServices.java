/*
 * Holiday lookups of the base-data module. queryHolidayNameMap reads the id and name of the given
 * holidays (wtbd_holiday) in one query and maps each found id to its name; ids with no record are
 * left out of the map.
 */
package kd.wtc.wtbd.business.holiday;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 节假日服务
 */
public class HolidayServices {

    private static final HRBaseServiceHelper HOLIDAY_HELPER = new HRBaseServiceHelper("wtbd_holiday");

    /**
     * 节假日名称 key:节假日ID,value:节假日名称
     */
    public static Map<Long, String> queryHolidayNameMap(Set<Long> holidayIds) {
        DynamicObject[] holidays = HOLIDAY_HELPER.queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", holidayIds)});
        Map<Long, String> nameMap = new HashMap<>(holidays.length);
        for (DynamicObject dy : holidays) {
            nameMap.put(dy.getLong("id"), dy.getString("name"));
        }
        return nameMap;
    }
}
