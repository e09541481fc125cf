// 宿主平台替身（stand-in for the host platform）：确认框的按钮组合。
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
