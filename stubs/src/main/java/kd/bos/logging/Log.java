// 宿主平台替身（stand-in for the host platform）：日志接口。
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
