/*
 * Builds voucher download parameters for channels 1 and 2 and checks whether a downloaded voucher
 * row already covers them. The instance keeps the channel id and number it was built with, and
 * genDownloadSbpzParams copies both into a single map per declaration. That map also holds the
 * org, taxpayer number, tax category, period dates and the wspz voucher type. match then reads
 * back the map's org, declare type, tax type and period keys.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 电子税务局直连、企享云通道的申报凭证下载：每张申报表下载其税种的一份凭证
 */
@SbpzChannel({"1", "2"})
public class OnlineSbpzChannelStrategy implements ISbpzChannelStrategy {

    private final Long channelId;
    private final String channelNumber;

    public OnlineSbpzChannelStrategy(Long channelId, String channelNumber) {
        this.channelId = channelId;
        this.channelNumber = channelNumber;
    }

    @Override
    public boolean checkSupport() {
        return true;
    }

    @Override
    public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain) {
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareMain);
        // A declare type code with no enum constant leaves type null, so taxtype is stored as
        // null.
        DeclareTypeEnum type = DeclareTypeEnum.valueOfCode(declareType);
        Date skssqz = declareMain.getDate("skssqz");
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgid", DeclarationMainFormBusniess.getPropertyIdFromDeclare(declareMain, "org"));
        params.put("nsrsbh", declareMain.getString("nsrsbh"));
        params.put("taxtype", type == null ? null : type.getTaxCategory());
        params.put("skssqq", declareMain.getDate("skssqq"));
        params.put("skssqz", skssqz);
        // 申报期为所属期止的下一个月
        params.put("sbqj", DateUtils.addMonth(skssqz, 1));
        params.put("channelnumber", channelNumber);
        params.put("channelid", channelId);
        params.put("declaretype", declareType);
        params.put("typeNumber", declareMain.getString("type"));
        params.put("voucherType", VoucherTypeEnum.getVoucherType(channelNumber, "wspz"));
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(params);
        return list;
    }

    /** 组织、申报表类型、税种与所属期起止都相同 */
    @Override
    public boolean match(Map<String, Object> params, DynamicObject sbpz) {
        // Objects.equals matches only when orgid is boxed as a Long, like the row's org. A null
        // taxtype and a blank one compare equal through defaultString. Both period dates are
        // compared with SbpzHelper.sameDay.
        return Objects.equals(params.get("orgid"), sbpz.getLong("org"))
                && StringUtils.equals((String) params.get("declaretype"), sbpz.getString("declaretype.number"))
                && StringUtils.defaultString((String) params.get("taxtype")).equals(StringUtils.defaultString(sbpz.getString("taxtype.number")))
                && SbpzHelper.sameDay((Date) params.get("skssqq"), sbpz.getDate("skssqq"))
                && SbpzHelper.sameDay((Date) params.get("skssqz"), sbpz.getDate("skssqz"));
    }
}
