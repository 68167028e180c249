/*
 * One row of the upgrade log t_wtbd_sceneinputlog: the number of the changed object (or the
 * entity number), the id of the changed row or entry row, and the values after and before the
 * change. insertLog binds number, entryId, oldValue and newValue into its insert.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

/**
 * 升级变更日志
 */
public class ChangeValueLogVo {

    // 编码
    private final String number;

    // 数据id或分录id
    private final Long entryId;

    // 变更后的值
    private final String newValue;

    // 变更前的值
    private final String oldValue;

    public ChangeValueLogVo(String number, Long entryId, String newValue, String oldValue) {
        this.number = number;
        this.entryId = entryId;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getNumber() {
        return number;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getOldValue() {
        return oldValue;
    }
}
