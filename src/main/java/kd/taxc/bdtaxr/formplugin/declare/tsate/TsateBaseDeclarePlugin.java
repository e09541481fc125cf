/*
 * Base class for direct-declaration list pages. After each data bind, and again after each
 * filter-panel search, it rebuilds two page-cache entries. The first, customfilter, holds the
 * panel's non-empty conditions as JSON. The second, current_channel, holds the first channel code
 * found among the chosen organizations, or is removed when none has one. Organizations come from
 * the panel's org.id filter, and when that is empty they are every organization the user has
 * permission for.
 */
package kd.taxc.bdtaxr.formplugin.declare.tsate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;

/**
 * 直连申报列表的基类：取过滤面板所选的组织，并在页面缓存中留下
 * customfilter（过滤面板的条件：[{"FieldName":[字段], "Value":[值...]}]）与 current_channel（所选组织的通道编码）。
 */
public class TsateBaseDeclarePlugin extends AbstractListPlugin {

    /**
     * The filter-panel field whose values are the selected organization ids.
     */
    private static final String FILTER_ORG_KEY = "org.id";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both caches are rebuilt on every bind, so they match the filters in force at that
        // moment.
        cacheCustomFilter();
        cacheCurrentChannel();
    }

    /**
     * 搜索后按新的过滤条件重新绑定（缓存与按钮随所选组织变化）
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Reuses the bind path with a new event whose source is the view, so a search refreshes
        // both cache entries just as a bind does.
        afterBindData(new EventObject(getView()));
    }

    /**
     * 过滤面板所选的组织；未选组织时为当前用户有权的可用组织
     */
    protected List<Long> getOrgFromFilter() {
        List<Long> orgIds = new ArrayList<>();
        // Each non-blank value is parsed as a long, and a value that is not numeric throws
        // NumberFormatException.
        for (Object value : ((IListView) getView()).getControlFilters().getFilter(FILTER_ORG_KEY)) {
            if (StringUtils.isNotBlank(value)) {
                orgIds.add(Long.parseLong(value.toString()));
            }
        }
        // An empty selection means all permitted organizations, so the channel lookup still has
        // organizations to scan.
        if (orgIds.isEmpty()) {
            for (DynamicObject org : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), false)) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    private void cacheCustomFilter() {
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        ((IListView) getView()).getControlFilters().getFilters().forEach((field, values) -> {
            // Fields with no values are skipped. For example, org.id with values a and b becomes
            // {"FieldName":["org.id"],"Value":[a,b]}.
            if (!values.isEmpty()) {
                Map<String, List<Object>> item = new HashMap<>(4);
                List<Object> fieldNames = new ArrayList<>(1);
                fieldNames.add(field);
                item.put("FieldName", fieldNames);
                item.put("Value", new ArrayList<>(values));
                customFilter.add(item);
            }
        });
        // Serialized with fastjson, so a panel with no conditions is stored as [].
        getPageCache().put("customfilter", JSON.toJSONString(customFilter));
    }

    /** 所选组织中第一个配有通道的组织的第一个通道；都没有时清除 */
    private void cacheCurrentChannel() {
        // The order of the organization list decides which organization's channel is cached.
        // Within one organization, getAllSupplier keeps the order of the channel configs.
        for (Long orgId : getOrgFromFilter()) {
            Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
            if (!suppliers.isEmpty()) {
                getPageCache().put("current_channel", suppliers.iterator().next().getCode());
                return;
            }
        }
        // Removing the entry, rather than leaving it, stops a channel from an earlier selection
        // staying in the cache.
        getPageCache().remove("current_channel");
    }
}
