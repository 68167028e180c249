/*
 * Stand-in for the attendance base module's attendance-file schedule service. The assignments are
 * wtp_attfileschedule records in the store: "attfileboid" (the file's boid), "type" (the
 * AttFileScheduleEnum code, e.g. WS), "ws" (the wtbd_workschedule assigned) and the range
 * "bsed".."bsled". The store keeps no history versions of assignments, so includeHis adds nothing.
 */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;

public class AttFileScheduleServiceImpl implements IAttFileScheduleSrevice {

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    private final HRBaseServiceHelper attFileScheduleHelper = new HRBaseServiceHelper("wtp_attfileschedule");

    public static IAttFileScheduleSrevice getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> attFileBoids, AttFileScheduleEnum scheduleType, boolean includeHis) {
        QFilter filter = new QFilter("attfileboid", "in", attFileBoids)
                .and("type", "=", scheduleType.getCode());
        DynamicObject[] schedules = attFileScheduleHelper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, List<DynamicObject>> result = new HashMap<>(attFileBoids.size());
        for (DynamicObject schedule : schedules) {
            result.computeIfAbsent(schedule.getLong("attfileboid"), k -> new ArrayList<>()).add(schedule);
        }
        return result;
    }
}
