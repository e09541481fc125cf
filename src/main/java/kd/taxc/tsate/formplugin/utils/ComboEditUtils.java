/*
 * Restricts a combo field to a subset of its metadata items, and moves the model value into that
 * subset when it falls outside it.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉控件工具
 */
public class ComboEditUtils {

    /**
     * 下拉项只保留 options 中的值（按 options 的顺序，名称取字段元数据的下拉项）。
     * 当前值不在其中时改为第一个可选值；没有可选值时保留当前值（调用方随后按当前值设置税期）。
     */
    public static void setOptions(ComboEdit ctl, List<String> options) {
        List<ValueMapItem> items = ((ComboProp) ctl.getProperty()).getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(options.size());
        for (String option : options) {
            // An option with no matching metadata item adds nothing to the combo.
            for (ValueMapItem item : items) {
                if (item.getValue().equals(option)) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(option);
                    comboItem.setCaption(item.getName());
                    comboItems.add(comboItem);
                }
            }
        }
        ctl.setComboItems(comboItems);
        IDataModel model = ctl.getView().getModel();
        // String.valueOf turns a null value into "null", so an empty field is reset as well.
        // Example: options [month, season] with current value year sets month, provided month
        // exists in the metadata.
        if (!comboItems.isEmpty() && !options.contains(String.valueOf(model.getValue(ctl.getKey())))) {
            model.setValue(ctl.getKey(), comboItems.get(0).getValue());
        }
    }
}
