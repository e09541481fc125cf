/*
 * Gives each test a clean host: it resets Store, ServiceFactory, Perm, FormEngine and the job
 * client's down flag, sets the request context to (1, 1), and mutes and clears Out. Tests then
 * feed console lines through run and assert on the captured text.
 */
package host;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.service.ServiceFactory;

/** 每个测试一个新库；run 像控制台那样执行命令并返回其间打印的效果。 */
public abstract class HostTest {

    @BeforeEach
    void freshHost() {
        Store.reset();
        ServiceFactory.reset();
        Perm.reset();
        FormEngine.reset();
        kd.bos.schedule.executor.JobClient.down = false;
        RequestContext.set(1L, 1L);
        Out.print = false;
        Out.clear();
    }

    protected static List<String> run(String... lines) {
        int from = Out.lines().size();
        for (String line : lines) {
            Console.run(line);
        }
        List<String> all = Out.lines();
        return all.subList(from, all.size());
    }

    protected static String joined(List<String> lines) {
        return String.join("\n", lines);
    }
}
