// 宿主平台替身（stand-in for the host platform）：权限。当前用户有全部组织与全部权限项，除非控制台的 perm 命令加以限制。
package host;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Perm {
    /** 有权的组织，null 为全部 */
    static Set<Long> orgs;
    static final Set<String> DENIED = new HashSet<>();

    private Perm() {
    }

    public static void reset() {
        orgs = null;
        DENIED.clear();
    }

    /** perm all | perm ORGID,... | perm deny ITEM */
    static void command(String[] args) {
        if ("deny".equals(args[0])) {
            DENIED.add(args[1]);
            Out.emit("perm", "deny " + args[1]);
        } else if ("all".equals(args[0])) {
            orgs = null;
            Out.emit("perm", "all orgs");
        } else {
            orgs = new LinkedHashSet<>();
            for (String id : args[0].split(",")) {
                orgs.add(Long.valueOf(id.trim()));
            }
            Out.emit("perm", "orgs " + orgs);
        }
    }

    public static Set<Long> orgs() {
        return orgs;
    }

    public static boolean holds(String permItem) {
        return !DENIED.contains(permItem);
    }
}
