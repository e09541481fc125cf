package kd.taxc.bdtaxr.common.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    /** null、空串或只有空白时为 true */
    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    /** 非 null 且长度大于 0 时为 true */
    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
