// 宿主平台替身（stand-in for the host platform）的控制台：从脚本文件或标准输入逐行读命令（# 起注释），
// 执行后每个效果打印一行，前缀为表单标识或命令名。命令见 README。
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Reader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader reader = new BufferedReader(in)) {
            String line;
            while ((line = reader.readLine()) != null) {
                run(line);
            }
        }
    }

    /** 执行一行命令；出错时打印 error 行后继续。 */
    public static void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        if (Out.print) {
            System.out.println("> " + text);
        }
        String[] words = text.split("\\s+");
        try {
            command(words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null && e instanceof IllegalStateException ? e.getCause() : e;
            Out.emit("error", String.valueOf(cause));
        }
    }

    private static void command(String name, String[] args) {
        switch (name) {
            case "user":
                RequestContext.set(Long.parseLong(args[0]), Long.parseLong(args[1]));
                Out.emit("user", "user " + args[0] + " org " + args[1]);
                break;
            case "data":
                data(args[0]);
                break;
            case "show":
                show(args[0], args.length > 1 ? args[1] : null);
                break;
            case "task":
                JobClient.run(args[0], pairs(args, 1));
                Out.emit("task", args[0] + " done");
                break;
            case "perm":
                Perm.command(args);
                break;
            case "down":
                JobClient.down = true;
                Out.emit("job", "scheduler down");
                break;
            case "upgrade":
                upgrade(args[0]);
                break;
            default:
                if (!FormEngine.command(name, args)) {
                    throw new IllegalArgumentException("unknown command: " + name);
                }
        }
    }

    /** name=value 参数对 */
    public static Map<String, Object> pairs(String[] args, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            map.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return map;
    }

    private static void data(String file) {
        JSONObject doc;
        try {
            doc = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        for (String entity : doc.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : doc.getJSONArray(entity)) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                ((JSONObject) row).forEach(o::set);
                objs.add(o);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            List<Object> ids = new ArrayList<>();
            objs.forEach(o -> ids.add(o.getPkValue()));
            Out.emit("data", entity + " saved " + objs.size() + " " + ids);
        }
    }

    private static void show(String entity, String fields) {
        String list = fields == null ? String.join(",", Meta.entity(entity).fields.keySet()) : fields;
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, list, null)) {
            StringBuilder sb = new StringBuilder(entity + " id=" + Out.text(o.getPkValue()));
            for (String f : list.split(",")) {
                if (!"id".equals(f)) {
                    sb.append(' ').append(f).append('=').append(value(o.get(f)));
                }
            }
            Out.emit("show", sb.toString());
        }
    }

    /** 显示用的值：集合为其行引用的 id 列表。 */
    public static String value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.get("fbasedataid");
                ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : row.getPkValue());
            }
            return ids.toString();
        }
        return Out.text(v);
    }

    private static void upgrade(String cls) {
        IUpgradeService service;
        try {
            service = (IUpgradeService) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("upgrade class: " + cls, e);
        }
        UpgradeResult r = service.beforeExecuteSqlWithResult(null, null, null, null);
        Out.emit("upgrade", "success=" + r.isSuccess());
        for (String l : r.getLog().split("\n")) {
            Out.emit("upgrade", l);
        }
        if (!r.getErrorInfo().equals("SUCCESS")) {
            Out.emit("upgrade", "errorInfo=" + r.getErrorInfo());
        }
    }
}
