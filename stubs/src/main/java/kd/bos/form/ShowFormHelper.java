// 宿主平台替身（stand-in for the host platform）：建选择列表的打开参数。
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** 列出 billFormId 的选择列表（表单 bos_listf7），可否多选；第三个参数（选择方式）替身不用。 */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int selectType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
