/*
 * Finds the channel configuration for a declaration by chaining three lookups: the declaration,
 * its org's channel setup, and the channel config entity.
 */
package kd.taxc.tsate.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;

/**
 * 公共信息工具
 */
public class CommonInfoUtil {

    /**
     * 申报表所用的通道配置（tsate_declare_channel，含 declarechannel）：申报表组织的通道中配给该申报类型的那个通道，
     * 其启用的、含该申报类型的配置。申报表、申报类型或通道不存在时返回 null。
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject getChannel(Long declareId) {
        DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declareId);
        if (declare == null || declare.getDynamicObject("org") == null) {
            return null;
        }
        // The declaration type comes from the loaded declaration. Its null check waits until the
        // org config has also been fetched.
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        Long orgId = declare.getDynamicObject("org").getLong("id");
        // The config is queried for this one org and picked out by the org id. If there is no
        // entry for the org, config is null.
        Map<String, Object> config = TsateChannelBusiness.getDeclareConfigByOrgId(Collections.singletonList(orgId), true, true, true).get(orgId);
        if (declareType == null || config == null || config.get("channelinfos") == null) {
            return null;
        }
        for (Map<String, Object> info : (List<Map<String, Object>>) config.get("channelinfos")) {
            // Only the first channel info whose declaretype matches is used, even if later entries
            // also match.
            if (declareType.equals(info.get("declaretype"))) {
                // The config must be enabled, belong to that channel, and list the declaration
                // type in its multi-select taxtypecopy field.
                QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("declarechannel", "=", info.get("channelid")))
                        .and(new QFilter("taxtypecopy.fbasedataid", "=", declareType));
                return BusinessDataServiceHelper.loadSingle("tsate_declare_channel", "id,declarechannel", new QFilter[] { filter });
            }
        }
        return null;
    }
}
