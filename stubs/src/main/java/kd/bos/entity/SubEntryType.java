// 宿主平台替身（stand-in for the host platform）：子分录类型。
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String displayName) {
        super(name, displayName);
    }
}
