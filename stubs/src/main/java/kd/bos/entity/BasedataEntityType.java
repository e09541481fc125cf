// 宿主平台替身（stand-in for the host platform）：基础资料实体类型。
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public String getNumberProperty() {
        // In this stub this is always "number", even when the type has no such field. The platform
        // returns the number field configured for the base data.
        return "number";
    }
}
