/*
 * A stateless singleton over TsateChannelBusiness that answers per-organization channel questions.
 * getAllSupplier and getSupplier both read one organization's channelinfos list and map each
 * channel number to a SupplierEnum, dropping numbers that have no constant. getTopTaxofficeId
 * climbs the tax-organ parent map from each organization's office to its root. Every call reruns
 * the underlying queries.
 */
package kd.taxc.tsate.business.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 直连公共配置：组织可用的数据通道（供应商）与组织所属的最上级税务机关。
 * 组织与通道的对应取自通道配置（TsateChannelBusiness.getDeclareConfigByOrgId）。
 */
public class TsateCommonConfig {

    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to obtain
     * it.
     */
    private static final TsateCommonConfig INSTANCE = new TsateCommonConfig();

    private TsateCommonConfig() {
    }

    public static TsateCommonConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 组织配置的全部通道，按通道配置的顺序；没有常量的通道（如申报事项通道）不计。
     */
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        Set<SupplierEnum> suppliers = new LinkedHashSet<>();
        // Each call queries the config again for this one organization.
        for (Map<String, Object> info : channelInfos(orgId)) {
            // A null result is skipped, and the LinkedHashSet removes repeats when one channel has
            // rows for several tax types.
            SupplierEnum supplier = SupplierEnum.valueOfCode((String) info.get("channelnumber"));
            if (supplier != null) {
                suppliers.add(supplier);
            }
        }
        return suppliers;
    }

    /**
     * 组织为该申报类型配置的通道；未配置或申报类型为空时返回 null。
     */
    public SupplierEnum getSupplier(Long orgId, DeclareTypeEnum declareType) {
        if (declareType == null) {
            return null;
        }
        for (Map<String, Object> info : channelInfos(orgId)) {
            SupplierEnum supplier = SupplierEnum.valueOfCode((String) info.get("channelnumber"));
            // Only rows whose declaretype matches count, so a row from a config with no tax types
            // never matches. The first match in config order wins.
            if (supplier != null && declareType.getCode().equals(info.get("declaretype"))) {
                return supplier;
            }
        }
        return null;
    }

    /**
     * 组织 id → 其主管税务机关沿上级一直到顶（上级为空）的税务机关 id；没有通道配置或主管税务机关的组织不在结果中。
     */
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> parents = new HashMap<>();
        // The whole tax-organ parent map is loaded on every call.
        for (DynamicObject row : QueryServiceHelper.query("bastax_taxorgan", "id,parent", null)) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        Map<Long, Map<String, Object>> configs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        for (Map.Entry<Long, Map<String, Object>> entry : configs.entrySet()) {
            Long taxofficeId = (Long) entry.getValue().get("taxofficeid");
            // Every requested organization has an entry here, and only a missing or zero office
            // causes it to be skipped.
            if (taxofficeId == null || taxofficeId == 0L) {
                continue;
            }
            Long top = taxofficeId;
            // Climbs while the parent is not zero. For example, office 7 whose parent is 4, where
            // 4 has parent 0, gives 4. An office absent from the map counts as its own top.
            while (parents.getOrDefault(top, 0L) != 0L) {
                top = parents.get(top);
            }
            result.put(entry.getKey(), top);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> channelInfos(Long orgId) {
        // A null orgId is filtered out upstream and gets no entry, so it ends in an empty list.
        Map<String, Object> config = TsateChannelBusiness.getDeclareConfigByOrgId(Collections.singletonList(orgId), true, true, true).get(orgId);
        if (config == null || config.get("channelinfos") == null) {
            return Collections.emptyList();
        }
        return (List<Map<String, Object>>) config.get("channelinfos");
    }
}
