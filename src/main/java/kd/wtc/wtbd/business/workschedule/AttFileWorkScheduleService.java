/*
 * Offers two checks on the work schedules assigned to attendance files. queryAttFileWorkSchEntry
 * picks the earliest or latest work-schedule assignment of one file and loads that schedule's day
 * entries in a date range. It requires exactly one entry per day and returns those entries
 * together with the shifts they reference. checkAttFileWorkSchedule compares each requested
 * assignment range against the schedule's generated range (floorgendate to ceilinggendate) and
 * reports the first uncovered span per key as a localized error message. The schedule, entry and
 * shift helpers are created once per instance and shared by both methods.
 */
package kd.wtc.wtbd.business.workschedule;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchCheckReq;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchCheckRes;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchEntryReq;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchEntryRes;
import kd.wtc.wtbd.common.entity.workschedule.WorkScheduleNewEntry;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.IAttFileScheduleSrevice;
import kd.wtc.wtbs.common.bean.annotations.SingletonBean;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

/**
 * 考勤档案工作日历相关能力提供者
 */
@SingletonBean
public class AttFileWorkScheduleService {

    private static final Log LOG = LogFactory.getLog(AttFileWorkScheduleService.class);

    /**
     * Resolved from the application context when the class loads; getInstance always returns this
     * bean.
     */
    private static final AttFileWorkScheduleService INS = WTCAppContextHelper.getBean(AttFileWorkScheduleService.class);

    public static AttFileWorkScheduleService getInstance() {
        return INS;
    }

    private final HRBaseServiceHelper workScheduleHelper = HRBaseServiceHelper.create("wtbd_workschedule");
    private final HRBaseServiceHelper workScheduleEntryHelper = HRBaseServiceHelper.create("wtbd_workscheduleentryq");
    private final HRBaseServiceHelper shiftHelper = HRBaseServiceHelper.create("wtbd_shift");

    public AttFileWorkSchEntryRes queryAttFileWorkSchEntry(AttFileWorkSchEntryReq attFileWorkSchReq) {
        LOG.info("调用queryAttFileWorkSchEntry开始，attFIleWorkSchReq:{}", attFileWorkSchReq);
        // The same message is returned for every failure path of this method: no assignment, no
        // entries, or a wrong entry count.
        String message = ResManager.loadKDString("该人员档案没有入职/离职当月全部计划排班。", "AttFileWorkScheduleService_01", "wtc-wtbd-business", new Object[0]);
        IAttFileScheduleSrevice scheduleService = AttFileScheduleServiceImpl.getInstance();
        // Fetches WS-type schedule assignments for a single attendance file boid and then reads
        // that boid's list from the returned map.
        Map<Long, List<DynamicObject>>  attFileScheduleMap = scheduleService.queryAttFileSchedule(
                Lists.newArrayList(attFileWorkSchReq.getAttFileBoid()),
                AttFileScheduleEnum.WS, false);

        List<DynamicObject> schedules = attFileScheduleMap.get(attFileWorkSchReq.getAttFileBoid());
        if (CollectionUtils.isEmpty(schedules)) {
            return AttFileWorkSchEntryRes.fial(message);
        }
        // Sorts assignments by bsed ascending. A DIMISSION query takes the last, latest-starting
        // one, and any other query type takes the first. For example, with three assignments a
        // DIMISSION query uses index 2.
        schedules.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
        int index = "DIMISSION".equals(attFileWorkSchReq.getQueryType()) ? schedules.size() - 1 : 0;

        DynamicObject attWs = schedules.get(index);

        // Both date bounds are inclusive, and entries are matched by the chosen assignment's
        // ws.id.
        QFilter qFilter = new QFilter("fid", "=", attWs.getLong("ws.id"))
                .and("workdate", "<=", attFileWorkSchReq.getEndDate())
                .and("workdate", ">=", attFileWorkSchReq.getStartDate());
        DynamicObject[] entryList = workScheduleEntryHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // The expected count is one more than daysBetween. So for a range from the 1st to the
        // 31st, if daysBetween gives 30, then 31 entries are required.
        int daysBetween = WTCDateUtils.daysBetween(attFileWorkSchReq.getStartDate(), attFileWorkSchReq.getEndDate()) + 1;
        // A missing day, or any count that differs from the expected number of days, fails the
        // query rather than returning a partial calendar.
        if(entryList.length ==0 || entryList.length != daysBetween){
            return AttFileWorkSchEntryRes.fial(message);
        }
        Set<Long> shiftIds = Sets.newHashSet();
        List<WorkScheduleNewEntry> workEntries = Lists.newArrayList();
        // Each entry keeps its work date, date type and date property. Shift ids are only
        // collected here so the matching shifts can be returned as a separate list.
        Arrays.stream(entryList).forEach(entry -> {
            shiftIds.add(entry.getLong("shiftid"));
            WorkScheduleNewEntry workEntry = new WorkScheduleNewEntry();
            workEntry.setWorkDate(entry.getDate("workdate"));
            workEntry.setDateTypeId(entry.getLong("datetype.id"));
            workEntry.setDatePropertyId(entry.getLong("datepropertyid.id"));
            workEntries.add(workEntry);
        });

        QFilter shiftFilter = new QFilter("id", "in", shiftIds);
        String shiftProperties = String.join(",", "id", "name", "number");
        // Only id, name and number of the shifts are loaded.
        DynamicObject[] shifts = shiftHelper.query(shiftProperties, new QFilter[]{shiftFilter});
        return new AttFileWorkSchEntryRes()
                .setSuccess(true)
                .setShiftInfos(Arrays.asList(shifts))
                .setWorkScheduleNewEntries(workEntries);
    }

    public Map<Long, AttFileWorkSchCheckRes> checkAttFileWorkSchedule(Map<Long, List<AttFileWorkSchCheckReq>> workSchCheckReqsMap) {
        Map<Long, AttFileWorkSchCheckRes> retMap = Maps.newHashMapWithExpectedSize(workSchCheckReqsMap.size());
        String properties = String.join(",", "id", "name", "floorgendate", "ceilinggendate");
        // Loads every schedule referenced under any key in a single query, rather than querying
        // once per request.
        DynamicObject[] workSchDyArr = workScheduleHelper.queryOriginalArray(properties, new QFilter[]{
                new QFilter("id", "in", workSchCheckReqsMap.values().stream()
                        .flatMap(Collection::stream)
                        .map(AttFileWorkSchCheckReq::getScheduleId)
                        .collect(Collectors.toSet()))});
        // If the same id appears twice, the later row wins.
        Map<Long, DynamicObject> workSchDyMap = Arrays.stream(workSchDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        Function.identity(),
                        (o1, o2) -> o2));

        for (Map.Entry<Long, List<AttFileWorkSchCheckReq>> entry : workSchCheckReqsMap.entrySet()) {
            AttFileWorkSchCheckRes attFileWorkSchCheckRes = new AttFileWorkSchCheckRes();
            attFileWorkSchCheckRes.setMessages(Lists.newArrayList());
            List<AttFileWorkSchCheckReq> attFileWorkSchCheckReqList = entry.getValue();
            // Sorts the caller's list in place by start date. Because each failure breaks the
            // loop, only the earliest uncovered span is reported for a key.
            attFileWorkSchCheckReqList.sort(Comparator.comparing(d -> d.getStartDate()));
            for (AttFileWorkSchCheckReq workSchCheckReq : attFileWorkSchCheckReqList) {
                DynamicObject workScheduleDyn = workSchDyMap.get(workSchCheckReq.getScheduleId());
                List<String> messages = attFileWorkSchCheckRes.getMessages();
                // A schedule id with no loaded record adds a fixed message and stops checking that
                // key.
                if (workScheduleDyn == null) {
                    LOG.warn("根据ID未查询到工作日程表");
                    messages.add("workSchData is null");
                    break;
                }
                Date genStartDate = workScheduleDyn.getDate("floorgendate");
                // Generation starts after the requested start, so the uncovered span runs from the
                // requested start to the day before floorgendate, capped at the requested end. For
                // a request of Jan 1–31: a floor of Jan 10 reports Jan 1–9, and a floor of Feb 5
                // reports Jan 1–31.
                if (genStartDate.after(workSchCheckReq.getStartDate())) {
                    Date endDate;
                    if (genStartDate.compareTo(workSchCheckReq.getEndDate()) > 0) {
                        endDate = workSchCheckReq.getEndDate();
                    } else {
                        endDate = WTCDateUtils.addDays(genStartDate, -1);
                    }
                    String errMsg = getCheckErrMgs(workSchCheckReq, workScheduleDyn, workSchCheckReq.getStartDate(), endDate);
                    messages.add(errMsg);
                    break;
                }
                Date genEndDate = workScheduleDyn.getDate("ceilinggendate");
                // Generation ended before the requested start, so the whole requested range is
                // reported.
                if (genEndDate.before(workSchCheckReq.getStartDate())) {
                    String errMsg = getCheckErrMgs(workSchCheckReq, workScheduleDyn, workSchCheckReq.getStartDate(), workSchCheckReq.getEndDate());
                    messages.add(errMsg);
                    break;
                }
                // A request flagged latest skips the end check. Otherwise the span after
                // ceilinggendate is reported; for example, a ceiling of Jan 20 against a request
                // ending Jan 31 reports Jan 21–31.
                if (!workSchCheckReq.getLatest() && genEndDate.before(workSchCheckReq.getEndDate())) {
                    Date startDate = WTCDateUtils.addDays(genEndDate, 1);
                    String errMsg = getCheckErrMgs(workSchCheckReq, workScheduleDyn, startDate, workSchCheckReq.getEndDate());
                    messages.add(errMsg);
                    break;
                }
            }
            // Success is true exactly when no message was added for this key.
            attFileWorkSchCheckRes.setSuccess(WTCCollections.isEmpty(attFileWorkSchCheckRes.getMessages()));

            retMap.put(entry.getKey(), attFileWorkSchCheckRes);
        }
        return retMap;
    }

    /**
     * Fills placeholders {0} and {1} with the start and end dates, formatted with the system time
     * zone and the user's date format, and {2} with the schedule's name.
     */
    private String getCheckErrMgs(AttFileWorkSchCheckReq workSchCheckReq, DynamicObject workScheduleDyn, Date startDate, Date endDate) {
        String errMsgFmt = ResManager.loadKDString("考勤档案在{0}至{1}日期范围内，工作日程表“{2}”未生成班次数据，将会导致核算报错，请及时更新工作日程表（错误码：E2001）。", "AttFileWorkScheduleService_02", "wtc-wtbd-business", new Object[0]);
        return MessageFormat.format(errMsgFmt,
                WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate),
                WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate),
                workScheduleDyn.getString("name"));
    }
}
