// 宿主平台替身（stand-in for the host platform）：作业类型。
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
