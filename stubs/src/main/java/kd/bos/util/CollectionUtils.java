// 宿主平台替身（stand-in for the host platform）：集合工具（空值安全）。
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
