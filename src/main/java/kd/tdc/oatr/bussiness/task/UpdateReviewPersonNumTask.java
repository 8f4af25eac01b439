/*
 * Scheduled task that fills in reviewpernum on review activities where it is 0 or null, setting it
 * to the number of that activity's review objects that have a review group. Activities are read in
 * id-ordered pages of 5000 inside one transaction, their grouped objects are counted per activity
 * id, and each page is saved back. Any exception marks the transaction for rollback and returns
 * false, which leaves the task enabled; on success the task disables its own job and schedule.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;

/**
 * <h1>更新盘点任务中的盘点人数</h1>
 */
public class UpdateReviewPersonNumTask extends AbstractTask {

	private final Log LOGGER = LogFactory.getLog(UpdateReviewPersonNumTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		boolean isSuccess = updateActivityReviewPersonNum();
		if (isSuccess) {
			disableTask();
		}
	}

	private boolean updateActivityReviewPersonNum() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
		// Matches activities whose person count is stored as 0 or null.
		QFilter filter = new QFilter("reviewpernum", "=", 0L).or(new QFilter("reviewpernum", "is null", null));
		int count = serviceHelper.count(serviceHelper.getEntityName(), new QFilter[]{filter});
		int BATCH_MAXIMUM = 5000;
		// 12000 matching activities give 12000 / 5000 + 1 = 3 pages of 5000, 5000 and 2000.
		int batchNum = count / BATCH_MAXIMUM + 1;
		LOGGER.info("UpdateReviewPersonNumTask#updateActivityReviewPersonNum: count is {}, batchNum is {}", count, batchNum);
		long maxId = 0L;
		TXHandle tx = TX.required("UpdateReviewPersonNumTask.updateActivityReviewPersonNum.tx");
		try {
			for (int i = 0; i < batchNum; i++) {
				QFilter idFilter = new QFilter("id", ">", maxId);
				DynamicObject[] reviewActivityObjs = serviceHelper.query("id,reviewpernum", new QFilter[]{idFilter, filter}, "id asc", BATCH_MAXIMUM);
				// An empty page leaves maxId unchanged, so any remaining iterations query the same
				// range and also find nothing.
				if (reviewActivityObjs.length == 0) {
					continue;
				}
				List<Long> activityIds = Arrays.stream(reviewActivityObjs).map(activity -> activity.getLong("id")).collect(Collectors.toList());
				QFilter activityFilter = new QFilter("reviewactivity.id", "in", activityIds);
				// Only review objects assigned to a review group, with group id not 0, are
				// counted.
				QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
				HRBaseServiceHelper reviewObjHelper = new HRBaseServiceHelper("oatr_reviewobject");
				DynamicObject[] reviewObjs = reviewObjHelper.query("id,reviewactivity", new QFilter[]{activityFilter, reviewGroupFilter});
				// Moved to the page's last id, the largest since results are id-ascending, before
				// the skip below, so a page with no grouped objects is still passed over by the
				// next query.
				maxId = HRDyObjectPropUtil.getId(reviewActivityObjs[reviewActivityObjs.length-1]);
				if (HRArrayUtils.isEmpty(reviewObjs)) {
					continue;
				}
				// Groups objects by owning activity id; three objects pointing at activity 100
				// give a list of 3 under key 100, and activity 100's reviewpernum becomes 3.
				Map<Long, List<DynamicObject>> reviewObjGroups = Arrays.stream(reviewObjs)
						.collect(Collectors.groupingBy(reviewObj -> reviewObj.getLong("reviewactivity.id")));
				for (DynamicObject reviewActivity : reviewActivityObjs) {
					Long activityId = reviewActivity.getLong("id");
					List<DynamicObject> reviewObjDys = reviewObjGroups.get(activityId);
					// Activities without grouped objects keep 0 or null and are not revisited in
					// this run, because the id cursor has moved past them.
					if (HRCollUtil.isNotEmpty(reviewObjDys)) {
						reviewActivity.set("reviewpernum", reviewObjDys.size());
					}
				}
				// The whole page is saved, including activities left unchanged.
				serviceHelper.save(reviewActivityObjs);
			}
		} catch (Exception exception) {
			LOGGER.error("UpdateReviewPersonNumTask#updateActivityReviewPersonNum", exception);
			tx.markRollback();
			// Returning false instead of rethrowing keeps the task enabled, so the next scheduled
			// run starts again from id 0.
			return false;
		} finally {
			tx.close();
		}
		return true;
	}

	private void disableTask() {
		ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
		// taskId is inherited from AbstractTask; disabling its job and schedule stops further
		// runs.
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}
}
