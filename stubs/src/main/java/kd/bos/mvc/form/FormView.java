/*
 * Stand-in for the platform's form view. The caller builds it (custom params, selected rows, the result the
 * operation's validators give); it records what the code asks of it: forms shown, messages, notifications,
 * operation results shown, control texts, page cache and the operations invoked with their options.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.FormOperate;
import kd.bos.stub.Store;

public class FormView implements IFormView {

    protected final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<OperationResult> shownResults = new ArrayList<>();
    private final List<FormOperate> invokedOperations = new ArrayList<>();
    private OperationResult validatorResult;

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page-" + Store.nextId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownResults.add(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Label::new);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /**
     * Runs the operation as the platform does: its validators give the result the caller set (all pass when
     * none is set); unless only validation is asked for, it runs on the selected rows that passed.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = validatorResult;
        if (result == null) {
            result = new OperationResult();
            result.setSuccess(true);
        }
        FormOperate operate = new FormOperate(operateKey, option, this);
        if (!"true".equals(option.getVariableValue("onlyvalidate", null))) {
            Set<String> failed = result.getAllErrorOrValidateInfo().stream()
                    .map(info -> String.valueOf(info.getPkValue())).collect(Collectors.toSet());
            selectedRows.stream().filter(row -> !failed.contains(String.valueOf(row.getPrimaryKeyValue())))
                    .forEach(operate.getListSelectedData()::add);
        }
        invokedOperations.add(operate);
        return result;
    }

    /** The stand-in has no client to push the action to. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    public void setValidatorResult(OperationResult validatorResult) {
        this.validatorResult = validatorResult;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<OperationResult> getShownResults() {
        return shownResults;
    }

    public List<FormOperate> getInvokedOperations() {
        return invokedOperations;
    }
}
