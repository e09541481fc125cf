// 宿主平台替身（stand-in for the host platform）：表单视图。对视图的每个效果都记录在视图上并打印（见 host.FormView）。
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customParam);

    void showOperationResult(OperationResult result);

    void openUrl(String url);

    void download(String url);

    void showPictureView(String[] urls, int index);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void updateView(String key);

    OperationResult invokeOperation(String operateKey);

    <T> T getService(Class<T> cls);
}
