/* Stand-in for the sibling module's kd.wtc.wtbs.common.util.third.collect.Maps: hands on to guava. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return com.google.common.collect.Maps.newHashMapWithExpectedSize(expectedSize);
    }
}
