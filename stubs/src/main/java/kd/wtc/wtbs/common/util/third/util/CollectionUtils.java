/* Stand-in for the sibling module's kd.wtc.wtbs.common.util.third.util.CollectionUtils: emptiness test. */
package kd.wtc.wtbs.common.util.third.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
