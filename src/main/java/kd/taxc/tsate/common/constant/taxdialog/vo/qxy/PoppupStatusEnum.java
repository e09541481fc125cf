package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

/**
 * 申报弹窗状态（申报弹窗行 tsate_declare_popup.status 存常量名）：INIT 待选择，SELECTED 已选择，USED 已使用。
 */
public enum PoppupStatusEnum {
    INIT, SELECTED, USED
}
