package unnamed;

import java.util.List;

public final class ListLast {
    public static int lastIndex(List<?> list) {
        return list.size() - 1;
    }
}
