// 宿主平台替身（stand-in for the host platform）：列表的用户选项；替身的列表每行是一张单据（不列分录行），即合并行。
package kd.bos.entity.list.option;

public class ListUserOption {
    public boolean isMergeRow() {
        return true;
    }
}
