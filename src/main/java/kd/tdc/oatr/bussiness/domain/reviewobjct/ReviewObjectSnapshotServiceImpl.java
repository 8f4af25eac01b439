/*
 * Snapshots the organisation, job and position references held on the review objects of the given
 * activities. It loads each object's company, adminorg, position, stdposition and job. It then
 * passes the objects, with a type-to-field mapping, to UpdateHistoryVidService, and saves the same
 * objects afterwards so that whatever the service set on them is persisted.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.VidPropType;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

/**
 * 评审对象: 点快照信息实现服务
 **/
public class ReviewObjectSnapshotServiceImpl implements ReviewObjectSnapshotService {

    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 点-属性映射
     */
    private static final Map<VidPropType, List<String>> PROP_MAPPING = Maps.newHashMapWithExpectedSize(5);

    static {
        // ADMIN_ORG covers two fields, company and adminorg, while each other type covers one
        // field. Every mapped field is among those selected in personInfoSnapshot.
        PROP_MAPPING.put(VidPropType.ADMIN_ORG, Lists.newArrayList("company", "adminorg"));

        PROP_MAPPING.put(VidPropType.JOB, Collections.singletonList("job"));

        PROP_MAPPING.put(VidPropType.POSITION, Collections.singletonList("position"));

        PROP_MAPPING.put(VidPropType.STAND_POSITION, Collections.singletonList("stdposition"));
    }

    @Override
    public void personInfoSnapshot(DynamicObject[] reviewActivityDOArr) {
        // A null or empty activity array returns before any query is made.
        if (reviewActivityDOArr == null || reviewActivityDOArr.length == 0) {
            return;
        }
        List<Long> activityIdList = Arrays.stream(reviewActivityDOArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        QFilter idQF = new QFilter("reviewactivity", "in", activityIdList);
        DynamicObject[] reviewObjs = REPOSITORY.query("company,adminorg,position,stdposition,job", new QFilter[]{idQF});
        // When there are no review objects, neither the snapshot service nor save is called.
        if (reviewObjs == null || reviewObjs.length == 0) {
            return;
        }

        // 更新点快照
        UpdateVidDto updateVidDto = new UpdateVidDto();
        updateVidDto.setDynamicObjectList(Arrays.asList(reviewObjs));
        updateVidDto.setPropMapping(PROP_MAPPING);
        UpdateHistoryVidService.getInstance().updateHistoryVid(updateVidDto);

        REPOSITORY.save(reviewObjs);
    }

}
