// 宿主平台替身（stand-in for the host platform）：列表视图的类；列表引擎 host.ListForm 是它的实现。
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public abstract class ListView extends FormView implements IListView {

    protected ListView(JSONObject meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    /** 列表所列的单据（实体） */
    public abstract String getBillFormId();
}
