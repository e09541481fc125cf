/*
 * Works out which enabled declaration-channel configs apply to which organizations. The tax office
 * of each organization and all of that office's parents form a chain, and a config applies when
 * any tax organ it lists is in the chain. getDeclareConfigByOrgId flattens the matching configs
 * into maps per organization and adds the unified social credit code from bastax_taxorg.
 * getChannel picks one config per organization by channel number. getOrgDeclareTypeId collects the
 * declaration types from the flattened maps.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报通道配置：组织经税务主体（tctb_tax_main）的主管税务机关，取覆盖该税务机关（或其上级）的已启用通道配置（tsate_declare_channel）
 */
public class TsateChannelBusiness {

    private static final String CHANNEL_CONFIG = "tsate_declare_channel";

    /**
     * 各组织的申报通道配置。值含 id、taxofficeid、nsrsbh 与 channelinfos；channelinfos 按配置顺序，
     * 每个配置的每个申报税种一条（channelid、channelnumber、channelname、declaretype），未配税种的配置一条且无 declaretype。
     * 三个开关调用方总是传 true，这里总是给出全部信息。
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(List<Long> orgIds, boolean withTaxOffice, boolean withNsrsbh, boolean withChannel) {
        // A LinkedHashMap keeps the caller's organization order after duplicates are removed.
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        List<Long> ids = distinct(orgIds);
        // A null or empty input returns an empty map before any query runs.
        if (ids.isEmpty()) {
            return result;
        }
        Map<Long, Long> offices = getTaxOffices(ids);
        Map<Long, String> nsrsbhs = new HashMap<>();
        for (DynamicObject taxorg : QueryServiceHelper.query("bastax_taxorg", "org,unifiedsocialcode", new QFilter[]{new QFilter("org", "in", ids)})) {
            // putIfAbsent keeps the first row when an organization has several tax-org rows, and
            // nsrsbh is null for an organization that has none.
            nsrsbhs.putIfAbsent(taxorg.getLong("org"), taxorg.getString("unifiedsocialcode"));
        }
        Map<Long, List<DynamicObject>> configs = getConfigs(ids, offices);
        for (Long orgId : ids) {
            List<Map<String, Object>> channelInfos = new ArrayList<>();
            // This is never null, because getConfigs seeds a list for every id; an organization
            // with no office or no match gets an empty channelinfos.
            for (DynamicObject config : configs.get(orgId)) {
                DynamicObject channel = config.getDynamicObject("declarechannel");
                List<DynamicObject> declareTypes = refs(config, "taxtypecopy");
                // The null placeholder makes the inner loop run once, giving one row without
                // declaretype. For example, a config with types A and B gives two rows, and a
                // config with no types gives one.
                if (declareTypes.isEmpty()) {
                    declareTypes.add(null);
                }
                for (DynamicObject declareType : declareTypes) {
                    Map<String, Object> info = new HashMap<>(8);
                    // channel is non-null here because getConfigs drops configs that have no
                    // declarechannel.
                    info.put("channelid", channel.getLong("id"));
                    info.put("channelnumber", channel.getString("number"));
                    info.put("channelname", channel.getString("name"));
                    if (declareType != null) {
                        info.put("declaretype", declareType.getString("id"));
                    }
                    channelInfos.add(info);
                }
            }
            // Every organization left after removing duplicates gets an entry, even one whose
            // taxofficeid is null or that has no channels.
            Map<String, Object> org = new HashMap<>(8);
            org.put("id", orgId);
            org.put("taxofficeid", offices.get(orgId));
            org.put("nsrsbh", nsrsbhs.get(orgId));
            org.put("channelinfos", channelInfos);
            result.put(orgId, org);
        }
        return result;
    }

    /**
     * 各组织的一个通道配置：按 channelNumbers 的顺序取第一个编号相符的配置；没有的组织不在结果中
     */
    public static Map<Long, DynamicObject> getChannel(List<Long> orgIds, List<String> channelNumbers) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        List<Long> ids = distinct(orgIds);
        // Uses the same matching as getDeclareConfigByOrgId but keeps the raw config objects.
        Map<Long, List<DynamicObject>> configs = getConfigs(ids, getTaxOffices(ids));
        for (Long orgId : ids) {
            // channelNumbers is a priority list, and the first number with a matching config wins.
            // For example, [B, A] picks an organization's B config even when its A config comes
            // first.
            for (String number : channelNumbers) {
                DynamicObject found = configs.get(orgId).stream()
                        .filter(c -> number.equals(c.getString("declarechannel.number"))).findFirst().orElse(null);
                if (found != null) {
                    result.put(orgId, found);
                    break;
                }
            }
        }
        return result;
    }

    /** 这些组织的通道配置中的全部申报税种（申报表类型主键） */
    public static Set<String> getOrgDeclareTypeId(List<Long> orgIds) {
        Set<String> types = new LinkedHashSet<>();
        // Rows without declaretype add nothing. The set collapses a type that appears for several
        // organizations or channels into one entry.
        for (Map<String, Object> org : getDeclareConfigByOrgId(orgIds, true, true, true).values()) {
            for (Map<String, Object> info : (List<Map<String, Object>>) org.get("channelinfos")) {
                if (info.get("declaretype") != null) {
                    types.add((String) info.get("declaretype"));
                }
            }
        }
        return types;
    }

    /** 已启用的申报基础配置（tsate_declare_base）中的全部申报类型主键 */
    public static Set<String> getAllDeclareTYpeIdFromBaseConfig() {
        Set<String> types = new LinkedHashSet<>();
        // Only base configs whose enable field is "1" are read, and only the sblx multi-select is
        // loaded.
        for (DynamicObject base : BusinessDataServiceHelper.load("tsate_declare_base", "sblx", new QFilter[]{new QFilter("enable", "=", "1")})) {
            for (DynamicObject type : refs(base, "sblx")) {
                types.add(type.getString("id"));
            }
        }
        return types;
    }

    /** 多选基础资料引用的对象 */
    private static List<DynamicObject> refs(DynamicObject obj, String key) {
        List<DynamicObject> refs = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
            // Rows whose referenced object is null are dropped, so callers get only non-null
            // references.
            if (row.getDynamicObject("fbasedataid") != null) {
                refs.add(row.getDynamicObject("fbasedataid"));
            }
        }
        return refs;
    }

    private static List<Long> distinct(List<Long> orgIds) {
        // Removes nulls and repeated ids and keeps the order in which ids were first seen; a null
        // list becomes an empty one.
        return orgIds == null ? new ArrayList<>() : orgIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /** 组织的主管税务机关 */
    private static Map<Long, Long> getTaxOffices(List<Long> orgIds) {
        Map<Long, Long> offices = new HashMap<>();
        if (orgIds.isEmpty()) {
            return offices;
        }
        for (DynamicObject main : QueryServiceHelper.query("tctb_tax_main", "orgid,taxoffice", new QFilter[]{new QFilter("orgid", "in", orgIds)})) {
            // A taxoffice of zero counts as unset, and putIfAbsent keeps the first row when an
            // organization has several tax-main rows.
            if (main.getLong("taxoffice") != 0) {
                offices.putIfAbsent(main.getLong("orgid"), main.getLong("taxoffice"));
            }
        }
        return offices;
    }

    /** 各组织适用的已启用通道配置：申报税局为其主管税务机关或其任一上级 */
    private static Map<Long, List<DynamicObject>> getConfigs(List<Long> orgIds, Map<Long, Long> offices) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        // The lists are seeded before the early return, so callers can call get(orgId) for any
        // requested id without a null check.
        orgIds.forEach(id -> result.put(id, new ArrayList<>()));
        // When no organization has an office, no config can match, so the parent and config
        // queries are skipped.
        if (offices.isEmpty()) {
            return result;
        }
        Map<Long, Long> parents = new HashMap<>();
        // Loads the whole tax-organ table once, with no filter, into an id-to-parent map that is
        // reused for every organization.
        for (DynamicObject organ : QueryServiceHelper.query("bastax_taxorgan", "id,parent", null)) {
            parents.put(organ.getLong("id"), organ.getLong("parent"));
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load(CHANNEL_CONFIG, "declarechannel,taxorgancopy,taxtypecopy",
                new QFilter[]{new QFilter("enable", "=", "1")});
        for (Long orgId : orgIds) {
            Set<Long> chain = new HashSet<>();
            Long office = offices.get(orgId);
            // Walks up from the office through its parents. For example, office 5 whose parent is
            // 3, where 3 has parent 0, gives the chain {5, 3}. The walk stops at a null or zero
            // id, at an office missing from the map, or at an id already in the chain.
            while (office != null && office != 0 && chain.add(office)) {
                office = parents.get(office);
            }
            for (DynamicObject config : configs) {
                // An organization with no office has an empty chain, so no config covers it.
                boolean covered = refs(config, "taxorgancopy").stream().anyMatch(organ -> chain.contains(organ.getLong("id")));
                // Configs without a channel reference are left out, so callers never see a null
                // channel.
                if (covered && config.getDynamicObject("declarechannel") != null) {
                    result.get(orgId).add(config);
                }
            }
        }
        return result;
    }
}
