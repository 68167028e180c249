/*
 * Request of AttFileWorkScheduleService.queryAttFileWorkSchEntry: the attendance file (by its
 * boid), the inclusive date range whose day entries are wanted, and the query type. A query type of
 * "DIMISSION" reads the latest work-schedule assignment of the file; any other reads the earliest.
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.Date;

/**
 * 考勤档案工作日程表明细查询请求
 */
public class AttFileWorkSchEntryReq {

    private Long attFileBoid;

    private Date startDate;

    private Date endDate;

    /**
     * 查询类型，DIMISSION 表示离职当月（取最后一段排班），其他取第一段
     */
    private String queryType;

    public Long getAttFileBoid() {
        return attFileBoid;
    }

    public void setAttFileBoid(Long attFileBoid) {
        this.attFileBoid = attFileBoid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    @Override
    public String toString() {
        return "AttFileWorkSchEntryReq{attFileBoid=" + attFileBoid + ", startDate=" + startDate
                + ", endDate=" + endDate + ", queryType=" + queryType + "}";
    }
}
