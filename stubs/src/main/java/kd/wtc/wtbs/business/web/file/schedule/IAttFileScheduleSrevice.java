/*
 * Stand-in for the attendance base module's service over the schedules assigned to attendance
 * files.
 */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;

public interface IAttFileScheduleSrevice {

    /**
     * The assignments of the given kind for each attendance file boid; a file without any is not
     * in the map. The lists may be changed by the caller.
     */
    Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> attFileBoids, AttFileScheduleEnum scheduleType, boolean includeHis);
}
