// 宿主平台替身（stand-in for the host platform）：表单上的控件（字段、按钮、工具栏项、容器），持有点击与工具栏项点击的监听插件。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected final IFormView view;
    private final List<Object> clickListeners = new ArrayList<>();
    private final List<Object> itemClickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * Any object is accepted as a listener here, whereas the platform's method takes only a
     * ClickListener.
     */
    public void addClickListener(Object listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(Object listener) {
        itemClickListeners.add(listener);
    }

    public List<Object> getClickListeners() {
        return clickListeners;
    }

    public List<Object> getItemClickListeners() {
        return itemClickListeners;
    }
}
