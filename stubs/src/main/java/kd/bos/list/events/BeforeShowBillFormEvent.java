// 宿主平台替身（stand-in for the host platform）：列表打开单据前事件；插件可改将要打开的单据的参数。
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object list, BillShowParameter parameter) {
        super(list);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
