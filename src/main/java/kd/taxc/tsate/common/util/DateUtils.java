/*
 * Calendar arithmetic on java.util.Date in the default time zone: month and season bounds, month
 * shifts, formatting, parsing, and splitting a range into tax periods. Season bounds are built on
 * month bounds, and getPeriodDate uses both to check and split its range.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 日期工具。月末、季末取当天的最后一刻，可直接作为闭区间的上限
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /** 中文日期格式 */
    public String yyyymmddChinese() {
        return "yyyy年MM月dd日";
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = startOfDay(date);
        // startOfDay zeroes the time first, so the result is midnight on day 1.
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = startOfDay(getFirstDateOfMonth(date));
        c.add(Calendar.MONTH, 1);
        // Midnight on the first day of the next month, minus one millisecond, is 23:59:59.999 on
        // the last day of this month.
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static Date getFirstDateOfSeason(Date date) {
        Calendar c = startOfDay(getFirstDateOfMonth(date));
        // Calendar months are 0-based. Month 7 (August) gives 7 / 3 * 3 = 6, which is July, the
        // first month of the third quarter.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        // The third month of a season is two months after its first, so the end of that month
        // closes the season.
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /** 加 n 个自然月（n 可为负），日期为空时返回 null */
    public static Date addMonth(Date date, int n) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, n);
        return c.getTime();
    }

    /** 当月第几天 */
    public static int getDayOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /** 按格式输出，日期为空时返回 null */
    public static String format(Date date, String pattern) {
        // SimpleDateFormat instances are not thread-safe, so a new one per call avoids sharing.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** 按格式解析，为空或无法解析时返回 null */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按纳税期限把起止日期分成各期的 [期初, 期末]。起日须为期初、止日须为期末，否则（或期限为空）返回空列表
     */
    public static List<Date[]> getPeriodDate(Date start, Date end, TaxPeriodType type) {
        List<Date[]> periods = new ArrayList<>();
        if (start == null || end == null || type == null) {
            return periods;
        }
        int months = type == TaxPeriodType.SEASON ? 3 : 1;
        Date first = type == TaxPeriodType.SEASON ? getFirstDateOfSeason(start) : getFirstDateOfMonth(start);
        Date last = type == TaxPeriodType.SEASON ? getLastDateOfSeason(end) : getLastDateOfMonth(end);
        // The start must fall on the first day of its period and the end on the last day of its
        // period. The time of day on the start is ignored, and the end is compared by day only.
        if (first.getTime() != startOfDay(start).getTimeInMillis() || !sameDay(last, end) || end.before(start)) {
            return periods;
        }
        // Example with SEASON, a start on day 1 of 0-based month 0, and an end on the last day of
        // month 5. This gives [month 0 start, month 2 end] and [month 3 start, month 5 end]. Then
        // from reaches month 6, which is not before last, and the loop stops.
        for (Date from = first; from.before(last); from = addMonth(from, months)) {
            periods.add(new Date[]{from, getLastDateOfMonth(addMonth(from, months - 1))});
        }
        return periods;
    }

    private static boolean sameDay(Date a, Date b) {
        return format(a).equals(format(b));
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
