// 宿主平台替身（stand-in for the host platform）：F7 打开前的监听。
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
