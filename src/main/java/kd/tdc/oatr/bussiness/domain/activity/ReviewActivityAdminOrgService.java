/*
 * Wraps the oatr_revactadmorgtree entity, which holds one administrative-organization tree node
 * per review activity, in three calls: build blank rows, save a batch, and delete every row for a
 * set of activities. ReviewActivityService rebuilds a tree by deleting first and then saving.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * desc    对应一个简单的服务接口，不允许有除基础定义和基础业务数据意外的业务操作,若存在复杂查询或应该封装为查询服务
 */
public class ReviewActivityAdminOrgService {
    private static final HRBaseServiceHelper REVACT_ADMORGTREE_HELPER = new HRBaseServiceHelper("oatr_revactadmorgtree");
    private static final Log LOG = LogFactory.getLog(ReviewActivityAdminOrgService.class);

    /**
     * Returns exactly size blank rows in a new list; the caller must set id and every field before
     * saving.
     */
    public List<DynamicObject> generatorEmptyObjs(int size) {
        List<DynamicObject> emptyAdminOrgTrees = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            emptyAdminOrgTrees.add(REVACT_ADMORGTREE_HELPER.generateEmptyDynamicObject());
        }
        return emptyAdminOrgTrees;
    }

    public void save(List<DynamicObject> actAdminOrgTrees) {
        REVACT_ADMORGTREE_HELPER.save(actAdminOrgTrees.toArray(new DynamicObject[0]));
    }

    /**
     * Removes every tree row whose reviewactivity is in activityIds, whatever its status.
     */
    public void delete(List<Long> activityIds) {
        REVACT_ADMORGTREE_HELPER.deleteByFilter(new QFilter("reviewactivity", "in", activityIds).toArray());
    }
}
