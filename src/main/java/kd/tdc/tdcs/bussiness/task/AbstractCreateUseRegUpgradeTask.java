/*
 * Scheduled upgrade job that fills a registration table for each base table a subclass names. The
 * registration table is named after the base table with "_u" appended and gets one row per data id
 * and use-org pair, on the subclass's database route. A base table that does not exist is logged
 * and skipped, and the registration table is created when missing. After the loop the job and the
 * schedule behind this task are disabled, so it runs once.
 */
package kd.tdc.tdcs.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * <h1>基础资料使用登记升级任务</h1>
 * 为子类给出的每张基础资料表补齐使用登记表（表名_u）中缺少的使用登记数据（每条数据及其使用组织一行），已登记的不变；完成后禁用本任务。
 */
public abstract class AbstractCreateUseRegUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractCreateUseRegUpgradeTask.class);

    /**
     * @return 需要补齐使用登记的基础资料表名
     */
    protected abstract String[] originalTableNames();

    /**
     * @return 基础资料表所在的数据库路由
     */
    protected abstract String dbRouteKey();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DBRoute route = DBRoute.of(dbRouteKey());
        for (String tableName : originalTableNames()) {
            // The table names come from the subclass as they stand and are pasted into the SQL
            // below, so they must be real table names on this route.
            if (!DB.exitsTable(route, tableName)) {
                LOGGER.info("AbstractCreateUseRegUpgradeTask#execute: table {} not exists.", tableName);
                continue;
            }
            String useRegTable = tableName + "_u";
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + useRegTable
                    + " (fdataid BIGINT NOT NULL, fuseorgid BIGINT NOT NULL)");
            // NOT EXISTS keeps the insert repeatable, because a pair already registered is
            // skipped. For example, base rows (1, 10) and (1, 20) with (1, 10) already registered
            // insert one row and log a count of 1.
            int count = DB.execute(route, "INSERT INTO " + useRegTable + " (fdataid, fuseorgid) SELECT t.fid, t.fuseorgid FROM "
                    + tableName + " t WHERE NOT EXISTS (SELECT 1 FROM " + useRegTable
                    + " u WHERE u.fdataid = t.fid AND u.fuseorgid = t.fuseorgid)");
            LOGGER.info("AbstractCreateUseRegUpgradeTask#execute: table {} registered {} rows.", tableName, count);
        }
        // Reached only when every table above went through without an exception; a failing
        // statement leaves the task enabled so it runs again.
        disableTask();
    }

    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
