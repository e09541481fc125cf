// 宿主平台替身（stand-in for the host platform）：表单的数据模型，值存于表单实体的数据包；setValue 按字段类型转换
// （基础资料按 id 设置、读回对象，多选基础资料按 id 列表），值有变化时调用插件的 propertyChanged（beginInit 与 endInit 之间不调用）。
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

/**
 * Keeps field values in the form's data package, and calls the plug-ins' propertyChanged only when
 * the printed value changes outside beginInit/endInit.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final EntityType type;
    DynamicObject data;
    private int init;

    FormModel(FormView view, EntityType type) {
        this.view = view;
        this.type = type;
    }

    private FieldProp field(String key) {
        FieldProp f = type.field(key);
        if (f == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return f;
    }

    @Override
    public Object getValue(String key) {
        field(key);
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FieldProp f = field(key);
        String before = Console.value(data.get(key));
        data.set(key, value);
        if (init == 0 && !before.equals(Console.value(data.get(key)))) {
            PropertyChangedArgs e = new PropertyChangedArgs(this, f);
            view.fire(p -> p.propertyChanged(e));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
