// 宿主平台替身（stand-in for the host platform）：列表的用户选项；替身的列表不合并行。
package kd.bos.entity.list.option;

public class ListUserOption {
    public boolean isMergeRow() {
        return false;
    }
}
