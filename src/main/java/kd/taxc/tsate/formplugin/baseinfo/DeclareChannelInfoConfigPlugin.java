/*
 * Backs the edit form of a declare channel record, which holds one channel, a multi-select set of
 * tax offices (taxorgancopy) and a multi-select set of tax types (taxtypecopy). The class
 * registers itself as the F7 listener for both sets. Office choices are limited to offices that
 * enabled tsate_declare_base records link to the chosen channel, and type choices to types that
 * all matching base records share. Changing the channel clears offices and types, and changing
 * offices clears types, so earlier picks never escape the new filters. On save, each office × type
 * pair is checked against every other enabled record, and the save is cancelled on any clash.
 * After binding, the channel can be preset from a custom parameter, and save plus both sets are
 * locked for disabled records or, on stored records, without a specific permission.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

/**
 * 【申报通道】申报通道配置
 */
public class DeclareChannelInfoConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String CHANNEL = "declarechannel";
    private static final String TAXORGAN_COPY = "taxorgancopy";
    private static final String CHANNEL_NAME="channelName";
    private static final String TAXTYPE_COPY = "taxtypecopy";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";  //申报通道配置编码
    private static final String BILLNO = "billno";
    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    /**
     * Shared field list for loading both the current record and the other records; declarechannel
     * supplies the channel name and billno the record number used in clash messages.
     */
    private static final String ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY = "id,declarechannel,channel,taxorgancopy,taxtypecopy,billno";

    private static final String TAXORGAN = "taxorgan";


    /**
     * Used both to end each clash line and to split the finished message again, so dealMessage can
     * count lines.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void initialize() {
        super.initialize();
        // Registering here makes beforeF7Select run before either lookup opens, which is where the
        // office and type filters are built.
        BasedataEdit taxorganEdit = this.getControl(TAXORGAN_COPY);
        taxorganEdit.addBeforeF7SelectListener(this);
        BasedataEdit taxtypeEdit = this.getControl(TAXTYPE_COPY);
        taxtypeEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is checked, and only when at least one office is set; with no
        // offices the save goes ahead unchecked.
        if(args.getSource() instanceof Save ) {
            Object obj = getModel().getValue(TAXORGAN_COPY);
            if (obj != null) {
                long rid = getModel().getDataEntity().getLong("id");
                // 当前操作的数据内容
                DynamicObject channels[] = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL,
                        ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY,
                        new QFilter[] { new QFilter(ID, "=", rid) });

                // 历史数据
                DynamicObject objs[] = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL,
                        ID_CHANNEL_TAXORGANCOPY_TAXTYPECOPY,
                        new QFilter[] { new QFilter("enable", "=", "1") });

                List<DynamicObject> tobjs = new ArrayList<>(Arrays.asList(objs));
                if (channels != null && channels.length > 0) {
                    // Drops the stored copy of the record being edited from the enabled list, so a
                    // record does not clash with itself. For a record not stored yet, channels is
                    // empty and nothing is removed.
                    tobjs.removeIf(o -> channels[0].getString("id").equals(o.getString("id")));
                }

                DynamicObjectCollection inputorgans = (DynamicObjectCollection) getModel().getValue(TAXORGAN_COPY);
                DynamicObjectCollection inputypes = (DynamicObjectCollection) getModel().getValue(TAXTYPE_COPY);

                dealChannelRelation(tobjs,args,inputorgans,inputypes);
            }
        }



    }

    /**
     * Builds a lookup of every office × type pair held by the other records, then tests each pair
     * of the input offices × input types against it. Any hit adds a message line and cancels the
     * operation through args.
     */
    private void dealChannelRelation(List<DynamicObject> tobjs,BeforeDoOperationEventArgs args,DynamicObjectCollection inputorgans,DynamicObjectCollection inputypes){
        // The key is the office id joined directly to the type name, e.g. office id "101" with
        // type "VAT" gives "101VAT". When two records hold the same pair, the later one overwrites
        // the earlier, so only one holder is reported per pair.
        Map<String/*taxorgan + type*/,Map<String/*number,taxorgan,type*/,String>> records = new HashMap<>();
        DynamicObjectCollection taxorgans;
        DynamicObjectCollection taxtypes;
        for (DynamicObject tobj : tobjs) {
            taxorgans = (DynamicObjectCollection)tobj.get(TAXORGAN_COPY);
            taxtypes = (DynamicObjectCollection)tobj.get(TAXTYPE_COPY);
            DynamicObject declareChannel = tobj.getDynamicObject(CHANNEL);
            String channelName = declareChannel == null?"":declareChannel.getString(NAME);

            for (DynamicObject taxorgan : taxorgans) {
                for (DynamicObject taxtype:taxtypes) {
                    // Each row of a multi-select field is read at property index 1 to reach the
                    // referenced office or type object, which supplies id and name.
                    String organid = ((DynamicObject) taxorgan.get(1)).getString(ID);
                    String typename = ((DynamicObject) taxtype.get(1)).getString(NAME);

                    Map<String,String> temp = new HashMap<>();

                    temp.put(NUMBER,tobj.getString(BILLNO)); //编码
                    temp.put(TAXORGAN_COPY,((DynamicObject) taxorgan.get(1)).getString(NAME));
                    temp.put(TAXTYPE_COPY,((DynamicObject) taxtype.get(1)).getString(NAME));
                    temp.put(CHANNEL_NAME,channelName);

                    records.put(organid+typename,temp);
                }
            }
        }
        // Collects, in input order, the stored entries whose pair the current input repeats.
        List<Map<String,String>> cdbf = new ArrayList<>(12);
        for (DynamicObject inputorgan : inputorgans) {
            for (DynamicObject inputype : inputypes) {
                String organid = ((DynamicObject) inputorgan.get(1)).getString(ID);
                String typename = ((DynamicObject) inputype.get(1)).getString(NAME);

                if (records.containsKey(organid+typename)) {
                    cdbf.add(records.get(organid+typename));
                }
            }
        }
        StringBuilder failMessage = new StringBuilder();
        if (cdbf.size() > 0) {
            HashSet<String> results = new HashSet<>();
            for (Map<String,String> cdb:cdbf) {
                String number = cdb.get(NUMBER);
                String organ = cdb.get(TAXORGAN_COPY);
                String type = cdb.get(TAXTYPE_COPY);

                // Dedupes on record number plus office and type names, so each record/office/type
                // combination produces at most one message line.
                String key = number+organ+type;
                if (results.contains(key)) {
                    continue;
                }

                // Message placeholders in order: office name, type name, channel name, record
                // number. Each line ends with SEPARATOR.
                failMessage.append(String.format(ResManager.loadKDString("申报税局为“%1$s”、税种为“%2$s”的组合值已存在可用的通道记录“%3$s 编号%4$s”，不可重复指定。","DeclareChannelInfoConfigListPlugin_3","taxc-tsate-formplugin",new Object[0]),organ,type,cdb.get(CHANNEL_NAME), number)).append(SEPARATOR);

                results.add(key);
            }
            // Cancelling stops the save before the error is shown. With no clashes, args is left
            // untouched and the save proceeds.
            args.setCancel(true);
            dealMessage(failMessage);
        }
    }

    /**
     * Chooses the display by line count. Two clash lines give "a⏎b⏎", and split drops the trailing
     * empty string, so the length is 2 and a modal operation result is shown. A single line gives
     * length 1 and is shown as an error notification. A blank message shows nothing.
     */
    private void dealMessage(StringBuilder message){
        if(StringUtils.isNotBlank(message.toString())){
            String[] messages = message.toString().split(SEPARATOR);
            if(messages.length == 1){
                this.getView().showErrorNotification(message.toString());
            }else{
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult=new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Clears dependent selections whenever a field they are filtered by changes: offices depend on
     * the channel, and types depend on the offices.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(name.equals(TAXORGAN_COPY)){
            this.getModel().setValue(TAXTYPE_COPY, null);
        }else if(CHANNEL.equals(name)){
            this.getModel().setValue(TAXORGAN_COPY, null);
            this.getModel().setValue(TAXTYPE_COPY, null);
        }
    }

    /**
     * Builds the lookup filter for the office set or the type set; any other field opens with no
     * change.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (org.apache.commons.lang3.StringUtils.equals(fieldKey,TAXORGAN_COPY)) {
            // Without a channel there is nothing to filter offices by, so the lookup is cancelled
            // with a tip.
            if (EmptyCheckUtils.isEmpty(this.getModel().getValue(CHANNEL))){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“申报通道”。","DeclareChannelInfoConfigPlugin_5",
                        "taxc-tsate-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject channelObj = (DynamicObject)getModel().getValue(CHANNEL);
            qFilter.and(new QFilter("declarechannel", "=", channelObj.getLong("id")));
            // Enabled base records for the chosen channel; their taxorgan ids become the allowed
            // offices.
            DynamicObject[] temp= BusinessDataServiceHelper.load("tsate_declare_base", "id,taxorgan", new QFilter[] {qFilter});
            ListShowParameter formShowParameter =  (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(true);
            if (temp != null && temp.length > 0) {
                List<Long> taxOrganIds = Arrays.stream(temp).map(o -> o.getDynamicObject("taxorgan").getLong(ID)).collect(Collectors.toList());
                QFilter idQFilter = new QFilter(ID, "in", taxOrganIds);
                // The same id filter is set on both the list and its tree panel so both views are
                // restricted.
                formShowParameter.getListFilterParameter().setFilter(idQFilter);
                List<QFilter> qFilters=new ArrayList<>();
                qFilters.add(idQFilter);
                formShowParameter.getTreeFilterParameter().setQFilters(qFilters);
            } else {
                // Without matching base records, list and tree both get a filter on id -1 in place
                // of an office id list.
                formShowParameter.getListFilterParameter().setFilter(new QFilter(ID, "=", -1));
                List<QFilter> qFilters=new ArrayList<>();
                qFilters.add(new QFilter(ID, "=", -1));
                formShowParameter.getTreeFilterParameter().setQFilters(qFilters);
            }
        }else if (org.apache.commons.lang3.StringUtils.equals(fieldKey,TAXTYPE_COPY)){
            DynamicObjectCollection taxorgans = (DynamicObjectCollection) getModel().getValue(TAXORGAN_COPY);

            // Types are derived from the selected offices, so the lookup is refused until at least
            // one office is chosen.
            if (null == taxorgans || taxorgans.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“申报税局”。","DeclareChannelInfoConfigPlugin_1",
                        "taxc-tsate-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Long> taxorganId = new ArrayList<>(taxorgans.size());
            for (DynamicObject taxorgan : taxorgans) {
                long id = ((DynamicObject) taxorgan.get(1)).getLong(ID);
                taxorganId.add(id);
            }

            DynamicObject channelObj = (DynamicObject)getModel().getValue(CHANNEL);

            // Enabled base records for the chosen channel whose office is among the selected ones;
            // sblx is their multi-select set of types.
            DynamicObject[] querys = BusinessDataServiceHelper.load("tsate_declare_base", "sblx",
                    new QFilter[]{new QFilter(TAXORGAN, "in", taxorganId)
                            .and("declarechannel", "=", channelObj.getLong("id")).and("enable", "=", "1")});

            // Every type id from every matched base record, duplicates included; this is narrowed
            // below.
            List<String> tids = new ArrayList<>(12);

            for(DynamicObject qy : querys) {
                DynamicObjectCollection colls = (DynamicObjectCollection)qy.get("sblx");
                for(DynamicObject object : colls) {
                    if (object != null && object.get(1) != null) {
                        DynamicObject dyo = (DynamicObject)object.get(1);
                        tids.add(dyo.getString("id"));
                    }
                }
            }

            // Groups type ids by base record id, so each record's own type set can be intersected.
            Map<Long,List<String>> result = new HashMap<>();

            for(DynamicObject qy : querys) {
                DynamicObjectCollection colls = (DynamicObjectCollection)qy.get("sblx");
                for(DynamicObject object : colls) {
                    if (object != null && object.get(1) != null) {
                        DynamicObject dyo = (DynamicObject)object.get(1);
                        if (result.containsKey(qy.getLong("id"))) {
                            List<String> rs = result.get(qy.getLong("id"));
                            rs.add(dyo.getString("id"));
                            result.put(qy.getLong("id") ,rs);
                            continue;
                        }

                        List<String> list = new ArrayList<>();

                        list.add(dyo.getString("id"));
                        result.put(qy.getLong("id"),list);
                    }
                }
            }

            Collection<List<String>> values = result.values();

            // With more than one base record, tids keeps only the types present in every record.
            // Example: record A has types {1,2} and B has {2,3}; tids starts [1,2,2,3], becomes
            // [1,2,2] after A, and [2,2] after B, so only type 2 is offered. With one record, all
            // its types stay. With none, tids is empty.
            if (values.size() > 1) {
                Iterator<List<String>> iterator = values.iterator();
                while(iterator.hasNext()) {
                    List<String> next = iterator.next();
                    tids.retainAll(next);
                }
            }

            ListShowParameter ls = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Restricts the type list to the ids that survived the intersection.
            ls.getListFilterParameter().setFilter(new QFilter("id", "in", tids));
            ls.setMultiSelect(true);
            ls.setCaption(ResManager.loadKDString("选择申报税种","DeclareChannelInfoConfigPlugin_3","taxc-tsate-formplugin",new Object[0]));

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Presets the channel when the caller passed one as a custom parameter; this runs before
        // the lock check below.
        if(this.getView().getFormShowParameter().getCustomParam(CHANNEL) != null) {
            String channel = this.getView().getFormShowParameter().getCustomParam(CHANNEL).toString();
            this.getView().getModel().setValue(CHANNEL, channel);
        }

        //已保存的数据在无专有权限或已禁用时，锁定保存及申报税局、申报税种
        Object pk = getModel().getDataEntity().getPkValue();

        // Reloads the stored row to read its enable flag; for a record not stored yet, nothing is
        // found and no lock is applied.
        DynamicObject[] load = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, "id,enable", new QFilter[]{new QFilter("id", "=", pk)});
        if (load != null && load.length > 0) {
            // The permission lock applies only to a stored record with a non-empty primary key
            // other than "0".
            if (EmptyCheckUtils.isNotEmpty(pk) && !StringUtils.equals("0", String.valueOf(pk))) {

                boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), "4715a0df000000ac");
                if (!hasSpecificPerm) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"save",TAXORGAN_COPY,TAXTYPE_COPY});
                }
            }
            // A disabled record (enable "0") is locked no matter which permission the user holds.
            if ("0".equalsIgnoreCase(load[0].getString("enable"))) {
            	this.getView().setEnable(Boolean.FALSE, new String[]{"save",TAXORGAN_COPY,TAXTYPE_COPY});
            }
        }
    }
}
