/*
 * Stand-in for the platform's kd.bos.service.upgrade.UpgradeResult: the outcome of an upgrade step:
 * success, a log text, and the organisations assigned to data ids, per entity.
 */
package kd.bos.service.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpgradeResult {

    private boolean success = true;
    private String log = "";
    private final Map<String, Map<Long, Long>> assignedOrgs = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /** Entity number -> (data id -> organisation id) assigned by the step. */
    public Map<String, Map<Long, Long>> getAssignedOrgs() {
        return assignedOrgs;
    }
}
