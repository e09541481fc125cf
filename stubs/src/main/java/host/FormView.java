// 宿主平台替身（stand-in for the host platform）：表单视图。持有表单元数据、打开参数、模型、插件、控件与页面缓存，
// 按宿主的顺序调用插件事件；对视图的每个效果都记录在视图上并打印一行，前缀为表单标识。
// 表单元数据：{"id", "name", "entity" 或自带的 "fields", "plugins":[类名], "controls":[按钮等控件的标识], "operations":{操作标识: 类型},
// "groups":{容器控件: [其中的字段]}, "attachmentpanels":[附件面板]}；容器隐藏或禁用时其中的字段也不能操作。
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs a form in the console. Opening calls the plug-in events in the host's order. User actions
 * first check that the control, and any group holding it, is neither hidden nor disabled. Every
 * effect is printed as a line prefixed by the form id, instead of reaching a client as on the
 * platform.
 */
public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    protected final String formId;
    protected final JSONObject meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final EntityType type;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final String pageId = String.valueOf(PAGES.incrementAndGet());
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;

    public FormView(JSONObject meta, FormShowParameter parameter, FormView parent) {
        this.formId = parameter.getFormId();
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getServiceAppId() == null) {
            parameter.setServiceAppId(meta.getString("app") == null ? "tsate" : meta.getString("app"));
        }
        this.type = Meta.formType(meta);
        this.model = new FormModel(this, type);
        for (FieldProp f : type.fields.values()) {
            controls.put(f.name, "basedata".equals(f.kind) ? new BasedataEdit(f.name, this, f)
                    : "mulbasedata".equals(f.kind) ? new MulBasedataEdit(f.name, this, f)
                    : "combo".equals(f.kind) ? new ComboEdit(f.name, this, f) : new FieldEdit(f.name, this, f));
        }
        JSONArray keys = meta.getJSONArray("controls");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            controls.putIfAbsent(keys.getString(i), new Control(keys.getString(i), this));
        }
        keys = meta.getJSONArray("attachmentpanels");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            controls.put(keys.getString(i), new AttachmentPanel(keys.getString(i), this));
        }
        JSONArray classes = meta.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("plug-in " + classes.getString(i), e);
            }
        }
    }

    /** 按宿主的顺序打开：preOpenForm（取消则不打开）、initialize、registerListener、取数（bind）、afterBindData。 */
    public boolean open() {
        effect("open" + describe(parameter));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            effect((pre.isPopWindow() ? "cancelled (pop-up window): " : "cancelled: ") + pre.getCancelMessage());
            return false;
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        bind(e);
        fire(p -> p.afterBindData(e));
        return true;
    }

    /** 表单的数据：新建（afterCreateNewData）或按主键载入已保存的单据，再 beforeBindData。 */
    protected void bind(EventObject e) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            DynamicObject data = Store.loadById(type, pk);
            if (data == null) {
                throw new IllegalArgumentException(formId + " has no row " + pk);
            }
            model.data = data;
        } else {
            model.data = Meta.newObject(type);
            // 打开参数 data.字段=值：新数据包的初值（如打开者带入的值）
            parameter.getCustomParams().forEach((k, v) -> {
                if (k.startsWith("data.")) {
                    model.data.set(k.substring(5), v);
                }
            });
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** 打印效果时的前缀 */
    protected String label() {
        return formId;
    }

    /** 打印一个效果 */
    public void effect(String text) {
        Out.emit(label(), text);
    }

    static String describe(FormShowParameter p) {
        StringBuilder sb = new StringBuilder();
        if (p instanceof ListShowParameter) {
            sb.append(" bill=").append(((ListShowParameter) p).getBillFormId()).append(' ').append(p.getOpenStyle().getShowType());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) p).getPkId());
        }
        if (p.getCaption() != null) {
            sb.append(" caption=").append(p.getCaption());
        }
        if (p.getStatus() != null) {
            sb.append(" status=").append(p.getStatus());
        }
        if (!p.getClientParams().isEmpty()) {
            sb.append(" client=").append(Out.text(p.getClientParams()));
        }
        if (!p.getCustomParams().isEmpty()) {
            sb.append(' ').append(Out.text(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            sb.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        return sb.toString();
    }

    private static String oneLine(String s) {
        return String.valueOf(s).trim().replaceAll("\\s*\\R\\s*", " | ");
    }

    /** 控件可被用户操作时为 null，否则为拒绝的原因。 */
    protected String refusal(String key) {
        JSONObject groups = meta.getJSONObject("groups");
        for (String g : groups == null ? List.<String>of() : groups.keySet()) {
            String why = groups.getJSONArray(g).contains(key) ? refusal(g) : null;
            if (why != null) {
                return why;
            }
        }
        return Boolean.FALSE.equals(visible.get(key)) ? key + " is hidden"
                : Boolean.FALSE.equals(enabled.get(key)) ? key + " is disabled" : null;
    }

    private boolean usable(String key) {
        String why = refusal(key);
        if (why != null) {
            effect("refused: " + why);
        }
        return why == null;
    }

    /** 用户点击按钮：点击监听，再执行按钮绑定的同名操作。 */
    public void click(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException(formId + " has no control " + key);
        }
        if (usable(key)) {
            EventObject e = new EventObject(c);
            for (Object l : c.getClickListeners()) {
                ((AbstractFormPlugin) l).click(e);
            }
            operateIfBound(key);
        }
    }

    /** 用户点击工具栏项：工具栏上的项点击监听（监听加在几个工具栏上也只通知一次），再执行同名操作。 */
    public void itemClick(String key) {
        if (usable(key)) {
            List<Object> notified = new ArrayList<>();
            for (Control c : new ArrayList<>(controls.values())) {
                ItemClickEvent e = new ItemClickEvent(c, key);
                for (Object l : c.getItemClickListeners()) {
                    if (!notified.contains(l)) {
                        notified.add(l);
                        ((AbstractFormPlugin) l).itemClick(e);
                    }
                }
            }
            operateIfBound(key);
        }
    }

    private void operateIfBound(String key) {
        if (operations().containsKey(key)) {
            invokeOperation(key);
        }
    }

    /** 用户触发操作 */
    public void operate(String key) {
        if (usable(key)) {
            invokeOperation(key);
        }
    }

    protected JSONObject operations() {
        JSONObject ops = meta.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }

    /** 按操作类型建操作对象；列表等可加别的类型。 */
    protected FormOperate createOperate(String kind) {
        switch (kind) {
            case "save":
                return new Save();
            case "donothing":
                return new Donothing();
            default:
                throw new IllegalArgumentException("operation type " + kind);
        }
    }

    @Override
    public OperationResult invokeOperation(String key) {
        String kind = operations().getString(key);
        if (kind == null) {
            throw new IllegalArgumentException(formId + " has no operation " + key);
        }
        FormOperate op = createOperate(kind);
        op.setOperateKey(key);
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            // 取消的操作不执行，也没有 afterDoOperation
            effect("op " + key + " cancelled");
            return new OperationResult();
        }
        OperationResult result = op.invoke();
        effect("op " + key + (result.isSuccess() ? " done" : " failed")
                + (result.getMessage() == null ? "" : ": " + oneLine(result.getMessage())));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** 用户向附件面板上传文件（附件文件服务中的路径） */
    public void attach(String key, String path) {
        if (usable(key)) {
            ((AttachmentPanel) controls.get(key)).upload(path);
        }
    }

    /** 单据保存后：各附件面板上新上传的附件记到单据上 */
    public void saveAttachments() {
        controls.values().stream().filter(c -> c instanceof AttachmentPanel).forEach(c -> ((AttachmentPanel) c).save());
    }

    /** 视图的服务：IClientViewProxy 推送的控件属性记为效果 */
    @Override
    public <T> T getService(Class<T> cls) {
        if (cls != IClientViewProxy.class) {
            throw new IllegalArgumentException("no view service " + cls.getName());
        }
        return cls.cast((IClientViewProxy) (key, property, value) -> effect("client " + key + "." + property + "=" + Out.text(value)));
    }

    /** 用户在字段上打开 F7：调用控件上的监听，打印选择列表的过滤、标题与它会列出的行。 */
    public void f7(String key) {
        Control c = controls.get(key);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(key + " is not a basedata field of " + formId);
        }
        if (!usable(key)) {
            return;
        }
        FieldProp f = (FieldProp) ((BasedataEdit) c).getProperty();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(f.ref);
        p.setCaption(f.caption);
        p.setMultiSelect(f.isCollection());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, f, p);
        for (BeforeF7SelectListener l : ((BasedataEdit) c).getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            effect("f7 " + key + " cancelled");
            return;
        }
        List<QFilter> filters = p.getListFilterParameter().all();
        List<QFilter> tree = p.getTreeFilterParameter().all();
        effect("f7 " + key + " " + f.ref + " caption=" + p.getCaption() + " multi=" + p.isMultiSelect()
                + " filter=" + filters + (tree.isEmpty() ? "" : " tree=" + tree));
        printRows("f7", f.ref, filters);
    }

    /** 打印选择列表会列出的行（id 与名称）。 */
    protected void printRows(String what, String entity, List<QFilter> filters) {
        List<String> rows = new ArrayList<>();
        boolean named = Meta.entity(entity).field("name") != null;
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, named ? "name" : "id", filters.toArray(new QFilter[0]))) {
            rows.add(o.getPkValue() + (named ? " " + o.getString("name") : ""));
        }
        effect(what + " rows " + rows);
    }

    /** 回答打开着的确认框：yes 为“是”，no 为“否”（确定/取消框为“取消”）。 */
    public void answer(boolean yes) {
        if (confirmOptions == null) {
            throw new IllegalStateException("no confirm box open on " + formId);
        }
        MessageBoxResult r = yes ? MessageBoxResult.Yes
                : confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        ConfirmCallBackListener l = confirm;
        confirm = null;
        confirmOptions = null;
        effect("answer " + r);
        if (l != null && l.getCallBack() != null) {
            l.getCallBack().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), r));
        }
    }

    /** 控制台设置字段：空文本清空，多选基础资料为逗号分隔的 id。 */
    public void setText(String key, String text) {
        FieldProp f = type.field(key);
        if (f == null) {
            throw new IllegalArgumentException(formId + " has no field " + key);
        }
        if (usable(key)) {
            model.setValue(key, text.isEmpty() ? null : f.isCollection() ? Arrays.asList(text.split(",")) : text);
        }
    }

    public void printModel() {
        for (String key : type.fields.keySet()) {
            Out.emit(label(), "model " + key + "=" + Console.value(model.getValue(key)));
        }
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** 记录打开的子表单；元数据中有该表单时打开它。 */
    @Override
    public void showForm(FormShowParameter p) {
        effect("showForm " + p.getFormId() + describe(p));
        if (Meta.view(p) != null) {
            FormEngine.open(p, this);
        }
    }

    @Override
    public void setVisible(Boolean flag, String... keys) {
        for (String k : keys) {
            visible.put(k, flag);
        }
        effect("visible " + flag + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean flag, String... keys) {
        for (String k : keys) {
            enabled.put(k, flag);
        }
        effect("enable " + flag + " " + Arrays.toString(keys));
    }

    /**
     * These notifications, like openUrl, download and showPictureView below, are only printed as
     * one line, with line breaks turned into " | ". Nothing is shown to a user as it is on the
     * platform.
     */
    @Override
    public void showErrorNotification(String msg) {
        effect("error: " + oneLine(msg));
    }

    @Override
    public void showTipNotification(String msg) {
        effect("tip: " + oneLine(msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        effect("success: " + oneLine(msg));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, type, listener, btnNames, null);
    }

    /**
     * No dialog appears here. The box exists only as the stored listener and options until answer
     * is called, and a second showConfirm replaces the first.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customParam) {
        confirm = listener;
        confirmOptions = options;
        effect("confirm " + oneLine(msg) + (detail == null || detail.isEmpty() ? "" : " | " + oneLine(detail))
                + " [" + options + (btnNames == null ? "" : " " + Out.text(btnNames)) + "]");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        effect("operationResult " + (result.isSuccess() ? "success" : "failed") + ": " + oneLine(result.getMessage()));
    }

    @Override
    public void openUrl(String url) {
        effect("openUrl " + url);
    }

    @Override
    public void download(String url) {
        effect("download " + url);
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        effect("showPictureView " + Arrays.toString(urls) + " index=" + index);
    }

    /** 关闭：移出打开的表单，再回调打开者的 closedCallBack（带返回的数据）。 */
    @Override
    public void close() {
        effect("close");
        FormEngine.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        effect("returnData " + Out.text(data));
    }

    /**
     * Only prints the other view's entity id; no actions are sent to a client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        effect("sendFormAction " + (view == null ? null : view.getEntityId()));
    }

    /**
     * Only printed; no control is refreshed on a client.
     */
    @Override
    public void updateView(String key) {
        effect("updateView " + key);
    }
}
