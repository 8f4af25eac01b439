/*
 * Checks ScheduleTaskClick against a task registered as running. Without a parent view, a click
 * only warns on the main view. With one, it opens the modal progress form once, however often it
 * is clicked. Once the task has failed, a click shows the failure reason on the main view.
 */
package kd.tdc.oatr.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Store;

class ScheduleTaskClickTest {

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void clickShowsTheProgressFormOnceTheClosedPageMessageOrTheFailureReason() {
        TaskInfo task = new TaskInfo();
        task.setId("task-1");
        task.setStatus("RUNNING");
        ScheduleServiceHelper.registerTask(task);
        JobInfo job = new JobInfo();
        job.setAppId("oatr");
        JobFormInfo jobForm = new JobFormInfo(job);
        jobForm.setCaption("生成盘点对象");
        jobForm.setCloseCallBack(new CloseCallBack(this, "genreviewobject"));
        FormView mainView = new FormView();
        FormView parentView = new FormView();
        ScheduleTaskClick click = new ScheduleTaskClick();
        click.setTaskId("task-1");
        click.setJobFormInfo(jobForm);
        click.setMainView(mainView);

        // No parent view is set yet, so the click can only report that the starting page has
        // closed.
        click.click(new ClickEventArgs(click));
        assertEquals("启动任务的页面已经关闭，不能再打开进度界面", mainView.getMessages().get(0));

        click.setParentView(parentView);
        click.click(new ClickEventArgs(click));
        // The repeated click opens nothing more, so only one form is shown.
        click.click(new ClickEventArgs(click));
        assertEquals(1, parentView.getShownForms().size());
        FormShowParameter progress = parentView.getShownForms().get(0);
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals(ShowType.Modal, progress.getOpenStyle().getShowType());
        assertEquals("生成盘点对象", progress.getCaption());
        // The form carries the job's app id, the task id, the job info as JSON and the close
        // callback's action id.
        assertEquals("oatr", progress.getCustomParam("ServiceAppId"));
        assertEquals("task-1", progress.getCustomParam("sch_taskid"));
        assertTrue(progress.<String>getCustomParam("sch_clientjobinfo").contains("\"appId\":\"oatr\""));
        assertEquals("genreviewobject", progress.getCloseCallBack().getActionId());

        task.setStatus("FAILED");
        task.setFailureReason("人员范围为空");
        // Once the status is FAILED, the click shows the reason on the main view instead of a
        // form.
        click.click(new ClickEventArgs(click));
        assertEquals("人员范围为空", mainView.getMessages().get(1));
    }
}
