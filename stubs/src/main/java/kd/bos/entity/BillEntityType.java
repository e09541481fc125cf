// 宿主平台替身（stand-in for the host platform）：单据实体类型。
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public String getBillNo() {
        // In this stub, only a field keyed billno counts as the bill number. The platform returns
        // whichever field the bill's metadata sets as its number.
        return fields.containsKey("billno") ? "billno" : null;
    }
}
