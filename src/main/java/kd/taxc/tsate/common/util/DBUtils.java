/*
 * Thin static pass-throughs to the platform DB API, for raw SQL queries and for new entity ids.
 */
package kd.taxc.tsate.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/**
 * 数据库工具
 */
public class DBUtils {

    /** 执行查询语句，结果行的键为大写列名 */
    public static List<Map<String, Object>> query(String sql) {
        return DB.query(sql);
    }

    /** 取实体的新主键 */
    public static long getLongId(String entityNumber) {
        return DB.genLongId(entityNumber);
    }
}
