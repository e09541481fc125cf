/*
 * Maps fixed action keys to localized confirmation prompts; callers fetch a prompt by key through
 * getMsgByKey and fill in the %1$s and %2$s placeholders themselves, since the text comes back
 * unformatted.
 */
package kd.taxc.tsate.formplugin.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DeclareMsgEnums {
    DIRECT_DECLARE("directdeclare", new MultiLangEnumBridge("您已选中%1$s份申报表，应交税金合计%2$s，发送申报后无法撤销，确定申报吗？","DeclareMsgEnums_0","taxc-tsate-formplugin")),
    DIRECT_PAY("fastpay", new MultiLangEnumBridge("您已选中%1$s份申报表，缴款金额合计%2$s，发送缴款后无法撤销，确定缴款吗？","DeclareMsgEnums_1","taxc-tsate-formplugin")),
    /**
     * Unlike the other templates, this one has no placeholders.
     */
    DIRECT_CHECK("directcheck", new MultiLangEnumBridge("wspz", "DeclareMsgEnums_2","taxc-tsate-formplugin")),
    DIRECT_UNDO("undo", new MultiLangEnumBridge("您已选中%1$s份申报表已申报成功，确定要作废该申报记录吗？","DeclareMsgEnums_3","taxc-tsate-formplugin"));
    private final MultiLangEnumBridge msg;
    private final String key;

    private DeclareMsgEnums(String key, MultiLangEnumBridge msg) {
        this.key = key;
        this.msg = msg;
    }

    public String getMsg() {
        return msg.loadKDString();
    }

    public String getKey() {
        return key;
    }

    /**
     * Scans the constants in declaration order; a null or unknown key matches none and yields an
     * empty string rather than null, so callers cannot tell a missing key from a blank prompt.
     */
    public static String getMsgByKey(String key) {
        for (DeclareMsgEnums value : values()) {
            if (value.getKey().equals(key)) {
                return value.getMsg();
            }
        }
        return "";
    }
}
