/*
 * Last element and last index of a list; last throws on an empty list.
 */
package unnamed;

import java.util.List;

public final class ListUtils {
    public static <T> T last(List<T> list) {
        return list.get(lastIndex(list));
    }

    public static int lastIndex(List<?> list) {
        return list.size() - 1;
    }
}
