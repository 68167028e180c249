/*
 * Stand-in for the sibling module's kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper: the HR root
 * organisation, 100000 unless the host sets another.
 */
package kd.wtc.wtbs.common.util;

public class WTCOrgUnitServiceHelper {

    private static volatile long hrDefaultRootOrgId = 100000L;

    private WTCOrgUnitServiceHelper() {
    }

    public static long getHRDefaultRootOrgId() {
        return hrDefaultRootOrgId;
    }

    public static void setHRDefaultRootOrgId(long rootOrgId) {
        hrDefaultRootOrgId = rootOrgId;
    }
}
