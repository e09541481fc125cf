package kd.taxc.tsate.common.task;

/**
 * 任务常量
 */
public class TaskConstant {

    /** 刷新状态：执行中的任务创建超过这么多分钟仍无结果即视为超时，需要刷新 */
    public static final int TASK_REFRESH_TIMEOUT = 30;

    /** 刷新状态：创建早于这么多分钟前的执行中任务不再刷新（一天） */
    public static final int TASK_REFRESH_BEFORTIMEOUT = 24 * 60;
}
