/* Stand-in for the platform scheduler's message: a task's progress. */
package kd.bos.schedule.api;

public class MessageInfo {

    private String taskId;
    private int progress;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
