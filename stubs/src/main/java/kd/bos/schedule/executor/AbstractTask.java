/* Stand-in for the platform scheduler's task base: carries the task id and records the progress fed back. */
package kd.bos.schedule.executor;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int percent) {
        ScheduleServiceHelper.progress(taskId).add(percent);
    }

    /** The progress fed back so far (stand-in). */
    public List<Integer> getProgress() {
        return ScheduleServiceHelper.progress(taskId);
    }
}
