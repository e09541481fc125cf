// 宿主平台替身（stand-in for the host platform）：确认框类型。
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
