/*
 * Builds and stores, for each review activity, the tree of administrative organizations that its
 * joined review objects belong to. saveReviewObjAdminorgTree drives the flow. It loads the review
 * objects, and for each activity getActAdminOrgTreeInfo derives the set of organization boids.
 * That set is expanded into every ancestor level through the structure long numbers, and each node
 * is enriched with organization and structure data and counted against the review objects. The
 * node list is then turned into entity rows by generatorNotReviewActOrgTreeObject and saved after
 * the old rows are deleted. The class also offers plain queries and an update of the activity's
 * reviewed-person count.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.AdminOrgQueryService;
import kd.tdc.oatr.common.bo.ReviewActivityAdminOrgTreeInfo;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public class ReviewActivityService {
	private static final Log LOG = LogFactory.getLog(ReviewActivityService.class);
	private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
	private final ReviewActivityAdminOrgService reviewActivityAdminOrgService = ServiceFactory
			.getService(ReviewActivityAdminOrgService.class);
	private final ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);


	public DynamicObject queryOne(String selectProps, Object pkId){
		return REVIEW_ACTIVITY_HELPER.queryOne(selectProps,pkId);
	}
	public DynamicObject getReviewActivity(Object activityPk){
		return REVIEW_ACTIVITY_HELPER.queryOne("activitytemplate,reviewplan,perscopefilter_tag,activitystatus,talentmapentry,createorg," +
						"adminorgentry.adminorgvid,adminorgentry.includesub",
				activityPk);
	}


	public void save(DynamicObject[] objects){
		REVIEW_ACTIVITY_HELPER.save(objects);
	}
	/*
	 * 保存行政组织树信息
	 * */
	public void saveReviewObjAdminorgTree(List<Long> reviewactivityIds) {

		// 读取全部参评对象所属部门信息
		final DynamicObject[] reviewObjs = reviewObjectService
				.getJoinedReviewObjectsByActivityIds(reviewactivityIds);
		// With null the method stops before the delete, so existing tree rows for these activities
		// are left untouched.
		if (reviewObjs == null) {
			return;
		}
		LOG.info("===saveReviewObjAdminorgTree===,reviewactivityIds = {} ,reviewObjs.size = {}",
				 reviewactivityIds,reviewObjs.length);

		// 2 所有活动行政组织树信息集合
		List<ReviewActivityAdminOrgTreeInfo> allReviewActivityAdminOrgTreeInfos=new ArrayList<>(16);
		// 2 生成每个活动的参评对象所属部门树

		for (final Long reviewactivityId : reviewactivityIds) {

			// 2.1 当前活动的行政组织树信息
			final List<ReviewActivityAdminOrgTreeInfo> activityAdminOrgTreeInfos =getActAdminOrgTreeInfo(reviewactivityId, reviewObjs);
			// Nodes from all activities go into one flat list; each node carries its own activity
			// id, so the later delete and save can each run once for the whole batch.
			allReviewActivityAdminOrgTreeInfos.addAll(activityAdminOrgTreeInfos);
		}
		LOG.info("===saveReviewObjAdminorgTree->allReviewActivityAdminOrgTreeInfos===：,allReviewActivityAdminOrgTreeInfos = {}",SerializationUtils.toJsonString(allReviewActivityAdminOrgTreeInfos));

		// 2.2 构建未归档或为评估活动的行政组织树DO
		final List<DynamicObject> reviewObjAdminorgTreeDOs = generatorNotReviewActOrgTreeObject(allReviewActivityAdminOrgTreeInfos);

		LOG.info("===saveReviewObjAdminorgTree->reviewObjAdminorgTreeDOs.size===：{}",reviewObjAdminorgTreeDOs.size());

		//清空这些活动已有的行政组织树数据
		reviewActivityAdminOrgService.delete(reviewactivityIds);
		// 执行保存
		reviewActivityAdminOrgService.save(reviewObjAdminorgTreeDOs);
	}

	/*根据行政组织生成数据实体*/
	public List<DynamicObject> generatorNotReviewActOrgTreeObject(List<ReviewActivityAdminOrgTreeInfo> allReviewActivityAdminOrgTreeInfos){

		// Blank rows, ids and the info list all have the same size, and the loop pairs them by
		// position i. The info list must therefore not change between these calls.
		final List<DynamicObject> emptyReviewActOrgTreeObjects = reviewActivityAdminOrgService.generatorEmptyObjs(allReviewActivityAdminOrgTreeInfos.size());
		long[] reviewActOrgTreeIds = ORM.create().genLongIds("oatr_revactadmorgtree",
				emptyReviewActOrgTreeObjects.size());
		int i =0;
		for (final DynamicObject emptyReviewActOrgTreeObject : emptyReviewActOrgTreeObjects) {
			// Ids are reserved in one batch from ORM rather than left to the save, so each row has
			// its id before it is stored.
			emptyReviewActOrgTreeObject.set("id",reviewActOrgTreeIds[i]);
			emptyReviewActOrgTreeObject.set("status", ObjectStatusEnum.UN_IN.getCode());
			//启用状态设置为1
			emptyReviewActOrgTreeObject.set("enable", "1");
			emptyReviewActOrgTreeObject.set("reviewactivity", allReviewActivityAdminOrgTreeInfos.get(i).getReviewActivityFid());
			emptyReviewActOrgTreeObject.set("adminorgboid", allReviewActivityAdminOrgTreeInfos.get(i).getAdminorgBoId());
			// The organization name and its sourcevid are filled only for activity status C or D.
			// Any other status, including the empty string from getActStatus, leaves them unset.
			if(allReviewActivityAdminOrgTreeInfos.get(i).getActivitystatus().equals("C")||
					allReviewActivityAdminOrgTreeInfos.get(i).getActivitystatus().equals("D")){
				//如果是评估中和归档状态，则赋值行政组织名称和fid
				emptyReviewActOrgTreeObject.set("adminorname", allReviewActivityAdminOrgTreeInfos.get(i).getAdminorName());
				emptyReviewActOrgTreeObject.set("adminorgfid", allReviewActivityAdminOrgTreeInfos.get(i).getAdminorgFid());
			}

			emptyReviewActOrgTreeObject.set("adminstructfid", allReviewActivityAdminOrgTreeInfos.get(i).getAdminstructFid());
			emptyReviewActOrgTreeObject.set("admstructlongnum", allReviewActivityAdminOrgTreeInfos.get(i).getAdminstructLongNumber());
			emptyReviewActOrgTreeObject.set("ishavereviewobjec", allReviewActivityAdminOrgTreeInfos.get(i).isHaveReviewObjec());
			emptyReviewActOrgTreeObject.set("reviewobjectsum", allReviewActivityAdminOrgTreeInfos.get(i).getReviewObjectSum());
			i++;
		}
	return emptyReviewActOrgTreeObjects;
	}

	/**
	 * Reads the status from the first element only, so the caller must pass objects of a single
	 * activity. A null or empty array yields "".
	 */
	public static String getActStatus(final DynamicObject[] reviewObjs){
		String actStatus="";
		if(reviewObjs!=null&&reviewObjs.length>0){
			actStatus =reviewObjs[0].getString("reviewactivity.activitystatus");
		}
		return actStatus;
	}


	/*
	 * 根据参评对象映射出活动对应行政组织信息集合
	 * */
	public static  List<ReviewActivityAdminOrgTreeInfo>  getActAdminOrgTreeInfo(Long reviewActivityId,final DynamicObject[] reviewObjs) {
		// Works in three passes over one node list. First, a node is created for each organization
		// found by the expanded long numbers. Second, each node is given its structure id and long
		// number by matching boid. Third, joined review objects of this activity are counted on
		// the node whose boid equals their own organization. Ancestors therefore get no count from
		// objects in lower departments.
		LOG.info("===getActAdminOrgTreeInfo===,reviewActivityId = {} ,reviewObjs.size = {}",
				reviewActivityId,reviewObjs.length);
		// 2.2 当前活动的行政组织树信息
		List<ReviewActivityAdminOrgTreeInfo> actAdminOrgTreeInfos=new ArrayList<>(16);
		//获取当前活动的参评对象行政组织集合
		List<Long> revObjsAdmOrgBoIds = reviewObjsAdminOrgBoIds(reviewActivityId,reviewObjs);
		LOG.info("===getActAdminOrgTreeInfo->reviewObjsAdminOrgFids===,revObjsAdmOrgBoIds = {}",revObjsAdmOrgBoIds);

		// 2.2.2 根据当前活动的参评对象集合的行政组织boIds，获取对应的长编码集合
		List<String> admOrgLongNumbers = getAdmOrgLongNumber(revObjsAdmOrgBoIds);
		LOG.info("===getActAdminOrgTreeInfo->getAdmOrgLongNumber===,admOrgLongNumbers = {}",admOrgLongNumbers);

		//获取所有的行政组织信息id，通过BoId和SourceId，来关联并且区别行政组织的历史版本
		// 2.2.3 获取所有的行政组织全部层级编码
		List<String> allAdmOrgLongNumbers = getAllAdmOrgNumber(admOrgLongNumbers) ;
		LOG.info("===getActAdminOrgTreeInfo->allAdmOrgLongNumbers===,allAdmOrgLongNumbers = {}",allAdmOrgLongNumbers);


		List<Long> allAdmOrgBoId = new ArrayList<>(16);
		// Only review objects of this activity are passed, so the status used for all its nodes
		// comes from the first of them.
		String reviewActivityStatus = getActStatus(java.util.Arrays.stream(reviewObjs).filter(o -> o.getLong("reviewactivity.id") == reviewActivityId).toArray(DynamicObject[]::new));
		//1 查询所有的行政组织信息 根据长编码信息
		DynamicObject[] actAdmOrgDOs = AdminOrgQueryService.getAdminorgInfos(allAdmOrgLongNumbers);
		for (DynamicObject actAdmOrgDO : actAdmOrgDOs) {
			ReviewActivityAdminOrgTreeInfo actAdminOrgTree = new ReviewActivityAdminOrgTreeInfo();
			actAdminOrgTree.setReviewActivityFid(reviewActivityId);
			actAdminOrgTree.setAdminorgBoId(actAdmOrgDO.getLong("boid"));
			actAdminOrgTree.setAdminorgFid(actAdmOrgDO.getLong("sourcevid"));
			actAdminOrgTree.setAdminorName(actAdmOrgDO.getString("name"));
			actAdminOrgTree.setActivitystatus(reviewActivityStatus);
			//构建每个部门节点
			actAdminOrgTreeInfos.add(actAdminOrgTree);
			allAdmOrgBoId.add(actAdmOrgDO.getLong("boid"));
		}


		//查询行政组织业务关联信息
		DynamicObject[] actAdmStructDOs = AdminOrgQueryService.getAdminstructInfos(allAdmOrgBoId);
		for (DynamicObject actAdmStructDO  : actAdmStructDOs) {
			// Each structure row is matched by boid against every node. If several structure rows
			// share a boid, the one returned last overwrites the earlier values.
			Long adminorgBoId = actAdmStructDO.getDynamicObject("adminorg").getLong("boid");
			Long actAdmStrucFid = actAdmStructDO.getLong("sourcevid");
			String actAdmStrucLongNumber = actAdmStructDO.getString("structlongnumber");
			for (ReviewActivityAdminOrgTreeInfo actAdminOrgTree : actAdminOrgTreeInfos) {
				if(adminorgBoId.equals(actAdminOrgTree.getAdminorgBoId())){
					actAdminOrgTree.setAdminstructFid(actAdmStrucFid);
					actAdminOrgTree.setAdminstructLongNumber(actAdmStrucLongNumber);
				}
			}
		}


		for (final DynamicObject reviewObj : reviewObjs) {
			//如果当前评估活动相等
			if (reviewObj.getDynamicObject("reviewactivity").getLong("id") == reviewActivityId) {
				final DynamicObject adminOrg = reviewObj.getDynamicObject("adminorg");

				if (adminOrg != null) {
					Long adminOrgBoId =  adminOrg.getLong("boid");
					reviewObj.getString("reviewactivity.activitystatus");

					for (ReviewActivityAdminOrgTreeInfo actAdminOrgTree : actAdminOrgTreeInfos) {
						// Each matching object adds one to the node's sum. For example, three
						// objects in one department give that node a sum three above its starting
						// value, and its flag becomes true.
						if (actAdminOrgTree.getAdminorgBoId().equals(adminOrgBoId)){
							actAdminOrgTree.setHaveReviewObjec(true);
							actAdminOrgTree.setReviewObjectSum(actAdminOrgTree.getReviewObjectSum()+1);
						}
					}
				}
			}
		}
		LOG.info("===getActAdminOrgTreeInfo->allAdmOrgLongNumbers===：,actAdminOrgTreeInfos = {}",SerializationUtils.toJsonString(actAdminOrgTreeInfos));

		return actAdminOrgTreeInfos;
	}

	/*
	*获取当前活动的参评对象所属的行政组织boId
	*/
	public static List<Long> reviewObjsAdminOrgBoIds(Long reviewActivityId,final DynamicObject[] reviewObjs) {
		// 当前活动的参评对象行政组织boIds去重集合
		List<Long> adminOrgBoIds = new ArrayList<>(reviewObjs.length);
		// Keeps the first-seen order and drops repeats. For example, objects in organizations 5,
		// 7, 5 give [5, 7]. Objects without an organization are ignored.
		for (final DynamicObject reviewObj : reviewObjs) {
			//如果当前评估活动相等
			if (reviewObj.getDynamicObject("reviewactivity").getLong("id") == reviewActivityId) {
				final DynamicObject adminOrg = reviewObj.getDynamicObject("adminorg");
				if (adminOrg != null) {
					Long adminOrgBoid = adminOrg.getLong("boid");
					if (!adminOrgBoIds.contains(adminOrgBoid)) {
						adminOrgBoIds.add(adminOrgBoid);
					}
				}
			}
		}
		return adminOrgBoIds;
	}


	public static List<String> getAdmOrgLongNumber(List<Long> revObjsAdmOrgBoIds){
		List<String> admOrgLongNumbers = new ArrayList<>(revObjsAdmOrgBoIds.size());

		// Takes one structlongnumber per structure row returned for these boids, with no
		// deduplication. A null result gives an empty list.
		DynamicObject[] adminstructInfos = AdminOrgQueryService.getAdminstructInfos(revObjsAdmOrgBoIds);
		if (adminstructInfos != null) {
			for (DynamicObject adminstruct : adminstructInfos) {
				admOrgLongNumbers.add(adminstruct.getString("structlongnumber"));
			}
		}
		return admOrgLongNumbers;
	}
	/*获取所有分解的行政组织编码集合*/
	public static List<String> getAllAdmOrgNumber(List<String> admOrgLongNumbers){
		List<String> allAdmOrgNumber=new ArrayList<>(admOrgLongNumbers.size());
		// Splits each long number on "!" and keeps each piece once, in first-seen order. For
		// example, "A!A1!A11" and "A!A2" give [A, A1, A11, A2]; those pieces are the lookup keys
		// for getAdminorgInfos.
		for (String admOrgLongNumber : admOrgLongNumbers) {
			String [] numbers = admOrgLongNumber.split("!");
			for (String number  : numbers) {
				if(!allAdmOrgNumber.contains(number)){
					allAdmOrgNumber.add(number);
				}
			}
		}
		return allAdmOrgNumber;
	}

	/**
	 * @desc 更新评估活动已评估数
	 * @param activityId 评估活动ID
	 * @param personNum 已评估数
	 **/
	public void updateReviewActivityPersonNum(long activityId, int personNum) {
		// 根据评估活动ID获取单据
		DynamicObject activityObj = REVIEW_ACTIVITY_HELPER.queryOne("reviewpernum",activityId);
		// A missing activity leaves nothing to update.
		if (HRObjectUtils.isEmpty(activityObj)) {
			return;
		}
		// 判断是否一致，不一致则更新
		int reviewPerNum = activityObj.getInt("reviewpernum");
		// Skipping equal values avoids a save, and the write it would cause, when the count is
		// already current.
		if (reviewPerNum == personNum) {
			return;
		}
		activityObj.set("reviewpernum", personNum);
		// 保存单据
		REVIEW_ACTIVITY_HELPER.saveOne(activityObj);
	}

}
