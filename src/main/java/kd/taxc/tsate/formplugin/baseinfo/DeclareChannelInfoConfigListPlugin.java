/*
 * Configures the list of tsate_declare_channel records, which are declare-channel settings that
 * pair tax organs with tax types. When the filter panel is built, it fills the channel filter with
 * enabled tsate_channel entries and chooses a default: the SupplierEnum.SZYH entry if there is
 * one, otherwise the first. The page-cache keys "defaultchannel" and "channel" carry that choice
 * from getChannelComboItem into filterContainerInit. The SZYH channel also controls whether the
 * two sync buttons are visible. On enable, each selected record's organ × type pairs are checked
 * against enabled records, and any conflict cancels the operation and shows one message per clash.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PageShowCommon;

public class DeclareChannelInfoConfigListPlugin extends AbstractListPlugin {

    private final static String CHANNEL = "declarechannel";

    private final static String CHANNEL_NAME = "channelName";
    private final static String TAXORGAN_COPY = "taxorgancopy";
    private final static String TAXORGAN_NUMBER = "taxorganNumber";
    private final static String TAXTYPE_COPY = "taxtypecopy";
    private final static String TAXORGAN = "taxorgan";
    private final static String ID = "id";
    private final static String NAME = "name";
    private final static String NUMBER = "number";

    private final static String BILLNO = "billno";

    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    private static final String ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY = "id,channel,taxorgancopy,taxtypecopy,billno,declarechannel";

    private static final String SEPARATOR = System.getProperty("line.separator");

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Delete) {
            //删除时，判断是否选择数据
            BillList billlist = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            if (rows == null || rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DeclareChannelInfoConfigListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            }
        } else if (args.getSource() instanceof Donothing && "tbsynuser".equals(((Donothing) args.getSource()).getOperateKey())) {
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_declare_dynuser", this.getView(), null);
        } else if (args.getSource() instanceof Donothing && "tbsynsh".equals(((Donothing) args.getSource()).getOperateKey())) {
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_declare_dynsh", this.getView(), null);
        }else if (args.getSource() instanceof StatusConvert && ("enable".equalsIgnoreCase(((StatusConvert) args.getSource()).getOperateKey()) )){
            //启用
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();  //勾选数据
            // Every record that is already enabled becomes part of the comparison pool.
            DynamicObject[] objs = BusinessDataServiceHelper.load(
                    TSATE_DECLARE_CHANNEL,
                    ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY,
                    new QFilter[]{new QFilter("enable", QCP.equals, "1")});
            // Only selected rows that are still disabled are checked, so selected rows that are
            // already enabled just stay in the pool from the first load.
            DynamicObject[] selectObjs = BusinessDataServiceHelper.load(
                    TSATE_DECLARE_CHANNEL,
                    ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY,
                    new QFilter[]{new QFilter("id",QCP.in,listSelectedData.getPrimaryKeyValues()).and("enable",QCP.equals, "0")});
            List<DynamicObject> allEnableChannels = new ArrayList<>();  //已启用的数据及勾选的数据
            allEnableChannels.addAll(Arrays.asList(objs));
            allEnableChannels.addAll(Arrays.asList(selectObjs));
            StringBuilder failMessage = new StringBuilder();
            for (DynamicObject selectObj : selectObjs) {
                // The removal is never undone, so each pair of selected records is compared only
                // once. With selections A and B, A is checked against B, but B is no longer
                // compared with A. The clash is reported under A's bill number.
                allEnableChannels.remove(selectObj);  //数据源不包括当前被比较的数据
                DynamicObjectCollection taxorgancopy = selectObj.getDynamicObjectCollection(TAXORGAN_COPY);
                DynamicObjectCollection taxtypecopy = selectObj.getDynamicObjectCollection(TAXTYPE_COPY);
                String billno = selectObj.getString(BILLNO);
                dealChannelRelation(allEnableChannels, args, taxorgancopy, taxtypecopy,failMessage, billno);
            }
            // Messages are only built when at least one conflict was appended, and in that case
            // dealChannelRelation has already cancelled the operation.
            if(failMessage.length() > 0){
                dealMessage(failMessage);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        args.getSchemeFilterColumns();
        //不缓存默认通道，处理业务相关操作根据缺省过滤条件确定通道
        getPageCache().remove("defaultchannel");
        getPageCache().remove("channel");
        //给通道列表添加下拉列表
        List<ComboItem> channelComboItem = getChannelComboItem();
        for (FilterColumn column : filterColumnList) {
            // Any common filter column on a field under the declarechannel reference gets the
            // channel combo. The default comes from the cache entry that getChannelComboItem has
            // just written.
            if (column.getFieldName().startsWith(CHANNEL + ".")) {
                CommonFilterColumn channelColumn = (CommonFilterColumn) column;
                if (!CollectionUtils.isEmpty(channelComboItem)) {
                    channelColumn.setDefaultValue(getPageCache().get("defaultchannel"));
                    channelColumn.setComboItems(channelComboItem);
                }
            }
        }
        //是否显示 同步用户 和 同步共享按钮
        this.getView().setVisible(SupplierEnum.SZYH.getCode().equals(getPageCache().get("channel")),"tbsynuser","tbsynsh");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The list only shows records whose referenced channel is enabled, whatever the user
        // filters on.
        e.getQFilters().add(new QFilter("declarechannel.enable", QCP.equals, "1"));
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {

        // 获取申报通道ID:   通道ID是字段名如 declarechannel.id中最后的id
        Object object = args.getFilterValue("declarechannel.id");
        // With no channel filter value, the button visibility set during init or the last search
        // stays unchanged.
        if (object == null) return;
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(object, "tsate_channel");
        if (dyn != null) {
            String channel = dyn.getString(NUMBER);
            // 根据是否选择深圳银行通道改变按钮显示与否
            boolean flag = SupplierEnum.SZYH.getCode().equals(channel);
            this.getView().setVisible(flag, "tbsynuser", "tbsynsh");
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("tsate_channel".equals(args.getRefEntityId())) {
            // The channel F7 in the filter panel only offers enabled channels, matching the combo
            // and the list filter.
            QFilter q = new QFilter("enable", QCP.equals, "1");
            args.getCustomQFilters().add(q);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //新建时给通道赋值
        List<Object> channels = this.getControlFilters().getFilter("declarechannel.id");
        if(!CollectionUtils.isEmpty(channels)){
            String channel = this.getControlFilters().getFilter("declarechannel.id").get(0).toString();
            //不一定准确，筛选条件可能通过其他方式筛选出多个数据，只能取第一条作为值传递过去
            // 获取申报通道ID:   通道ID是字段名如 declarechannel.id中最后的id,字段唯一不可重复追加使用
            e.getParameter().getShowParameter().getCustomParams().put("declarechannel", channel);

        }
    }

    /**
     * 比较并处理启用项数据是否重复通道关系
     */
    private void dealChannelRelation(List<DynamicObject> tobjs, BeforeDoOperationEventArgs args,
                                     DynamicObjectCollection inputorgans, DynamicObjectCollection inputypes,
                                     StringBuilder failMessage, String billno) {
        // Maps the key "organ id + tax type name" to display data for one pool record. Example:
        // organ id 77 and type name "VAT" give the key "77VAT". If several pool records share a
        // key, the last one loaded wins and is the one reported.
        Map<String, Map<String, String>> records = new HashMap<>();
        for (DynamicObject tobj : tobjs) {
            DynamicObjectCollection taxorgans = (DynamicObjectCollection) tobj.get("taxorgancopy");
            DynamicObjectCollection taxtypes = (DynamicObjectCollection) tobj.get("taxtypecopy");
            // 申报通道
            DynamicObject declarechannel = tobj.getDynamicObject("declarechannel");
            String channelName = declarechannel == null ? "" : declarechannel.getString(NAME);
            for (DynamicObject taxorgan : taxorgans) {
                for (DynamicObject taxtype : taxtypes) {

                    // Index 1 of each multi-select row holds the referenced base-data object. Its
                    // id identifies the organ, while the tax type is matched by name.
                    String organid = ((DynamicObject) taxorgan.get(1)).getString("id");
                    String typename = ((DynamicObject) taxtype.get(1)).getString("name");

                    Map<String, String> temp = new HashMap<>();
                    temp.put("number", tobj.getString("billno"));
                    temp.put("taxorgancopy", ((DynamicObject) taxorgan.get(1)).getString("name"));
                    temp.put("taxtypecopy", ((DynamicObject) taxtype.get(1)).getString("name"));
                    temp.put(CHANNEL_NAME,channelName);

                    records.put(organid + typename, temp);
                }
            }
        }

        List<Map<String, String>> cdbf = new ArrayList<>(12);
        for (DynamicObject inputorgan : inputorgans) {
            for (DynamicObject inputype : inputypes) {
                String organid = ((DynamicObject) inputorgan.get(1)).getString("id");
                String typename = ((DynamicObject) inputype.get(1)).getString("name");
                // The selected record's own pairs are the probe. Every pair that hits an existing
                // key is collected.
                if (records.containsKey(organid + typename)) {
                    cdbf.add(records.get(organid + typename));
                    cdbf.add(records.get(organid + typename));
                }
            }
        }//组装好的list，有两条相同记录

        if (cdbf.size() > 0) {
            // Each duplicate appears twice in cdbf. Keying on bill number, organ name and type
            // name means each clash is appended once.
            Set<String> results = new HashSet<>(16);
            for (Map<String, String> cdb : cdbf) {
                String number = cdb.get("number");
                String organ = cdb.get("taxorgancopy");
                String type = cdb.get("taxtypecopy");
                String key = number + organ + type;
                if (results.contains(key)) {
                    continue;
                }
                // Every message ends with SEPARATOR, so dealMessage can count the conflicts by
                // splitting on it.
                failMessage.append(String.format(
                        ResManager.loadKDString("编号%1$s：申报税局为“%2$s”、税种为“%3$s”的组合值已存在可用的通道记录“%4$s 编号%5$s”，不可重复指定。"
                                , "DeclareChannelInfoConfigListPlugin_1", "taxc-tsate-formplugin", new Object[0]),
                        billno, organ, type, cdb.get(CHANNEL_NAME),number) ).append(SEPARATOR);
                results.add(key);
            }
            // Cancelling here stops the whole enable batch, including selected records that had no
            // conflict.
            args.setCancel(true);//防止启用
        }
    }
    private void dealMessage(StringBuilder message){
        if(StringUtils.isNotBlank(message.toString())){
            // split drops the trailing empty piece left by the final separator, so a single
            // conflict yields a length of 1.
            String[] messages = message.toString().split(SEPARATOR);
            if(messages.length == 1){
                if (org.apache.commons.lang3.StringUtils.isBlank(message)) {
                    return;
                }
                // Starting the search at index 1 finds the full-width colon after the bill-number
                // prefix. Example: "编号A01：申报税局为…" is shown from "申报税局为…" onward, because the
                // single-record context makes the number redundant.
                int i = message.toString().indexOf("：", 1);
                getView().showErrorNotification(message.substring(i + 1, message.length()));
            }else{
                // When there are several conflicts, this view's open style is set to modal and the
                // full text is shown as a failed operation result, with one line per conflict.
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                getView().showOperationResult(operationResult);
            }
        }
    }
    /**
     * 获取通道ComboItem选项
     */
    private List<ComboItem> getChannelComboItem() {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] objs =
                BusinessDataServiceHelper.load(
                        "tsate_channel",
                        "id,number,name",
                        new QFilter[]{qFilter});
        // Each combo item shows the channel name and uses the channel id as its value, so a chosen
        // item can be used as the declarechannel.id filter value.
        List<ComboItem> combos = new ArrayList<>(objs.length);
        int index = -1;
        int orgIndex = -1;
        for (DynamicObject obj : objs) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));  //名称
            item.setValue(obj.getString("id"));
            combos.add(item);
            //额外设置默认通道（深圳银行）
            if (SupplierEnum.SZYH.getCode().equals(obj.getString("number"))) {
                orgIndex = index;
                getPageCache().put("defaultchannel", obj.getString("id"));
                getPageCache().put("channel", obj.getString("number"));
            }
        }
        // When no SZYH channel is enabled, the first loaded channel becomes the default. If
        // nothing is enabled, no default is cached and filterContainerInit leaves the columns
        // unchanged.
        if (EmptyCheckUtils.isEmpty(getPageCache().get("defaultchannel")) && !CollectionUtils.isEmpty(combos)) {
            getPageCache().put("defaultchannel", combos.get(0).getValue());
        }
        //如果存在深圳银行作为默认项
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

}
