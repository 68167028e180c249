/*
 * Tests the static helpers of WorkScheduleFormHelper against shifts and lookup records saved in
 * the DataStore. batchConvert2VoList turns schedule entries into view objects: it resolves
 * holiday, date type, date attribute, user and shift names, formats times, and marks whether the
 * shift is valid on that day. It also compares each day's shift times with those of the
 * neighbouring days. batchConvert2VoListMap does the same per map key. validateShiftDates and
 * validateShiftOverlap turn these flags into messages, and showConfirm shows the messages on a
 * form view.
 */
package kd.wtc.wtbd.business.workschedule;

import static kd.testutil.Records.save;
import static kd.wtc.wtbd.business.workschedule.AttFileWorkScheduleServiceTest.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.impl.DataStore;
import kd.wtc.wtbd.common.entity.workschedule.WorkScheduleNewEntry;
import kd.wtc.wtbd.common.entity.workschedule.WorkScheduleNewEntryVo;

class WorkScheduleFormHelperTest {

    /**
     * Shift ids. Each shift's boid equals its id, except a second version of OLD saved under id
     * 77.
     */
    private static final long NIGHT = 70L, EARLY = 71L, DAY = 72L, OFF = 73L, LONG = 74L, LATE = 75L, OLD = 76L;

    /**
     * Start and end are given in hours and saved as seconds from midnight. The number is the
     * name's first letter.
     */
    private static void shift(long id, long boid, String name, Date bsed, Date bsled, boolean off, int start, int end) {
        save("wtbd_shift", "id", id, "boid", boid, "name", name, "number", name.substring(0, 1), "bsed", bsed,
                "bsled", bsled, "off", off, "starttime", start * 3600, "endtime", end * 3600);
    }

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
        save("wtbd_holiday", "id", 11L, "name", "NY");
        save("wtbd_holiday", "id", 12L, "name", "Spring");
        save("wtbd_datetype", "id", 3L, "name", "Workday");
        save("wtbd_dateattribute", "id", 4L, "name", "Normal");
        save("bos_user", "id", 9L, "name", "Ann");
        // End 6 is below start 22, so Night runs to 06:00 the next day.
        shift(NIGHT, NIGHT, "Night", d(1, 1), d(12, 31), false, 22, 6);
        shift(EARLY, EARLY, "Early", d(1, 1), d(12, 31), false, 5, 13);
        shift(DAY, DAY, "Day", d(1, 1), d(12, 31), false, 6, 14);
        shift(OFF, OFF, "Off", d(1, 1), d(12, 31), true, 0, 0);
        // Long runs from 05:00 to 04:00 the following day.
        shift(LONG, LONG, "Long", d(1, 1), d(12, 31), false, 5, 4);
        shift(LATE, LATE, "Late", d(1, 1), d(12, 31), false, 3, 10);
        // two versions, none valid on Jan 20
        shift(OLD, OLD, "Old", d(1, 1), d(1, 15), false, 5, 13);
        shift(77L, OLD, "Old2", d(2, 1), d(12, 31), false, 5, 13);
    }

    private static WorkScheduleNewEntry e(int month, int day, long shiftId) {
        WorkScheduleNewEntry entry = new WorkScheduleNewEntry();
        entry.setWorkDate(d(month, day));
        entry.setShiftId(shiftId);
        return entry;
    }

    /**
     * getShiftTimeOverLap is a Boolean and may be null when a day is not compared.
     */
    private static List<Boolean> overlaps(List<WorkScheduleNewEntryVo> vos) {
        return vos.stream().map(WorkScheduleNewEntryVo::getShiftTimeOverLap).collect(Collectors.toList());
    }

    @Test
    void entriesToViewObjects() {
        WorkScheduleNewEntry first = e(1, 1, NIGHT);
        // Holiday ids come as comma-separated text and resolve to names in the same order.
        first.setHolidayId("11,12");
        first.setDateTypeId(3L);
        first.setDatePropertyId(4L);
        first.setEmodifierid(9L);
        first.setEmodifytime(d(1, 1));
        // The second entry sets no modifier, so its modifier name comes out as an empty string.
        List<WorkScheduleNewEntryVo> vos = WorkScheduleFormHelper.batchConvert2VoList(List.of(first, e(1, 2, EARLY)));

        WorkScheduleNewEntryVo vo = vos.get(0);
        assertEquals(List.of("NY", "Spring"), vo.getHolidayTagList());
        assertEquals("Workday", vo.getDateType());
        assertEquals("Normal", vo.getDateAttribute());
        assertEquals("Ann", vo.getEmodifierName());
        assertEquals("2026-01-01", vo.getEmodifytimestr());
        assertEquals(1, vo.getDay());
        assertEquals("Night", vo.getShiftName());
        assertEquals("N", vo.getShiftNumber());
        // 22*3600 and 6*3600 seconds are shown as HH:mm.
        assertEquals("22:00-06:00", vo.getStartEndTime());
        assertTrue(vo.getShiftEffective());
        // 22:00-06:00 then 05:00-13:00 the next day: right on the first, left on the second
        assertTrue(vo.getShiftTimeOverLapRight());
        assertNull(vo.getShiftTimeOverLapLeft());
        WorkScheduleNewEntryVo next = vos.get(1);
        assertEquals(2, next.getDay());
        assertEquals("05:00-13:00", next.getStartEndTime());
        assertEquals("", next.getEmodifierName());
        assertTrue(next.getShiftTimeOverLapLeft());
        assertEquals(List.of(true, true), overlaps(vos));
    }

    @Test
    void mapVariantKeepsKeysAndNeverComparesAcrossThem() {
        // Key 1's Night on Jan 1 would overlap key 2's Early on Jan 2, yet key 2's Jan 2 comes out
        // false. Key 1's single entry has no neighbour, so it stays null.
        Map<Long, List<WorkScheduleNewEntryVo>> map = WorkScheduleFormHelper.batchConvert2VoListMap(
                Map.of(1L, List.of(e(1, 1, NIGHT)), 2L, List.of(e(1, 2, EARLY), e(1, 3, EARLY))));
        assertEquals(2, map.size());
        assertEquals("Night", map.get(1L).get(0).getShiftName());
        assertEquals(List.of("Early", "Early"), map.get(2L).stream().map(WorkScheduleNewEntryVo::getShiftName).collect(Collectors.toList()));
        assertNull(map.get(1L).get(0).getShiftTimeOverLap());
        assertEquals(false, map.get(2L).get(0).getShiftTimeOverLap());
    }

    @Test
    void overlapRule() {
        // an end past midnight overlaps (entriesToViewObjects); an off shift (as 0:00-0:00 it would reach into the
        // night before) and a shift starting just as the night's end (touching) do not
        List<WorkScheduleNewEntryVo> vos = WorkScheduleFormHelper.batchConvert2VoList(
                List.of(e(1, 1, NIGHT), e(1, 2, OFF), e(1, 3, NIGHT), e(1, 4, DAY)));
        assertEquals(List.of(false, false, false, false), overlaps(vos));
        assertTrue(vos.get(1).isOff());
        // An off shift shows no time span.
        assertEquals("", vos.get(1).getStartEndTime());
    }

    @Test
    void dayOutsideEveryVersionIsNotEffectiveNorCompared() {
        // No version of boid 76 is valid on Jan 20, so that day is not effective. The Jan 19 Night
        // next to it is left uncompared as well.
        List<WorkScheduleNewEntryVo> vos = WorkScheduleFormHelper.batchConvert2VoList(List.of(e(1, 19, NIGHT), e(1, 20, OLD)));
        assertFalse(vos.get(1).getShiftEffective());
        // shown with the shift's own record
        assertEquals("Old", vos.get(1).getShiftName());
        assertEquals(java.util.Arrays.asList(null, null), overlaps(vos));
    }

    /** The form view a calling form hands in, recording what it is asked to show. */
    private static class RecordingView implements IFormView {
        final List<String> shown = new ArrayList<>();

        @Override
        public void showTipNotification(String message) {
            shown.add("tip:" + message);
        }

        @Override
        public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType, Object callBack) {
            shown.add("confirm:" + title + ":" + message + ":" + options + ":" + confirmType + ":" + callBack);
        }
    }

    @Test
    void scheduleWarnings() {
        // Jan 2's Long overlaps both neighbours, from 05:00 (Night ends 06:00) and until 04:00
        // (Late starts 03:00). Jan 5's Night ends at 06:00 on Jan 6, after Early starts at 05:00.
        // Jan 4 is off, and Jan 20 is not effective.
        List<WorkScheduleNewEntryVo> vos = WorkScheduleFormHelper.batchConvert2VoList(List.of(e(1, 1, NIGHT), e(1, 2, LONG),
                e(1, 3, LATE), e(1, 4, OFF), e(1, 5, NIGHT), e(1, 6, EARLY), e(1, 20, OLD)));
        assertEquals(List.of("2026-01-20下“Old”的班次未生效，不可排班，请先调整后再操作。"),
                WorkScheduleFormHelper.validateShiftDates(vos));
        List<String> overlap = WorkScheduleFormHelper.validateShiftOverlap(vos);
        // Each overlapping pair appears once, and Jan 2, with two neighbours overlapping, names
        // both in a single message.
        assertEquals(List.of("2026-01-02与2026-01-01，2026-01-03班次存在时段重叠，请调整后再操作。",
                "2026-01-05与2026-01-06班次存在时段重叠，请调整后再操作。"), overlap);

        RecordingView view = new RecordingView();
        WorkScheduleFormHelper.showConfirm(view, "提示", overlap);
        // Two or more messages become one confirm, joined with a newline, with OK options, the
        // Default confirm type and a null callback.
        assertEquals(List.of("confirm:提示:" + overlap.get(0) + "\n" + overlap.get(1) + ":OK:Default:null"), view.shown);
    }

    @Test
    void showConfirmOneAsTipNoneAsNothing() {
        RecordingView view = new RecordingView();
        // An empty list shows nothing, and the single message that follows is shown as a tip
        // rather than a confirm.
        WorkScheduleFormHelper.showConfirm(view, "提示", List.of());
        WorkScheduleFormHelper.showConfirm(view, "提示", List.of("m1"));
        assertEquals(List.of("tip:m1"), view.shown);
    }
}
