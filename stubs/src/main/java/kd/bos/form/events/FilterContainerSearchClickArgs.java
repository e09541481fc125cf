// 宿主平台替身（stand-in for the host platform）：过滤面板搜索后事件：取某列所选的值（一个值时为该值，多个时为值列表，没有时为 null）。
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;

public class FilterContainerSearchClickArgs extends EventObject {
    private final ControlFilters filters;

    public FilterContainerSearchClickArgs(Object container, ControlFilters filters) {
        super(container);
        this.filters = filters;
    }

    public Object getFilterValue(String fieldName) {
        List<Object> values = filters.getFilter(fieldName);
        return values.isEmpty() ? null : values.size() == 1 ? values.get(0) : values;
    }
}
