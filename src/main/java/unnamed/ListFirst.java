package unnamed;

import java.util.List;

public final class ListFirst {
    public static <T> T last(List<T> list) {
        return list.get(ListLast.lastIndex(list));
    }
}
