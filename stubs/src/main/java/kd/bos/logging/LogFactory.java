// 宿主平台替身（stand-in for the host platform）：日志写到标准错误，只有 warn 与 error（设置 -Dhost.log=info 时也写 info）。
package kd.bos.logging;

public class LogFactory {
    private static final boolean INFO = "info".equals(System.getProperty("host.log"));

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                if (INFO) {
                    System.err.println("INFO " + name + ": " + msg);
                }
            }

            public void info(String msg, Object... args) {
                // Only the throwable's toString() is printed, with no stack trace, whereas the
                // platform's logger also records the stack trace.
                info(msg.replace("{}", "%s").formatted(args));
            }

            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            // Only the throwable's toString() is printed, with no stack trace, whereas the
            // platform's logger also records the stack trace.
            public void error(String msg, Throwable t) {
                error(msg + ": " + t);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
