/*
 * Tests AttFileWorkScheduleService against the in-memory DataStore. queryAttFileWorkSchEntry
 * returns one attendance file's schedule entries and shift records for a date range, read from the
 * file's first assignment ("ENTRY") or its last one ("DIMISSION"). checkAttFileWorkSchedule
 * reports, for each map key, whether a schedule's generated window covers the requested ranges.
 * setUp rebuilds a single fixture that every test reads: W1, generated Jan 10-20 with entries on
 * all of January, and W2 with a single entry on Mar 1.
 */
package kd.wtc.wtbd.business.workschedule;

import static kd.testutil.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.DataStore;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchCheckReq;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchCheckRes;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchEntryReq;
import kd.wtc.wtbd.common.entity.workschedule.AttFileWorkSchEntryRes;

class AttFileWorkScheduleServiceTest {

    /**
     * Failure message the query returns when the chosen assignment lacks an entry for any
     * requested day, or when the file has no assignment at all.
     */
    private static final String NO_PLAN = "该人员档案没有入职/离职当月全部计划排班。";

    private static final long FILE = 500L;

    private final AttFileWorkScheduleService service = AttFileWorkScheduleService.getInstance();

    /**
     * Midnight in the system default zone, so the values equal the dates the service builds or
     * compares at day precision. WorkScheduleFormHelperTest imports it too.
     */
    static Date d(int month, int day) {
        return Date.from(LocalDate.of(2026, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }


    @BeforeEach
    void setUp() {
        // DataStore.get() is one shared store, so records from an earlier test would otherwise
        // leak into this one.
        DataStore.get().clear();
        // W1 generated Jan 10 - Jan 20, W2 from Mar 1; the file is on W1 from Jan 1, on W2 from Mar 1
        save("wtbd_workschedule", "id", 1L, "name", "W1", "floorgendate", d(1, 10), "ceilinggendate", d(1, 20));
        save("wtbd_workschedule", "id", 2L, "name", "W2", "floorgendate", d(3, 1), "ceilinggendate", d(3, 31));
        // W2's assignment is saved before W1's even though it starts later, yet the DIMISSION test
        // expects W2 as the last assignment.
        save("wtp_attfileschedule", "attfileboid", FILE, "type", "WS", "ws", 2L, "bsed", d(3, 1), "bsled", d(12, 31));
        save("wtp_attfileschedule", "attfileboid", FILE, "type", "WS", "ws", 1L, "bsed", d(1, 1), "bsled", d(2, 28));
        save("wtbd_shift", "id", 70L, "boid", 70L, "name", "Night", "number", "N");
        save("wtbd_shift", "id", 71L, "boid", 71L, "name", "Early", "number", "E");
        // Entries cover all of January while W1 is generated only Jan 10-20, so the query reads
        // entries outside the generation window. Odd days get Night (70), even days Early (71).
        for (int day = 1; day <= 31; day++) {
            save("wtbd_workscheduleentryq", "fid", 1L, "workdate", d(1, day), "datetype", 3L,
                    "datepropertyid", 4L, "shiftid", day % 2 == 1 ? 70L : 71L);
        }
        // Date type 5 and property 6 differ from W1's 3 and 4, so an assertion can tell which
        // schedule was read.
        save("wtbd_workscheduleentryq", "fid", 2L, "workdate", d(3, 1), "datetype", 5L, "datepropertyid", 6L, "shiftid", 71L);
    }

    private AttFileWorkSchEntryRes query(long file, Date start, Date end, String type) {
        AttFileWorkSchEntryReq req = new AttFileWorkSchEntryReq();
        req.setAttFileBoid(file);
        req.setStartDate(start);
        req.setEndDate(end);
        req.setQueryType(type);
        return service.queryAttFileWorkSchEntry(req);
    }

    @Test
    void monthScheduleOfFirstAssignment() {
        // ENTRY over Jan 1-31 picks W1, the assignment starting Jan 1, and returns all 31 saved
        // days. The shift list is sorted before comparing because its order is not asserted.
        AttFileWorkSchEntryRes res = query(FILE, d(1, 1), d(1, 31), "ENTRY");
        assertTrue(res.isSuccess());
        assertEquals(31, res.getWorkScheduleNewEntries().size());
        assertEquals(d(1, 1), res.getWorkScheduleNewEntries().get(0).getWorkDate());
        assertEquals(3L, res.getWorkScheduleNewEntries().get(0).getDateTypeId());
        assertEquals(4L, res.getWorkScheduleNewEntries().get(0).getDatePropertyId());
        assertEquals("70 Night N,71 Early E", res.getShiftInfos().stream()
                .map(s -> s.getLong("id") + " " + s.getString("name") + " " + s.getString("number"))
                .sorted().collect(Collectors.joining(",")));
    }

    @Test
    void dimissionReadsLastAssignmentAndGapsFail() {
        // the last assignment (W2) holds Mar 1, the first (W1) does not
        AttFileWorkSchEntryRes res = query(FILE, d(3, 1), d(3, 1), "DIMISSION");
        assertTrue(res.isSuccess());
        assertEquals(5L, res.getWorkScheduleNewEntries().get(0).getDateTypeId());
        // January on W2: nothing
        assertFalse(query(FILE, d(1, 1), d(1, 31), "DIMISSION").isSuccess());
        // one day missing from the requested range
        assertEquals(NO_PLAN, query(FILE, d(1, 1), d(2, 1), "ENTRY").getMessage());
        // a file without assignment
        AttFileWorkSchEntryRes none = query(501L, d(1, 1), d(1, 31), "ENTRY");
        assertFalse(none.isSuccess());
        assertEquals(NO_PLAN, none.getMessage());
    }

    private static AttFileWorkSchCheckReq req(long schedule, Date start, Date end, boolean latest) {
        AttFileWorkSchCheckReq req = new AttFileWorkSchCheckReq();
        req.setScheduleId(schedule);
        req.setStartDate(start);
        req.setEndDate(end);
        req.setLatest(latest);
        return req;
    }

    /**
     * Each request goes under its own key 0, 1, 2..., so every result reflects a single request.
     */
    private Map<Long, AttFileWorkSchCheckRes> check(AttFileWorkSchCheckReq... reqs) {
        Map<Long, List<AttFileWorkSchCheckReq>> map = new HashMap<>();
        for (int i = 0; i < reqs.length; i++) {
            map.put((long) i, new ArrayList<>(List.of(reqs[i])));
        }
        return service.checkAttFileWorkSchedule(map);
    }

    /**
     * The expected E2001 text for schedule W1, with the dates formatted yyyy-MM-dd.
     */
    private static String e2001(String from, String to) {
        return "考勤档案在" + from + "至" + to + "日期范围内，工作日程表“W1”未生成班次数据，将会导致核算报错，请及时更新工作日程表（错误码：E2001）。";
    }

    @Test
    void coverageCheckPerKey() {
        // Key 0 is Jan 1-31 against W1's floor of Jan 10, so Jan 1-9 is reported. Key 1 (Jan
        // 12-15) lies inside Jan 10-20. Key 2 runs past the ceiling but is marked latest, and
        // still passes. Key 3 names schedule 9, which was never saved.
        Map<Long, AttFileWorkSchCheckRes> res = check(req(1L, d(1, 1), d(1, 31), false),
                req(1L, d(1, 12), d(1, 15), false), req(1L, d(1, 12), d(2, 28), true), req(9L, d(1, 1), d(1, 31), false));
        assertFalse(res.get(0L).isSuccess());
        // Only the span before the floor is listed, although Jan 21-31 also lies past the ceiling.
        assertEquals(List.of(e2001("2026-01-01", "2026-01-09")), res.get(0L).getMessages());
        assertTrue(res.get(1L).isSuccess());
        assertTrue(res.get(2L).isSuccess());
        assertEquals(List.of("workSchData is null"), res.get(3L).getMessages());
    }

    @Test
    void coverageCheckDateRanges() {
        Map<Long, AttFileWorkSchCheckRes> res = check(
                // generation starts after the requested end: the whole request
                req(1L, d(1, 1), d(1, 5), false),
                // generation ended before the requested start: the whole request
                req(1L, d(2, 1), d(2, 10), false),
                // not the latest: the days after the ceiling
                req(1L, d(1, 12), d(1, 31), false));
        assertEquals(List.of(e2001("2026-01-01", "2026-01-05")), res.get(0L).getMessages());
        assertEquals(List.of(e2001("2026-02-01", "2026-02-10")), res.get(1L).getMessages());
        // Jan 12-31 against a ceiling of Jan 20 leaves Jan 21-31.
        assertEquals(List.of(e2001("2026-01-21", "2026-01-31")), res.get(2L).getMessages());

        // requests of one key are sorted by start; only the first uncovered span is told
        List<AttFileWorkSchCheckReq> reqs = new ArrayList<>(List.of(req(1L, d(1, 25), d(1, 31), false),
                req(1L, d(1, 12), d(1, 15), false), req(1L, d(1, 5), d(1, 11), false)));
        AttFileWorkSchCheckRes one = service.checkAttFileWorkSchedule(Map.of(7L, reqs)).get(7L);
        assertEquals(List.of(e2001("2026-01-05", "2026-01-09")), one.getMessages());
    }
}
