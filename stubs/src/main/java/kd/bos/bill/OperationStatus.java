// 宿主平台替身（stand-in for the host platform）：表单打开时的状态：新增、修改、查看。
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
