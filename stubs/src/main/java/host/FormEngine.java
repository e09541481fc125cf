// 宿主平台替身（stand-in for the host platform）：表单引擎。按标识从元数据打开表单（视图的种类由元数据的 kind 选，缺省 form），
// 保存打开着的表单（最上面的是当前表单），并执行控制台的表单命令。
package host;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public final class FormEngine {
    /** 建视图的方法，按元数据的 kind 登记 */
    public interface ViewFactory {
        FormView create(JSONObject meta, FormShowParameter parameter, FormView parent);
    }

    public static final Map<String, ViewFactory> KINDS = new HashMap<>();
    private static final Deque<FormView> OPEN = new ArrayDeque<>();

    static {
        KINDS.put("form", FormView::new);
        KINDS.put("list", ListForm::new);
    }

    private FormEngine() {
    }

    /** 打开表单；打开被取消时返回 null。 */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = Meta.view(parameter);
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata: " + parameter.getFormId());
        }
        String kind = meta.getString("kind") == null ? "form" : meta.getString("kind");
        FormView view = KINDS.get(kind).create(meta, parameter, parent);
        OPEN.push(view);
        boolean opened = false;
        try {
            opened = view.open();
        } finally {
            if (!opened) {
                OPEN.remove(view);
            }
        }
        return opened ? view : null;
    }

    public static FormView top() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no open form");
        }
        return OPEN.peek();
    }

    static void closed(FormView view) {
        OPEN.remove(view);
    }

    public static void reset() {
        OPEN.clear();
    }

    /** 控制台的表单命令；不是表单命令时返回 false。 */
    static boolean command(String name, String[] args) {
        switch (name) {
            case "open":
                Map<String, Object> params = Console.pairs(args, 1);
                Object pk = params.remove("pk");
                FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
                if (pk != null) {
                    ((BillShowParameter) p).setPkId(pk);
                }
                p.setFormId(args[0]);
                p.setCustomParams(params);
                open(p, OPEN.peek());
                return true;
            case "set":
                top().setText(args[0], args.length > 1 ? args[1] : "");
                return true;
            case "model":
                top().printModel();
                return true;
            case "click":
                top().click(args[0]);
                return true;
            case "item":
                top().itemClick(args[0]);
                return true;
            case "op":
                top().operate(args[0]);
                return true;
            case "attach":
                top().attach(args[0], args[1]);
                return true;
            case "f7":
                top().f7(args[0]);
                return true;
            case "answer":
                top().answer("yes".equals(args[0]));
                return true;
            case "close":
                FormView view = top();
                if (args.length > 0) {
                    view.returnDataToParent(Console.pairs(args, 0));
                }
                view.close();
                return true;
            default:
                return ListForm.command(name, args);
        }
    }
}
