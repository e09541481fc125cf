// 宿主平台替身（stand-in for the host platform）：过滤面板控件 filtercontainerap；过滤列的 F7 打开前调用加在其上的监听。
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }
}
