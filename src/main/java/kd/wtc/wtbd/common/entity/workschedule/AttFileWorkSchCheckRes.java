/*
 * Result of AttFileWorkScheduleService.checkAttFileWorkSchedule for one key: success when no
 * message was added, otherwise the message naming the first uncovered span.
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.List;

/**
 * 考勤档案工作日程表校验结果
 */
public class AttFileWorkSchCheckRes {

    private boolean success;

    private List<String> messages;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
