/*
 * Handles a click on a background task. A finished task shows its failure reason only if it
 * failed. A running task opens the scheduler's modal progress form over the page that started it,
 * or shows a message if that page has closed.
 */
package kd.tdc.oatr.bussiness.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 后台任务标准进度页面
 */
public class ScheduleTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // An ended task with any status other than "FAILED" gets no response.
        if (taskInfo.isTaskEnd()) {
            String status = taskInfo.getStatus();
            if ("FAILED".equals(status)) {
                this.getMainView().showMessage(taskInfo.getFailureReason());
            }
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "ScheduleTaskClick_0", "tdc-oatr-business"));
        } else {
            this.showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Avoids opening a second progress window when isExistProgressForm reports one already
        // exists.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!HRStringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }

        // The app id, the job info as JSON and the task id are passed so the progress form can
        // locate and display this task.
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        // Passes on the job's own close callback to the progress form.
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // Sends the parent view's pending show action through the main view, which is the one
        // handling this click.
        this.getMainView().sendFormAction(view);
        // Records the progress form's page id on this handler.
        this.setProgressPageId(showParameter.getPageId());
    }
}
