// 宿主平台替身（stand-in for the host platform）：过滤面板初始化事件，带常用过滤列（方案过滤列在替身中为空）。
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object container, List<FilterColumn> commonFilterColumns) {
        super(container);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /**
     * A new empty list is returned on each call, so edits to it are lost; the platform returns the
     * scheme's columns.
     */
    public List<FilterColumn> getSchemeFilterColumns() {
        return new ArrayList<>();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return commonFilterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
