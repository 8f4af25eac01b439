/* Stand-in for the platform's form view: what a plugin or service asks of the page it works on. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result);

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);
}
