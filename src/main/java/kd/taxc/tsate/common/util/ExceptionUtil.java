/*
 * Turns a throwable's full stack trace, causes included, into one string.
 */
package kd.taxc.tsate.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /** 异常的堆栈文本，供写日志 */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
