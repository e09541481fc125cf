// 宿主平台替身（stand-in for the host platform）：直接访问数据库（内存 H2）与主键序列。
package kd.bos.db;

import java.util.List;
import java.util.Map;

public class DB {
    /** 执行查询，结果行的键为大写列名；参数按位置绑定。 */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        return host.Store.query(sql, params);
    }

    public static long genLongId(String table) {
        return host.Store.nextId();
    }
}
