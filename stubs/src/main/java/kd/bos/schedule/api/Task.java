// 宿主平台替身（stand-in for the host platform）：调度器执行的任务接口。
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface Task {
    void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
