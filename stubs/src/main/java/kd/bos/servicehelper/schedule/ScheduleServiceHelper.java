/*
 * Stand-in for the platform scheduler's service helper: tasks registered by the runner (or a test), and the
 * jobs and schedules marked disabled.
 */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.StandIns;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return StandIns.<String, TaskInfo>map("schedule.tasks").get(taskId);
    }

    /** Registers a task the way the scheduler knows it (runner and tests). */
    public static void registerTask(TaskInfo taskInfo) {
        StandIns.<String, TaskInfo>map("schedule.tasks").put(taskInfo.getId(), taskInfo);
    }

    /** The progress fed back for a task, by the task or by scheduler progress messages (stand-in). */
    public static java.util.List<Integer> progress(String taskId) {
        return StandIns.<String, java.util.List<Integer>>map("schedule.progress").computeIfAbsent(taskId,
                k -> new java.util.ArrayList<>());
    }

    /** Whether a job or schedule id has been disabled. */
    public static boolean isDisabled(String id) {
        return StandIns.<String>list("schedule.disabled").contains(id);
    }

    /** The scheduler's manager: marks jobs and schedules disabled. */
    public static final ScheduleManager MANAGER = new ScheduleManager() {
        @Override
        public void disableJob(String jobId) {
            StandIns.<String>list("schedule.disabled").add(jobId);
        }

        @Override
        public void disableSchedule(String scheduleId) {
            StandIns.<String>list("schedule.disabled").add(scheduleId);
        }
    };
}
