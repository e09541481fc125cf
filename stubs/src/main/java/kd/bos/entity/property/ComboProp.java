// 宿主平台替身（stand-in for the host platform）：下拉字段及其下拉项。
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(JSONObject f) {
        super(f);
        JSONArray arr = f.getJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONArray item = arr.getJSONArray(i);
                items.add(new ValueMapItem(item.getString(0), item.getString(1)));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
