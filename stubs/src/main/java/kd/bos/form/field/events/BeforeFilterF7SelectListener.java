// 宿主平台替身（stand-in for the host platform）：过滤列 F7 打开前的监听。
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
