/*
 * Turns work-schedule entries into view objects for the schedule form, then builds warning
 * messages from those view objects and shows them on a form view. The batch converters first
 * gather the ids of every holiday, date attribute, date type, shift and modifying user, run one
 * lookup per kind, and then convert entries in list order with the results. During conversion
 * validateVo picks the shift version valid on each work date and flags time overlaps between
 * neighbouring entries by writing both the current and the previous view object.
 * validateShiftDates and validateShiftOverlap read those flags back, and showConfirm displays the
 * resulting messages.
 */
package kd.wtc.wtbd.business.workschedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.business.dateattr.DateAttributeServices;
import kd.wtc.wtbd.business.datetype.DateTypeServices;
import kd.wtc.wtbd.business.holiday.HolidayServices;
import kd.wtc.wtbd.business.workschedule.shiftmode.ShiftModeService;
import kd.wtc.wtbd.common.entity.workschedule.WorkScheduleNewEntry;
import kd.wtc.wtbd.common.entity.workschedule.WorkScheduleNewEntryVo;
import kd.wtc.wtbs.business.shift.ShiftService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.customcontrol.shiftmode.ShiftModeCell;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

/**
 * @Description 工作计划表单助手类.
 */
public class WorkScheduleFormHelper {

    /**
     * Each map value is converted on its own, but all groups share one set of lookups, so the
     * number of queries does not grow with the number of groups; overlap checks never cross from
     * one group's list to another.
     */
    public static Map<Long,List<WorkScheduleNewEntryVo>> batchConvert2VoListMap(Map<Long,List<WorkScheduleNewEntry>> listMap) {
        //先批量查询基础数据
        Set<Long> holidayIdSet = new HashSet<>(16);
        Set<Long> datePropertyIdSet = new HashSet<>(16);
        Set<Long> dateTypeIdSet = new HashSet<>(16);
        Set<Long> shiftIdSet = new HashSet<>(16);
        // Flattening all groups is only for collecting ids; the grouped map is still used for the
        // actual conversion below.
        List<WorkScheduleNewEntry> list = listMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        for (WorkScheduleNewEntry entry : list) {
            String holidayIdStr = entry.getHolidayId();
            if (HRStringUtils.isNotEmpty(holidayIdStr)) {
                // Holiday ids are stored as one comma-separated string, for example "11,12" gives
                // ids 11 and 12; every piece must parse as a long, or Long.parseLong throws and
                // the whole batch fails.
                String[] split = holidayIdStr.split(",");
                for (String str : split) {
                    long id = Long.parseLong(str);
                    holidayIdSet.add(id);
                }
            }
            // Unlike date types, a zero date-property id and a zero shift id are still added to
            // the query sets.
            datePropertyIdSet.add(entry.getDatePropertyId());
            long dateTypeId = entry.getDateTypeId();
            if (dateTypeId != 0L) {
                dateTypeIdSet.add(entry.getDateTypeId());
            }
            shiftIdSet.add(entry.getShiftId());
        }
        Map<Long, String> holidayNameMap = HolidayServices.queryHolidayNameMap(holidayIdSet);
        Map<Long, String> dateAttributeNameMap = DateAttributeServices.queryDateAttributeName(datePropertyIdSet);
        Map<Long, String> dateTypeNameMap = DateTypeServices.queryDateAttributeName(dateTypeIdSet);
        ShiftService shiftService = ShiftService.getInstance();
        Map<Long, Map<Long, Shift>> shiftMap = shiftService.getShiftEvalVoHisMapByBoIds(shiftIdSet);

        // A modifier id of 0 is left out of the user query; such entries later fall back to an
        // empty modifier name.
        List<Long> sysUserIds = list.stream().map(WorkScheduleNewEntry::getEmodifierid)
                .filter(id -> id != 0L)
                .collect(Collectors.toList());
        Map<Long, String> userNameMap = WTCDynamicObjectUtils.queryIdNameMap("bos_user", sysUserIds);

        // Group keys are kept unchanged, so the result has exactly the same keys as the input map.
        Map<Long,List<WorkScheduleNewEntryVo>> listVoMap = Maps.newHashMapWithExpectedSize(listMap.size());
        for (Map.Entry<Long,List<WorkScheduleNewEntry>> entry : listMap.entrySet()){
            listVoMap.put(entry.getKey(),getWorkScheduleNewEntryVos(entry.getValue(), holidayNameMap, dateAttributeNameMap, dateTypeNameMap, shiftMap, userNameMap));
        }
        return listVoMap;
    }

    /**
     * Builds view objects in list order from maps that were already queried; the order matters
     * because each entry is compared with the one just before it.
     */
    private static List<WorkScheduleNewEntryVo> getWorkScheduleNewEntryVos(List<WorkScheduleNewEntry> list, Map<Long, String> holidayNameMap,
                                                                           Map<Long, String> dateAttributeNameMap, Map<Long, String> dateTypeNameMap,
                                                                           Map<Long, Map<Long, Shift>> shiftMap, Map<Long, String> userNameMap) {
        List<WorkScheduleNewEntryVo> voList = new ArrayList<>(list.size());
        //前后两个班次是否在同一天重复的判断
        Shift[] hisShifts = new Shift[list.size()];
        // validateVo reads voList.get(i - 1), so the current view object must be added only after
        // that call, as happens at the end of each pass.
        for (int i = 0; i < list.size(); i++) {
            WorkScheduleNewEntry entry = list.get(i);
            WorkScheduleNewEntryVo entryVo = new WorkScheduleNewEntryVo();
            String holidayIdStr = entry.getHolidayId();
            List<String> holidayTagList = Lists.newArrayList();
            if (HRStringUtils.isNotEmpty(holidayIdStr)) {
                String[] split = holidayIdStr.split(",");
                for (String str : split) {
                    long id = Long.parseLong(str);
                    // A holiday id with no name in the map adds a null tag rather than being
                    // skipped, so the tag count always equals the id count.
                    holidayTagList.add(holidayNameMap.get(id));
                }
            }
            entryVo.setHolidayTagList(holidayTagList);
            entryVo.setEnable(1);

            String emodifytimestr = "";
            if (entry.getEmodifytime() != null) {
                emodifytimestr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(entry.getEmodifytime());
            }
            entryVo.setEmodifytimestr(emodifytimestr);
            // A missing user, or id 0, gives an empty string rather than null.
            String emodifierName = userNameMap.get(entry.getEmodifierid());
            if (HRStringUtils.isEmpty(emodifierName)) {
                emodifierName = "";
            }
            entryVo.setEmodifierName(emodifierName);
            validateVo(shiftMap, hisShifts, entry, entryVo, i, voList);
            entryVo.setWorkDate(entry.getWorkDate());
            entryVo.setWorkDateStr(entry.getWorkDateStr());
            // DAY_OF_MONTH comes from a Calendar in the default time zone and locale; for a work
            // date of the 15th this gives 15.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(entry.getWorkDate());
            entryVo.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            // Entries with date type 0 were never queried, so this lookup simply returns whatever
            // the map holds for 0, normally nothing.
            entryVo.setDateType(dateTypeNameMap.get(entry.getDateTypeId()));
            entryVo.setDateAttribute(dateAttributeNameMap.get(entry.getDatePropertyId()));
            voList.add(entryVo);
        }
        return voList;
    }

    /**
     * Collects ids exactly as the map variant does, but the lookups are made inside the overload
     * it delegates to, so the whole list is treated as one sequence for overlap checks.
     */
    public static List<WorkScheduleNewEntryVo> batchConvert2VoList(List<WorkScheduleNewEntry> list) {
        //先批量查询基础数据
        Set<Long> holidayIdSet = new HashSet<>(16);
        Set<Long> datePropertyIdSet = new HashSet<>(16);
        Set<Long> dateTypeIdSet = new HashSet<>(16);
        Set<Long> shiftIdSet = new HashSet<>(16);

        for (WorkScheduleNewEntry entry : list) {
            String holidayIdStr = entry.getHolidayId();
            if (HRStringUtils.isNotEmpty(holidayIdStr)) {
                String[] split = holidayIdStr.split(",");
                for (String str : split) {
                    long id = Long.parseLong(str);
                    holidayIdSet.add(id);
                }
            }
            datePropertyIdSet.add(entry.getDatePropertyId());
            long dateTypeId = entry.getDateTypeId();
            if (dateTypeId != 0L) {
                dateTypeIdSet.add(entry.getDateTypeId());
            }
            shiftIdSet.add(entry.getShiftId());
        }

        return getWorkScheduleNewEntryVos(list, holidayIdSet, datePropertyIdSet, dateTypeIdSet,
                shiftIdSet);
    }

    /**
     * Runs one lookup per kind of base data and then repeats the per-entry conversion of the map
     * variant; changes to one loop usually need the same change in the other.
     */
    private static List<WorkScheduleNewEntryVo> getWorkScheduleNewEntryVos(List<WorkScheduleNewEntry> list,
                                                                           Set<Long> holidayIdSet, Set<Long> datePropertyIdSet,
                                                                           Set<Long> dateTypeIdSet, Set<Long> shiftIdSet) {

        //节假日名称 key:节假日ID,value:节假日名称
        Map<Long, String> holidayNameMap = HolidayServices.queryHolidayNameMap(holidayIdSet);
        //日期属性名称 key:日期属性ID,value:日期属性名称
        Map<Long, String> dateAttributeNameMap = DateAttributeServices
                .queryDateAttributeName(datePropertyIdSet);
        //日期类型名称 key:日期类型ID,value:日期类型名称
        Map<Long, String> dateTypeNameMap = DateTypeServices.queryDateAttributeName(dateTypeIdSet);
        //班次信息 key:班次ID,value:该班次的历史版本
        ShiftService shiftService = ShiftService.getInstance();
        Map<Long, Map<Long, Shift>> shiftMap = shiftService
                .getShiftEvalVoHisMapByBoIds(shiftIdSet);
        //数据容器
        List<WorkScheduleNewEntryVo> voList = new ArrayList<>(list.size());

        List<Long> sysUserIds = list.stream().map(WorkScheduleNewEntry::getEmodifierid)
                .filter(id -> id != 0L)
                .collect(Collectors.toList());
        Map<Long, String> userNameMap = WTCDynamicObjectUtils.queryIdNameMap("bos_user", sysUserIds);
        //前后两个班次是否在同一天重复的判断
        Shift[] hisShifts = new Shift[list.size()];
        // Entries are handled in list order; only the entry directly before is compared for
        // overlap.
        for (int i = 0; i < list.size(); i++) {
            WorkScheduleNewEntry entry = list.get(i);
            WorkScheduleNewEntryVo entryVo = new WorkScheduleNewEntryVo();
            String holidayIdStr = entry.getHolidayId();
            List<String> holidayTagList = Lists.newArrayList();
            if (HRStringUtils.isNotEmpty(holidayIdStr)) {
                String[] split = holidayIdStr.split(",");
                for (String str : split) {
                    long id = Long.parseLong(str);
                    holidayTagList.add(holidayNameMap.get(id));
                }
            }
            entryVo.setHolidayTagList(holidayTagList);
            entryVo.setEnable(1);

            String emodifytimestr = "";
            if (entry.getEmodifytime() != null){
                emodifytimestr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(entry.getEmodifytime());
            }
            entryVo.setEmodifytimestr(emodifytimestr);
            String emodifierName = userNameMap.get(entry.getEmodifierid());
            if (HRStringUtils.isEmpty(emodifierName)) {
                emodifierName = "";
            }
            entryVo.setEmodifierName(emodifierName);
            validateVo(shiftMap, hisShifts, entry, entryVo, i, voList);
            entryVo.setWorkDate(entry.getWorkDate());
            entryVo.setWorkDateStr(entry.getWorkDateStr());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(entry.getWorkDate());
            entryVo.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            entryVo.setDateType(dateTypeNameMap.get(entry.getDateTypeId()));
            entryVo.setDateAttribute(dateAttributeNameMap.get(entry.getDatePropertyId()));
            voList.add(entryVo);
        }

        return voList;
    }

    /**
     * Chooses the shift version for the entry's work date, records whether it is effective, and
     * copies the shift's display fields onto the view object.
     */
    private static void validateVo(Map<Long, Map<Long, Shift>> shiftMap, Shift[] hisShifts, WorkScheduleNewEntry entry,
                                   WorkScheduleNewEntryVo entryVo, int index, List<WorkScheduleNewEntryVo> voList) {
        long shiftId = entry.getShiftId();
        // Every entry's shift id must be present in shiftMap; if it is not, the next line throws a
        // NullPointerException.
        Map<Long, Shift> hisShiftMap = shiftMap.get(shiftId);
        // A version matches when its start date is on or before the work date and its end date is
        // on or after it, so both bounds count; the first match in map order wins.
        Shift shift = hisShiftMap.values().stream().filter(val -> !entry.getWorkDate().before(val.getBsed()) && !entry.getWorkDate().after(val.getBsled())).findFirst().orElse(null);
        if(shift == null){
            entryVo.setShiftEffective(Boolean.FALSE);
            // With no valid version, the version stored under the shift id itself is used only for
            // display; hisShifts[index] stays null, which is why the overlap check below needs
            // both neighbours effective.
            shift = hisShiftMap.get(shiftId);
        } else {
            entryVo.setShiftEffective(Boolean.TRUE);
            // Kept by index so the next entry can compare against this one without searching
            // again.
            hisShifts[index] = shift;
        }
        // Both entries must be effective; otherwise hisShifts[index - 1] or hisShifts[index] could
        // be null.
        if(index > 0 && Boolean.TRUE.equals(voList.get(index - 1).getShiftEffective())
                && Boolean.TRUE.equals(entryVo.getShiftEffective())){
            ShiftModeCell prevShiftModeCell = ShiftModeService.getInstance().getShiftModeCell(new ShiftModeCell(), hisShifts[index - 1]);
            ShiftModeCell curShiftModeCell = ShiftModeService.getInstance().getShiftModeCell(new ShiftModeCell(), hisShifts[index]);
            boolean isOverlap =  ShiftModeService.getInstance().isOverLap(prevShiftModeCell, curShiftModeCell);
            WorkScheduleNewEntryVo prevVo = voList.get(index - 1);
            // An overlap flag already set on the previous entry by its own predecessor is kept, so
            // a false result here cannot clear it.
            if(!Boolean.TRUE.equals(prevVo.getShiftTimeOverLap())){
                prevVo.setShiftTimeOverLap(isOverlap);
            }
            entryVo.setShiftTimeOverLap(isOverlap);
            // Left means this entry overlaps the one before it, and right on the previous entry
            // means it overlaps the one after; an entry with both flags overlaps on both sides.
            entryVo.setShiftTimeOverLapLeft(isOverlap);
            prevVo.setShiftTimeOverLapRight(isOverlap);
        }
        // Shift stays null only when neither a dated version nor the fallback exists; the display
        // fields are then left unset.
        if (shift != null) {
            entryVo.setShiftName(shift.getName());
            entryVo.setShiftNumber(shift.getNumber());
            String shiftStartEndTimeStr = ShiftService.getInstance().genShiftPeriodDesc(shift, "-");
            entryVo.setStartEndTime(shiftStartEndTimeStr);
            entryVo.setOff(shift.isOff());
            entryVo.setShiftEntryList(shift.getShiftDetailList());
        }
    }

    //获取班次时间失效信息
    public static List<String> validateShiftDates(List<WorkScheduleNewEntryVo> voList){
        // A view object counts as not effective unless its flag is exactly TRUE, so a null flag
        // also produces a message with its date and shift name.
        return voList.stream().filter(vo -> !Boolean.TRUE.equals(vo.getShiftEffective())).map(vo -> ResManager.loadKDString("{0}下“{1}”的班次未生效，不可排班，请先调整后再操作。",
                "WorkScheduleEdit_16", "wtc-wtbd-business",
                new Object[]{WTCInteDateUtil.formatDateBySysTzAndUserFmt(vo.getWorkDate()), vo.getShiftName()})).collect(Collectors.toList());
    }

    //获取班次重叠信息
    public static List<String> validateShiftOverlap(List<WorkScheduleNewEntryVo> voList){
        // Only flagged entries are kept, so the indices below refer to this filtered list, not to
        // the original day order.
        List<WorkScheduleNewEntryVo> overlapVos = voList.stream().filter(vo -> Boolean.TRUE.equals(vo.getShiftTimeOverLap())).collect(Collectors.toList());
        List<String> messages = new ArrayList<>();
        // Each pass consumes a pair or a triple: the loop's own increment plus the jump inside the
        // body skip the entries already reported.
        for (int i = 0; i < overlapVos.size() - 1; i++) {
            WorkScheduleNewEntryVo vo = overlapVos.get(i);
            WorkScheduleNewEntryVo nextVo = overlapVos.get(i + 1);
            String message;
            // nextVo overlaps on both sides, so the three dates go into one message. For flagged
            // days D1, D2 and D3 where D2 has left and right set, the message names D2 with D1 and
            // D3, and i moves from 0 to 3, which ends the loop; when D3 also overlaps the day after
            // it, i moves to 2 so that D3 starts the next message.
            if(i < overlapVos.size() - 2 && Boolean.TRUE.equals(nextVo.getShiftTimeOverLapLeft())
                    && Boolean.TRUE.equals(nextVo.getShiftTimeOverLapRight())){
                message = ResManager.loadKDString("{0}与{1}，{2}班次存在时段重叠，请调整后再操作。",
                        "WorkScheduleEdit_18", "wtc-wtbd-business",
                        new Object[]{WTCInteDateUtil.formatDateBySysTzAndUserFmt(nextVo.getWorkDate()),
                                WTCInteDateUtil.formatDateBySysTzAndUserFmt(vo.getWorkDate()),
                                WTCInteDateUtil.formatDateBySysTzAndUserFmt(overlapVos.get(i + 2).getWorkDate())});
                // Together with the loop increment this advances by three, past the triple just
                // reported, or by two when its last day overlaps the next one too.
                i = Boolean.TRUE.equals(overlapVos.get(i + 2).getShiftTimeOverLapRight()) ? i + 1 : i + 2;
            } else {
                message = ResManager.loadKDString("{0}与{1}班次存在时段重叠，请调整后再操作。",
                        "WorkScheduleEdit_19", "wtc-wtbd-business",
                        new Object[]{WTCInteDateUtil.formatDateBySysTzAndUserFmt(vo.getWorkDate()),
                                WTCInteDateUtil.formatDateBySysTzAndUserFmt(nextVo.getWorkDate())});
                // Together with the loop increment this advances by two. For flagged days [D1, D2,
                // D5, D6] forming two separate pairs, the loop gives "D1 with D2" and then "D5
                // with D6".
                i = i + 1;
            }
            if(message != null){
                messages.add(message);
            }
        }
        return messages;
    }

    //警告弹窗
    public static void showConfirm(IFormView view, String title, List<String> messages){
        // A null or empty list shows nothing.
        if(CollectionUtils.isEmpty(messages)){
            return;
        }
        // A single message appears as a tip notification, while several are joined with line
        // breaks into one confirm box with only an OK button and no callback.
        if(messages.size() == 1){
            view.showTipNotification(messages.get(0));
        } else if(messages.size() > 1){
            view.showConfirm(title, String.join("\n", messages), MessageBoxOptions.OK, ConfirmTypes.Default,null);
        }
    }
}
