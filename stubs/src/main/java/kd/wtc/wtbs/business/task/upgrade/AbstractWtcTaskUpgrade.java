/*
 * Stand-in for the sibling module's kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade: an upgrade
 * task bound to a scheduler job and plan. The host runs it through execute().
 */
package kd.wtc.wtbs.business.task.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractWtcTaskUpgrade {

    private static final Log LOG = LogFactory.getLog(AbstractWtcTaskUpgrade.class);

    protected abstract String getJobId();

    protected abstract String getScheduleId();

    protected abstract boolean process();

    /** Runs the task once and returns what process reports; its exceptions reach the caller. */
    public boolean execute() {
        LOG.info("upgrade task {} start, jobId: {}, scheduleId: {}", getClass().getSimpleName(), getJobId(),
                getScheduleId());
        boolean result = process();
        LOG.info("upgrade task {} end, result: {}", getClass().getSimpleName(), result);
        return result;
    }
}
