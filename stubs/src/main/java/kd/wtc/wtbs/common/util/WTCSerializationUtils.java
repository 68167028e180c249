/* Stand-in for the sibling module's kd.wtc.wtbs.common.util.WTCSerializationUtils: JSON text through fastjson. */
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

public class WTCSerializationUtils {

    private WTCSerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
