/*
 * Stand-in for the sibling module's kd.wtc.wtbs.common.util.third.collect.ImmutableList: unmodifiable
 * lists, made by guava's ImmutableList.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.List;

public class ImmutableList {

    private ImmutableList() {
    }

    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return com.google.common.collect.ImmutableList.copyOf(elements);
    }
}
