// 宿主平台替身（stand-in for the host platform）：当前用户与组织，由控制台的 user 命令设置。
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public static void set(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
