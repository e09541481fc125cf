// 宿主平台替身（stand-in for the host platform）：确认框的回答；按钮名称以 getValue() 为键。
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
