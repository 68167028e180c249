/*
 * Stand-in for the attendance base module's shift service. getShiftEvalVoHisMapByBoIds reads the
 * versions of the given shifts from the wtbd_shift records in the store: every version carries the
 * shift's boid (the main record's own id), its effective range bsed..bsled, name, number, the off
 * flag "off", "starttime"/"endtime" as seconds from midnight and the detail rows "shiftentry".
 * genShiftPeriodDesc gives a shift's period such as 09:00-18:00.
 */
package kd.wtc.wtbs.business.shift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.Shift;

public class ShiftService {

    private static final ShiftService INSTANCE = new ShiftService();

    private final HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper("wtbd_shift");

    public static ShiftService getInstance() {
        return INSTANCE;
    }

    /**
     * key: shift boid, value: its versions by version id, ordered by bsed.
     */
    public Map<Long, Map<Long, Shift>> getShiftEvalVoHisMapByBoIds(Set<Long> boIds) {
        DynamicObject[] versions = shiftHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds)});
        Arrays.sort(versions, Comparator.comparing(dy -> dy.getDate("bsed")));
        Map<Long, Map<Long, Shift>> result = new HashMap<>(boIds.size());
        for (DynamicObject version : versions) {
            Shift shift = new Shift();
            shift.setName(version.getString("name"));
            shift.setNumber(version.getString("number"));
            shift.setBsed(version.getDate("bsed"));
            shift.setBsled(version.getDate("bsled"));
            shift.setOff(version.getBoolean("off"));
            shift.setStartTime(version.getInt("starttime"));
            shift.setEndTime(version.getInt("endtime"));
            shift.setShiftDetailList(new ArrayList<>(version.getDynamicObjectCollection("shiftentry")));
            result.computeIfAbsent(version.getLong("boid"), k -> new LinkedHashMap<>()).put(version.getLong("id"), shift);
        }
        return result;
    }

    /**
     * "HH:mm" of the start and end time joined by the separator; an off shift has no period.
     */
    public String genShiftPeriodDesc(Shift shift, String separator) {
        if (shift.isOff()) {
            return "";
        }
        return formatTime(shift.getStartTime()) + separator + formatTime(shift.getEndTime());
    }

    private static String formatTime(int seconds) {
        return String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }
}
