// 宿主平台替身（stand-in for the host platform）：列表引擎。按元数据打开列表（所列单据、插件、列、过滤列、操作），按宿主的顺序
// 调用列表事件：preOpenForm、initialize、registerListener、filterContainerInit、setFilter、beforeCreateListDataProvider、
// 按数据提供者的过滤取行、beforePackageData、每行每列 packageData、afterBindData；打印过滤列与打包后的行。
// 列表元数据（"lists"）：{"id", "entity", "plugins":[类名], "columns":["字段路径" | {"key", "link":true} | {"key", "items":[操作项]}],
//   "filters":["字段路径"（基础资料列按所引用资料的 id 过滤，日期列按起止日）], "controls":[按钮], "operations":{操作标识: new|edit|delete|enable|refresh|donothing|save}}；
//   列可带 "field"（列标识之外的取值路径，如 org_name 取 org.name）；一行不显示链接的列为各格打包时所给的并集。
// id 与 entity 相同的是单据列表（表单 bos_list），打印前缀为“实体 list”；否则为自有表单的列表（如选择列表）。
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Imitates a list form in the console. Opening fills each filter column's options from the
 * referenced basedata and lets plug-ins set defaults. reload then queries rows through setFilter
 * and the data provider's filters and packages every cell through packageData, printing the
 * filters and rows. The static commands drive search, selection, hyperlinks and filter F7 on the
 * topmost list.
 */
public class ListForm extends ListView {
    private final String billFormId;
    private final BillList billList;
    private final FilterContainer container;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<JSONObject> columns = new ArrayList<>();
    private ListDataProvider provider;
    /** 当前的行（主键文本 → 行）与各行不显示链接的列 */
    private final Map<String, ListSelectedRow> rows = new LinkedHashMap<>();
    private final Map<String, List<String>> noLinks = new LinkedHashMap<>();

    public ListForm(JSONObject meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        billFormId = meta.getString("entity");
        billList = new BillList("billlistap", this);
        container = new FilterContainer("filtercontainerap", this);
        controls.put(billList.getKey(), billList);
        controls.put(container.getKey(), container);
        for (String key : operations().keySet()) {
            controls.putIfAbsent(key, new Control(key, this));
        }
        JSONArray cols = meta.getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            Object c = cols.get(i);
            columns.add(c instanceof JSONObject ? (JSONObject) c : new JSONObject(Map.of("key", c)));
        }
        JSONArray fs = meta.getJSONArray("filters");
        for (int i = 0; fs != null && i < fs.size(); i++) {
            filterColumns.add(new CommonFilterColumn(fs.getString(i)));
        }
    }

    @Override
    protected String label() {
        String id = meta.getString("id");
        return id.equals(billFormId) ? id + " list" : id;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    private void listFire(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** 过滤面板：过滤列先列出所引用基础资料的行，插件初始化后以缺省值为过滤值；再取数。 */
    @Override
    protected void bind(EventObject e) {
        for (FilterColumn c : filterColumns) {
            List<ComboItem> items = new ArrayList<>();
            FieldProp f = refField(c.getFieldName());
            for (DynamicObject o : f == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(f.ref, "name", null)) {
                ComboItem item = new ComboItem();
                item.setValue(String.valueOf(o.getPkValue()));
                item.setCaption(new LocaleString(o.getString("name")));
                items.add(item);
            }
            ((CommonFilterColumn) c).setComboItems(items);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(container, filterColumns);
        listFire(p -> p.filterContainerInit(args));
        for (FilterColumn c : filterColumns) {
            String def = c.getDefaultValue();
            if (def != null && !def.isEmpty()) {
                controlFilters.getFilter(c.getFieldName()).add(def);
            }
            effect("filter " + c.getFieldName() + " " + ((CommonFilterColumn) c).getComboItems().stream()
                    .map(i -> i.getValue() + " " + i.getCaption()).collect(Collectors.toList()) + " default=" + def);
        }
        reload();
    }

    /** 过滤列所在的基础资料字段；不是基础资料时为 null。 */
    private FieldProp refField(String fieldName) {
        FieldProp f = type.field(fieldName.split("\\.")[0]);
        return f != null && f.ref != null ? f : null;
    }

    /** 过滤列的条件：日期列的值为起、止日（可空；含止日，即小于止日的次日），基础资料列的值为所引用资料的 id，其余为 in。 */
    private List<QFilter> columnFilters(String field, List<Object> values) {
        List<QFilter> out = new ArrayList<>();
        FieldProp f = type.field(field.split("\\.")[0]);
        if (f != null && "date".equals(f.kind)) {
            Date from = values.isEmpty() ? null : Meta.parseDate(String.valueOf(values.get(0)));
            Date to = values.size() < 2 ? null : Meta.parseDate(String.valueOf(values.get(1)));
            if (from != null) {
                out.add(new QFilter(field, ">=", from));
            }
            if (to != null) {
                Calendar next = Calendar.getInstance();
                next.setTime(to);
                next.add(Calendar.DAY_OF_MONTH, 1);
                out.add(new QFilter(field, "<", next.getTime()));
            }
        } else if (!values.isEmpty() && !"".equals(values.get(0))) {
            out.add(new QFilter(refField(field) != null ? f.name + ".id" : field, "in", new ArrayList<>(values)));
        }
        return out;
    }

    /** 取数并打包：过滤面板的值、setFilter、数据提供者的过滤（加上打开参数的列表过滤），逐行逐列打包并打印。 */
    public void reload() {
        List<QFilter> filters = new ArrayList<>();
        controlFilters.getFilters().forEach((field, values) -> filters.addAll(columnFilters(field, values)));
        SetFilterEvent se = new SetFilterEvent(this, filters);
        listFire(p -> p.setFilter(se));
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            listFire(p -> p.beforeCreateListDataProvider(args));
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        }
        List<QFilter> all = new ArrayList<>(se.getQFilters());
        all.addAll(((ListShowParameter) parameter).getListFilterParameter().all());
        provider.setQFilters(all);
        List<QFilter> used = provider.getQFilters();
        DynamicObjectCollection page = new DynamicObjectCollection();
        // Every matching row is loaded at once, with no paging, unlike the platform's list, which
        // fetches its data page by page.
        page.addAll(BusinessDataServiceHelper.select(billFormId, null, used.toArray(new QFilter[0])));
        effect("rows " + page.size() + " filter=" + used);
        BeforePackageDataEvent be = new BeforePackageDataEvent(this, page);
        listFire(p -> p.beforePackageData(be));
        rows.clear();
        noLinks.clear();
        for (DynamicObject row : page) {
            String pk = Out.text(row.getPkValue());
            List<String> noLink = new ArrayList<>();
            StringBuilder line = new StringBuilder("row " + pk);
            for (JSONObject c : columns) {
                String key = c.getString("key");
                Object value = row.get(c.getString("field") == null ? key : c.getString("field"));
                if (c.containsKey("items")) {
                    value = c.getJSONArray("items").stream().map(n -> new OperationColItem(n.toString())).collect(Collectors.toList());
                }
                PackageDataEvent pe = new PackageDataEvent(new AbstractColumnDesc(key), row, value, noLink);
                listFire(p -> p.packageData(pe));
                for (String k : pe.getNoLinkKey()) {
                    if (!noLink.contains(k)) {
                        noLink.add(k);
                    }
                }
                line.append(' ').append(key).append('=').append(c.containsKey("items") ? visibleItems(pe.getFormatValue()) : Console.value(pe.getFormatValue()));
            }
            effect(line + (noLink.isEmpty() ? "" : " nolink=" + noLink));
            rows.put(pk, new ListSelectedRow(row.getPkValue()));
            noLinks.put(pk, noLink);
        }
        ListSelectedRowCollection kept = new ListSelectedRowCollection();
        for (ListSelectedRow r : billList.getSelectedRows()) {
            if (rows.containsKey(Out.text(r.getPrimaryKeyValue()))) {
                kept.add(r);
            }
        }
        billList.setSelectedRows(kept);
    }

    @SuppressWarnings("unchecked")
    private static List<String> visibleItems(Object items) {
        return ((List<OperationColItem>) items).stream().filter(OperationColItem::isVisible)
                .map(i -> i.getOperationName().getLocaleValue()).collect(Collectors.toList());
    }

    /** 列表的操作作用于所列实体与选中的行。 */
    @Override
    protected FormOperate createOperate(String kind) {
        // new and edit are plain operations whose only effect is opening a bill after success, and
        // any type not listed falls back to the form's save/donothing or throws, unlike the
        // platform's wider set of list operations.
        FormOperate op;
        switch (kind) {
            case "new":
            case "edit":
                op = new AbstractOperate();
                break;
            case "delete":
                op = new Delete();
                break;
            case "enable":
                op = new StatusConvert();
                break;
            case "refresh":
                op = new Refresh();
                break;
            default:
                op = super.createOperate(kind);
        }
        op.setEntityId(billFormId);
        op.setListSelectedData(billList.getSelectedRows());
        return op;
    }

    /** 操作成功后：新建打开空单据，修改打开当前行的单据，删除、启用与刷新重新取数。 */
    @Override
    public OperationResult invokeOperation(String key) {
        OperationResult result = super.invokeOperation(key);
        String kind = operations().getString(key);
        if (!result.isSuccess()) {
            return result;
        }
        if ("new".equals(kind)) {
            showBill(null);
        } else if ("edit".equals(kind) && billList.getCurrentSelectedRowInfo() != null) {
            showBill(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        } else if (Arrays.asList("delete", "enable", "refresh").contains(kind)) {
            reload();
        }
        return result;
    }

    /** 打开单据（pk 为空时新建）：先 beforeShowBill，插件可改其参数。 */
    private void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        listFire(l -> l.beforeShowBill(e));
        showForm(p);
    }

    private ListSelectedRow row(String pk) {
        ListSelectedRow r = rows.get(pk);
        if (r == null) {
            throw new IllegalArgumentException(label() + " has no row " + pk);
        }
        return r;
    }

    private FilterColumn column(String field) {
        return filterColumns.stream().filter(c -> c.getFieldName().equals(field)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(label() + " has no filter " + field));
    }

    /** 控制台的列表命令；不是列表命令时返回 false。 */
    static boolean command(String name, String[] args) {
        switch (name) {
            case "list":
                JSONObject meta = Meta.lists().get(args[0]);
                if (meta == null) {
                    throw new IllegalArgumentException("no list metadata: " + args[0]);
                }
                ListShowParameter p = new ListShowParameter();
                p.setFormId(args[0].equals(meta.getString("entity")) ? "bos_list" : args[0]);
                p.setBillFormId(meta.getString("entity"));
                p.setCustomParams(Console.pairs(args, 1));
                FormEngine.open(p, null);
                return true;
            case "filter":
                top().search(args[0], args.length > 1 ? Arrays.asList((Object[]) args[1].split(",")) : new ArrayList<>());
                return true;
            case "select":
                top().select(args);
                return true;
            case "link":
                top().link(args[0], args[1]);
                return true;
            case "filterf7":
                top().filterF7(args[0]);
                return true;
            default:
                return false;
        }
    }

    private static ListForm top() {
        FormView view = FormEngine.top();
        if (!(view instanceof ListForm)) {
            throw new IllegalArgumentException(view.label() + " is not a list");
        }
        return (ListForm) view;
    }

    /** 设置过滤列的值并搜索：filterContainerAfterSearchClick，再取数。 */
    private void search(String field, List<Object> values) {
        column(field);
        List<Object> current = controlFilters.getFilter(field);
        current.clear();
        current.addAll(values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container, controlFilters);
        listFire(p -> p.filterContainerAfterSearchClick(args));
        reload();
    }

    /** 选中行，第一行为当前行。 */
    private void select(String[] pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (String pk : pks) {
            selected.add(row(pk));
        }
        billList.setSelectedRows(selected);
        effect("selected " + Arrays.toString(pks));
    }

    /** 点击行的超链接：billListHyperLinkClick，没有取消时打开该行的单据。 */
    private void link(String field, String pk) {
        ListSelectedRow r = row(pk);
        if (columns.stream().noneMatch(c -> field.equals(c.getString("key")) && c.getBooleanValue("link"))) {
            throw new IllegalArgumentException(field + " is not a hyperlink of " + label());
        }
        if (noLinks.get(pk).contains(field)) {
            effect("refused: row " + pk + " has no link on " + field);
            return;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, field, r));
        listFire(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(r.getPrimaryKeyValue());
        }
    }

    /** 打开过滤列的 F7：filterContainerBeforeF7Select 与过滤面板上的监听，打印选择列表的过滤与它会列出的行。 */
    private void filterF7(String field) {
        column(field);
        FieldProp f = refField(field);
        if (f == null) {
            throw new IllegalArgumentException(field + " is not a basedata filter of " + label());
        }
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(container, field, f.ref);
        listFire(p -> p.filterContainerBeforeF7Select(e));
        for (BeforeFilterF7SelectListener l : container.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        effect("filterf7 " + field + " " + f.ref + " filter=" + filters
                + (e.getCustomParams().isEmpty() ? "" : " " + Out.text(e.getCustomParams())));
        printRows("filterf7", f.ref, filters);
    }
}
