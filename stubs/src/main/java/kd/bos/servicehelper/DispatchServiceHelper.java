// 宿主平台替身（stand-in for the host platform）：调用其他模块的微服务。与通道通讯的消息服务不在本模块内，
// 这里只记录并打印每次调用。
package kd.bos.servicehelper;

import java.util.Arrays;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        host.Out.emit("dispatch", cloud + "." + app + "." + service + "." + method + " " + host.Out.text(Arrays.asList(args)));
        // Always null here; the platform returns the invoked method's result.
        return null;
    }
}
