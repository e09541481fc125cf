// 宿主平台替身（stand-in for the host platform）：提交作业。实时作业像调度器那样立即执行：
// 按类名创建任务类，以作业参数调用 execute，并打印作业名称、类名与参数；返回作业 id。调度服务停止时（控制台 down）
// 或作业 id 已提交过时提交失败。
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;

public class JobClient {
    /** 调度服务已停止 */
    public static boolean down;
    /** 已提交的作业 id */
    private static final java.util.Set<String> IDS = new java.util.HashSet<>();

    public static String dispatch(JobInfo job) {
        if (down) {
            host.Out.emit("job", "refused (scheduler down): " + job.getName() + " " + host.Out.text(job.getParams()));
            throw new kd.bos.exception.KDException("调度服务不可用");
        }
        if (!IDS.add(job.getId())) {
            host.Out.emit("job", "refused (id " + job.getId() + " already submitted): " + job.getName() + " " + host.Out.text(job.getParams()));
            throw new kd.bos.exception.KDException("作业 id 重复：" + job.getId());
        }
        host.Out.emit("job", job.getJobType() + " " + job.getName() + " " + job.getTaskClassname() + " " + host.Out.text(job.getParams()));
        run(job.getTaskClassname(), job.getParams());
        return job.getId();
    }

    /** 以调度器的方式运行任务类。 */
    public static void run(String taskClassname, java.util.Map<String, Object> params) {
        Task task;
        try {
            task = (Task) Class.forName(taskClassname).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("task class: " + taskClassname, e);
        }
        // Runs execute in the caller's thread, so its exceptions reach dispatch's caller; the real
        // scheduler runs a dispatched job apart from the submitting request.
        task.execute(RequestContext.get(), params);
    }
}
