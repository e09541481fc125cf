// 宿主平台替身（stand-in for the host platform）：过滤面板当前的过滤值（字段名 → 值列表，没有值时为空列表）。
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
