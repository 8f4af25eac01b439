/*
 * Keeps the review-tool records of review activities in line with their templates and with the
 * evaluation-item history. initReviewTool and refreshReviewTool fill a tool's outer and inner
 * entries from the activity's template through setValue2ReviewTool. Refresh first saves the
 * manually assigned review groups into maps keyed by questionnaire or outer tool scheme id, clears
 * both entry lists and rebuilds them, then re-attaches the groups. evaluationItemSnapshot points
 * the evaluation items of the activities' tools and review objects at the history versions current
 * today, then saves both entity sets in one transaction.
 */
package kd.tdc.oatr.bussiness.domain.collaborator.impl;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;
import kd.tdc.oatr.bussiness.domain.repository.EvaluationItemRepository;
import kd.tdc.oatr.common.constants.activity.detail.ReviewToolConstants;
import kd.tdc.oatr.common.utils.PropUtils;

/**
 * @description 考评工具领域服务实现类
 */
public class ReviewToolServiceImpl implements ReviewToolService, ReviewToolConstants {

    private static final Log LOG = LogFactory.getLog(ReviewToolServiceImpl.class);
    /**
     * Shared repositories for the tool and review-object entities; evaluationItemSnapshot both
     * queries and saves through them.
     */
    private static final HRBaseServiceHelper TOOL_REPOSITORY = new HRBaseServiceHelper("oatr_reviewtool");
    private static final HRBaseServiceHelper OBJECT_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Each tool and review object of the given activities is processed in turn, and each item
     * reference is changed in memory before anything is saved.
     */
    @Override
	public void evaluationItemSnapshot(DynamicObject[] reviewActivities) {
    	// A null or empty array returns before any query, so nothing is loaded or saved.
    	if(Objects.isNull(reviewActivities) || reviewActivities.length == 0) {
    		LOG.info("evaluationItemSnapshot.param is null");
    		return;
    	}
    	//(1)考评活动考评工具
    	List<Long> activityIdList = Arrays.stream(reviewActivities)
    		.map(dy -> dy.getLong("id"))
    		.collect(Collectors.toList());
    	LOG.info("evaluationItemSnapshot.param:{}",activityIdList);
    	
    	// Selects the evaluationitem field of every tool whose reviewactivity is in the id list;
    	// the same array is saved back later, so changes made to it below are what gets persisted.
    	DynamicObject[] reviewToolDOArr = TOOL_REPOSITORY.query("evaluationitem",
        		new QFilter("reviewactivity", "in", activityIdList).toArray());
    	
    	// Collects the referenced item ids across all outer entries of all tools, skipping empty
    	// entry and item collections; distinct() means two tools that both reference item 5 add 5
    	// to the list only once.
    	List<Long> evaluationItemIdList = Arrays.stream(reviewToolDOArr)
        		.map(tool -> tool.getDynamicObjectCollection("entryentity_outer"))
        		.filter(dyC -> !CollectionUtils.isEmpty(dyC))
        		.flatMap(Collection::stream)
        		.map(outerTool -> outerTool.getDynamicObjectCollection("evaluationitem"))
        		.filter(dyC -> !CollectionUtils.isEmpty(dyC))
        		.flatMap(Collection::stream)
        		.map(dy -> dy.getLong("fbasedataid_id"))
        		.distinct()
        		.collect(Collectors.toList());

    	// One history lookup for all ids, using today's date; rows are matched back to items by
    	// boid.
    	DynamicObject[] evaluationItemHisDOArr = EvaluationItemRepository.getInstance().queryHis(
    			evaluationItemIdList, LocalDate.now());	

        for(DynamicObject reviewToolDO : reviewToolDOArr) {
        	DynamicObjectCollection outToolDOList = reviewToolDO.getDynamicObjectCollection("entryentity_outer");
        	for(DynamicObject outToolDO : outToolDOList) {
        		DynamicObjectCollection evaluationItemList = outToolDO.getDynamicObjectCollection("evaluationitem");
           		// For each item the first history row whose boid equals the item id replaces
           		// fbasedataid; an item with no matching row keeps its current reference.
           		for(DynamicObject evaluationItem : evaluationItemList) {
           			long itemId = evaluationItem.getLong("fbasedataid_id");
           			//根据评估项id，找到对应的历史评估项
           			Arrays.stream(evaluationItemHisDOArr)
           				.filter(hisDO -> itemId == hisDO.getLong("boid"))
           				.findFirst()
           				.ifPresent(hisDO -> {
           					LOG.info("reviewToolDO:evaluationItemSnapshot.boId-{},fid-{}",hisDO.getLong("boid"),hisDO.getLong("id"));
           					evaluationItem.set("fbasedataid",hisDO);
           				});

           		}
           	
           	}
        }
        //(2)考评对象考评工具
        DynamicObject[] reviewObjArr = OBJECT_REPOSITORY.query("entryentity_eval.evaluationitem",
        		new QFilter("reviewactivity", "in", activityIdList).toArray());
        // Returning here when no review objects exist also skips the save of the tool rows changed
        // above.
        if(reviewObjArr == null || reviewObjArr.length == 0) {
        	return;
        }
        for(DynamicObject reviewObj : reviewObjArr) {
        	DynamicObjectCollection entryEntityEval = reviewObj.getDynamicObjectCollection("entryentity_eval");
        	if(!CollectionUtils.isEmpty(entryEntityEval)) {
            	entryEntityEval.forEach(evalEntity -> {
            		// The item id is read through the evaluationitem reference of the eval entry,
            		// and it is matched by boid against the same history array as the tool items.
            		long itemId = evalEntity.getLong("evaluationitem.id");
       				//根据评估项id，找到对应的历史评估项
       				Arrays.stream(evaluationItemHisDOArr)
       				.filter(hisDO -> itemId == hisDO.getLong("boid"))
       				.findFirst()
       				.ifPresent(hisDO -> {
       					LOG.info("reviewObj:evaluationItemSnapshot.boId-{},fid-{}",hisDO.getLong("boid"),hisDO.getLong("id"));
       					evalEntity.set("evaluationitem",hisDO);
       				});            		
            	});
            }
			
		}
        
        // Both saves share one transaction; an exception marks it for rollback and is rethrown,
        // and the handle is closed in every case.
        TXHandle txhandle = TX.required("evaluationItemSnapshot");
        try {
        	TOOL_REPOSITORY.save(reviewToolDOArr);
        	OBJECT_REPOSITORY.save(reviewObjArr);
        } catch (Exception e) {
        	LOG.error("evaluationItemSnapshot update data error.",e);
        	txhandle.markRollback();
        	throw e;
        } finally {
        	txhandle.close();
        }                
    }

    /**
     * Does nothing for a null activity; when the activity has no template, only the header fields
     * are set.
     */
    @Override
    public void initReviewTool(DynamicObject reviewActivity, DynamicObject reviewTool) {
        if (reviewActivity == null) {
            return;
        }
        LOG.info("initReviewTool.reviewActivity: {}", reviewActivity.getLong("id"));
        DynamicObject activityTpl = getTplByActivity(reviewActivity);
        setValue2ReviewTool(reviewActivity, activityTpl, reviewTool);
    }

    @Override
    public void refreshReviewTool(DynamicObject reviewActivity, DynamicObject reviewTool) {
        if (reviewActivity == null) {
            return;
        }
        LOG.info("refreshReviewTool.reviewActivity:{}",reviewActivity.getLong("id"));
        //工具为空，记录错误并返回
        if (Objects.isNull(reviewTool)) {
        	LOG.error("refreshReviewTool.reviewActivity:{},reviewTool is null",reviewActivity.getLong("id"));
            return;
        }
        // The maps must be built before the entries are cleared below, because clearing discards
        // the group rows they hold.
        Map<Long, DynamicObjectCollection> innerReviewGroupMap = getInnerReviewGroupMap(reviewTool);
        Map<Long, DynamicObjectCollection> outerReviewGroupMap = getOuterReviewGroupMap(reviewTool);

        DynamicObject template = getTplByActivity(reviewActivity);
        // Clearing makes the addNew calls in setValue2ReviewTool start from empty lists, so
        // template rows are not appended twice.
        reviewTool.set("entryentity_outer", null);
        reviewTool.set("entryentity_inner", null);
        setValue2ReviewTool(reviewActivity, template, reviewTool);
        // Groups are re-attached only to rebuilt entries whose questionnaire or tool id was
        // present before; groups of entries dropped from the template are lost.
        setInnerReviewGroup(reviewTool, innerReviewGroupMap);
        setOuterReviewGroup(reviewTool, outerReviewGroupMap);
    }

    /**
     * Always sets the activity id, updatetime and isfromtpl=false; only with a template does it
     * flip isfromtpl to true and append copies of its entries. It appends rather than replaces, so
     * callers that rebuild must clear the entries first. One timestamp is shared by updatetime and
     * every entry modify time.
     */
    private void setValue2ReviewTool(DynamicObject reviewActivity, DynamicObject activityTpl, DynamicObject reviewTool) {
        reviewTool.set("reviewactivity", reviewActivity.get("id"));
        reviewTool.set("isfromtpl", Boolean.FALSE);

        Date now = new Date();
        reviewTool.set("updatetime", now);

        if (Objects.nonNull(activityTpl)) {
            reviewTool.set("isfromtpl", Boolean.TRUE);
            DynamicObjectCollection innerEntry = activityTpl.getDynamicObjectCollection("entryentity_inner");
            DynamicObjectCollection outerEntry = activityTpl.getDynamicObjectCollection("entryentity_outer");
            //外部工具分录赋值
            DynamicObjectCollection toolOuterEntry = reviewTool.getDynamicObjectCollection("entryentity_outer");
            for (DynamicObject outerDO : outerEntry) {
                DynamicObject toolOuterDO = toolOuterEntry.addNew();
                toolOuterDO.set("outer_tool", outerDO.get("outer_tool"));
                toolOuterDO.set("evaluationitem_num",outerDO.get("evaluationitem_num"));
                DynamicObjectCollection evaluationItemList = outerDO.getDynamicObjectCollection("evaluationitem");
                DynamicObjectCollection toolEvaluationItemList = toolOuterDO.getDynamicObjectCollection("evaluationitem");
                // Copies only the ids of the template's items into new rows, not the referenced
                // objects.
                copyMultiBaseDataProp(evaluationItemList,toolEvaluationItemList);
                
                toolOuterDO.set("outtoolselect", outerDO.get("outtoolselect"));
                DynamicObjectCollection attachmentList = outerDO.getDynamicObjectCollection("attachment");
                DynamicObjectCollection toolAttachmentList = toolOuterDO.getDynamicObjectCollection("attachment");
                copyMultiBaseDataProp(attachmentList,toolAttachmentList);
                
                toolOuterDO.set("outertool_modifytime", now);
                // The tool name is taken from the referenced outer_tool object, not from a
                // template column.
                toolOuterDO.set("toolname", HRDyObjectPropUtil.getName(outerDO.getDynamicObject("outer_tool")));
            }
            //内部工具分录赋值
            DynamicObjectCollection toolInnerEntry = reviewTool.getDynamicObjectCollection("entryentity_inner");
            for (DynamicObject innerDO : innerEntry) {
                DynamicObject toolInnerDO = toolInnerEntry.addNew();
                // Every copied inner entry gets the type value "1", whatever the template row
                // holds.
                toolInnerDO.set("innertooltype", "1");
                toolInnerDO.set("questionnaire", innerDO.get("questionnaire"));
                toolInnerDO.set("innertoolselect", innerDO.get("innertoolselect"));
                toolInnerDO.set("innertool_modifytime", now);
            }
        }
    }

    //复制多基础资料字段
    private void copyMultiBaseDataProp(DynamicObjectCollection from,DynamicObjectCollection to) {
    	// For each source row, adds one target row holding only its fbasedataid_id, after any rows
    	// the target already has; an empty source leaves the target unchanged.
    	if(CollectionUtils.isEmpty(from)) {
    		return;
    	}
    	for(DynamicObject fromDO : from) {
    		DynamicObject dynamicObject = to.addNew();
    		dynamicObject.set("fbasedataid_id",fromDO.get("fbasedataid_id"));
    	}
    }
    
    
    /**
     * Returns null when the activity's type has no activitytemplate property or when the template
     * id is null; otherwise it loads the template by id.
     */
    private DynamicObject getTplByActivity(DynamicObject reviewActivity) {
        DynamicObjectType type = reviewActivity.getDynamicObjectType();
        //该属性不存在则不进行赋值
        IDataEntityProperty property = type.getProperty("activitytemplate");
        if (property == null) {
            return null;
        }

        Object activityTplId = reviewActivity.get(PropUtils.getIdDot("activitytemplate"));
        if (Objects.isNull(activityTplId)) {
            return null;
        }

        // A new helper is made on each call rather than kept in a static field like the other
        // repositories.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewactivitytpl");
        return serviceHelper.queryOne(activityTplId);
    }

    /**
     * 收集内部工具中人工的考评组
     *
     * @param reviewTool 活动考评需要工具
     * @return 以问卷id为key的人工考评组
     */
    private Map<Long, DynamicObjectCollection> getInnerReviewGroupMap(DynamicObject reviewTool) {
        // Entries with an empty group list are left out of the map. Two entries with the same
        // questionnaire id overwrite each other, so the last one's groups win.
        Map<Long, DynamicObjectCollection> innerReviewGroupMap = new HashMap<>(16);
        DynamicObjectCollection entryEntityInner = reviewTool.getDynamicObjectCollection("entryentity_inner");
        for (DynamicObject innerTool : entryEntityInner) {
            long questionnaireId = innerTool.getLong("questionnaire.id");

            DynamicObjectCollection innerReviewGroups = innerTool.getDynamicObjectCollection("inner_reviewgroup");
            if (HRCollUtil.isNotEmpty(innerReviewGroups)) {
                innerReviewGroupMap.put(questionnaireId, innerReviewGroups);
            }
        }
        return innerReviewGroupMap;
    }

    /**
     * 收集外部填报工具中人工的考评组
     *
     * @param reviewTool 活动考评需要工具
     * @return 以外部填报工具方案id为key的人工考评组
     */
    private Map<Long, DynamicObjectCollection> getOuterReviewGroupMap(DynamicObject reviewTool) {
        Map<Long, DynamicObjectCollection> outerReviewGroupMap = new HashMap<>(16);
        DynamicObjectCollection entryEntityOuter = reviewTool.getDynamicObjectCollection("entryentity_outer");
        for (DynamicObject outerTool : entryEntityOuter) {
            // Keyed by the outer tool scheme id; as with the inner map, a later entry for the same
            // scheme replaces an earlier one.
            long reviewToolSchemeId = outerTool.getLong("outer_tool.id");

            DynamicObjectCollection outerReviewGroups = outerTool.getDynamicObjectCollection("outer_reviewgroup");
            if (HRCollUtil.isNotEmpty(outerReviewGroups)) {
                outerReviewGroupMap.put(reviewToolSchemeId, outerReviewGroups);
            }
        }
        return outerReviewGroupMap;
    }

    /**
     * 设置内部工具中人工考评组
     *
     * @param reviewTool        活动考评需要工具
     * @param innerReviewGroupMap 考评组map
     */
    private void setInnerReviewGroup(DynamicObject reviewTool, Map<Long, DynamicObjectCollection> innerReviewGroupMap) {
        DynamicObjectCollection entryEntityInner = reviewTool.getDynamicObjectCollection("entryentity_inner");
        for (DynamicObject innerTool : entryEntityInner) {
            DynamicObjectCollection innerReviewGroup = innerTool.getDynamicObjectCollection("inner_reviewgroup");
            long questionnaireId = innerTool.getLong("questionnaire.id");

            // Example: before the refresh, questionnaire 7 had groups A and B; the rebuilt entry
            // for questionnaire 7 gets two new rows copying both the reference and the id of A and
            // B. An entry with no saved groups is left empty.
            DynamicObjectCollection reviewGroups = innerReviewGroupMap.get(questionnaireId);
            if (HRCollUtil.isNotEmpty(reviewGroups)) {
                for (DynamicObject reviewGroup : reviewGroups) {
                    DynamicObject reviewGroupObj = innerReviewGroup.addNew();
                    reviewGroupObj.set("fbasedataid", reviewGroup.get("fbasedataid"));
                    reviewGroupObj.set("fbasedataid_id", reviewGroup.get("fbasedataid_id"));
                }
            }
        }
    }

    /**
     * 设置外部工具中人工考评组
     *
     * @param reviewTool        活动考评需要工具
     * @param outerReviewGroupMap 考评组map
     */
    private void setOuterReviewGroup(DynamicObject reviewTool, Map<Long, DynamicObjectCollection> outerReviewGroupMap) {
        DynamicObjectCollection entryEntityOuter = reviewTool.getDynamicObjectCollection("entryentity_outer");
        for (DynamicObject outerTool : entryEntityOuter) {
            DynamicObjectCollection outerReviewGroups = outerTool.getDynamicObjectCollection("outer_reviewgroup");
            long reviewToolSchemeId = outerTool.getLong("outer_tool.id");

            // Same matching as the inner groups, but keyed by the outer_tool id of each rebuilt
            // outer entry.
            DynamicObjectCollection reviewGroups = outerReviewGroupMap.get(reviewToolSchemeId);
            if (HRCollUtil.isNotEmpty(reviewGroups)) {
                for (DynamicObject reviewGroup : reviewGroups) {
                    DynamicObject reviewGroupObj = outerReviewGroups.addNew();
                    reviewGroupObj.set("fbasedataid", reviewGroup.get("fbasedataid"));
                    reviewGroupObj.set("fbasedataid_id", reviewGroup.get("fbasedataid_id"));
                }
            }
        }
    }
}
