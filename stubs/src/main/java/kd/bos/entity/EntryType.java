// 宿主平台替身（stand-in for the host platform）：分录类型。
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String displayName) {
        super(name, displayName);
    }
}
