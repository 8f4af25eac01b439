/*
 * Replaces references held in row properties with their vid values, mostly by asking remote
 * services for the current version of each referenced id. A request's propMapping keys are sorted
 * by VidPropType order and each is sent to the updater registered in the constructor. Most
 * updaters collect referenced ids with getIds, query a service with today's date, build a lookup
 * from business id to version id, and overwrite the matching properties in place. The
 * NEW_HISTORY_MODEL updater reads sourcevid from the referenced object instead. Rows are changed
 * directly, so partial changes remain if a later step throws.
 */
package kd.tdc.oatr.bussiness.domain.vid.service.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.oatr.bussiness.domain.invoke.InvokeHandler;
import kd.tdc.oatr.bussiness.domain.invoke.InvokeParam;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.VidPropType;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

public class UpdateHistoryVidServiceImpl implements UpdateHistoryVidService {
    private static final Log LOG = LogFactory.getLog(UpdateHistoryVidServiceImpl.class);
    /**
     * 接口调用map
     */
    protected final Map<VidPropType, VidUpdater<UpdateVidDto>> vidUpdaters = Maps.newLinkedHashMapWithExpectedSize(VidPropType.values().length);

    public UpdateHistoryVidServiceImpl() {
        vidUpdaters.put(VidPropType.ADMIN_ORG_STRUCT, this::updateOrgStructRelateInfo);
        vidUpdaters.put(VidPropType.ADMIN_ORG, this::updateAdminOrgRelateInfo);
        vidUpdaters.put(VidPropType.POSITION, this::updatePositionRelateInfo);
        vidUpdaters.put(VidPropType.STAND_POSITION, this::updateStandPositionRelateInfo);
        vidUpdaters.put(VidPropType.NEW_HISTORY_MODEL, this::updateNewHistoryModelRelateInfo);
        vidUpdaters.put(VidPropType.JOB, this::updateJobRelateInfo);
    }

    @Override
    public void updateHistoryVid(List<UpdateVidDto> vidDtoList) {
        // A null or empty list only logs a warning, and nothing is changed.
        if (CollectionUtils.isEmpty(vidDtoList)) {
            LOG.warn("vidDtoList is null");
            return;
        }
        // Requests are handled one after another; an exception on one stops the rest, while
        // earlier requests stay changed.
        vidDtoList.forEach(this::updateHistoryVid);
    }

    @Override
    public void updateHistoryVid(UpdateVidDto vidDto) {
        // A null request, or one with no rows or no property mapping, is skipped silently.
        if (vidDto == null || CollectionUtils.isEmpty(vidDto.getDynamicObjectList()) || CollectionUtils.isEmpty(vidDto.getPropMapping())) {
            return;
        }
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateHistoryVid:{}", vidDto.toString());
            }
            // Sorting by order makes ADMIN_ORG_STRUCT (1) run before ADMIN_ORG (2). The struct
            // updater reads the same admin-org properties that ADMIN_ORG later overwrites with
            // vids, so this order matters. For example, the keys {JOB, ADMIN_ORG,
            // ADMIN_ORG_STRUCT} run as 1, 2, 6.
            vidDto.getPropMapping().keySet().stream().sorted(Comparator.comparing(VidPropType::getOrder)).forEach(vidPropType -> vidUpdaters.get(vidPropType).update(vidDto));
        } catch (Exception exception) {
            LOG.error("updateHistoryVid error: ", exception);
            // Any failure is logged with its cause and rethrown as KDBizException with a localized
            // message.
            throw new KDBizException(exception, new ErrorCode("UpdateHistoryVidServiceImpl.updateHistoryVid", ResManager.loadKDString("更新切片数据异常，请稍后再试。", "UpdateHistoryVidServiceImpl_0", "tdc-oatr-business")));
        }
    }

    /**
     * 更新行政组织相关切片数据
     */
    private void updateAdminOrgRelateInfo(UpdateVidDto updateVidDto) {
        //获取行政组织属性集合
        List<String> properties = updateVidDto.getPropMapping().get(VidPropType.ADMIN_ORG);
        // IDs come from every configured admin-org property of every row, and duplicates are kept.
        List<Long> adminOrgIdList = getIds(updateVidDto.getDynamicObjectList(), properties);
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return;
        }
        // The result is keyed by the admin org id as a string, and each value holds that org's
        // info, including vid, as of now.
        Map<String, Map<String, Object>> adminOrgInfoMap = (Map<String, Map<String, Object>>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_ADMIN_ORG, adminOrgIdList, new Date());
        if (CollectionUtils.isEmpty(adminOrgInfoMap)) {
            return;
        }

        // A property whose referenced object is null or missing from the result keeps its value;
        // otherwise it is set to the vid, so id 100 mapped to vid 900 becomes 900.
        updateVidDto.getDynamicObjectList().forEach(dy -> properties.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .flatMap(dynamicObject -> Optional.ofNullable(adminOrgInfoMap.get(dynamicObject.getString("id"))))
                .ifPresent(adminOrgInfo -> {
                    dy.set(prop, adminOrgInfo.get("vid"));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("update AdminOrg id:{}, vid:{}", adminOrgInfo.get("id"), adminOrgInfo.get("vid"));
                    }
                })));
    }

    /**
     * 更新行政组织方案相关切片数据
     */
    private void updateOrgStructRelateInfo(UpdateVidDto updateVidDto) {
        // This reads ADMIN_ORG's property list, so a request with ADMIN_ORG_STRUCT needs an
        // ADMIN_ORG entry as well; without it, getIds fails on the null list.
        List<String> adminOrgProps = updateVidDto.getPropMapping().get(VidPropType.ADMIN_ORG);
        List<Long> adminOrgIdList = getIds(updateVidDto.getDynamicObjectList(), adminOrgProps);

        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return;
        }
        // The result is keyed by the admin org id as a string, and each entry carries
        // adminorgstructvid.
        Map<String, Map<String, Object>> structInfoMap = (Map<String, Map<String, Object>>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_ADMIN_ORG_STRUCT, adminOrgIdList, new Date(), Boolean.TRUE);
        if (CollectionUtils.isEmpty(structInfoMap)) {
            return;
        }
        updateVidDto.getDynamicObjectList().forEach(dy -> adminOrgProps.forEach(adminOrgProp -> Optional.ofNullable(dy.getDynamicObject(adminOrgProp))
                .flatMap(subDy -> Optional.ofNullable(structInfoMap.get(String.valueOf(subDy.getLong("id")))))
                .ifPresent(structInfo -> {
                    Object adminOrgStructVid = structInfo.get("adminorgstructvid");
                    Map<String, String> relatedPropMapping = updateVidDto.getRelatedPropMapping();
                    // A missing pair in relatedPropMapping skips only this property after a
                    // warning; the return leaves only the lambda.
                    if (Objects.isNull(relatedPropMapping) || Objects.isNull(relatedPropMapping.get(adminOrgProp))) {
                        LOG.warn("update AdminOrgStruct getRelatedPropMapping error prop:{}, mapping:{} ", adminOrgProp, relatedPropMapping);
                        return;
                    }
                    String adminOrgStructProp = relatedPropMapping.get(adminOrgProp);
                    // The struct vid goes into the paired property, not the admin-org one. For
                    // example, the pair adminorg→struct, with org 100 whose adminorgstructvid is
                    // 7, sets struct to 7.
                    dy.set(adminOrgStructProp, adminOrgStructVid);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("update AdminOrgStruct adminOrgId:{}, structVid:{}", structInfo.get("id"), adminOrgStructVid);
                    }
                })));
    }

    /**
     * 更新岗位相关切片数据
     */
    private void updatePositionRelateInfo(UpdateVidDto updateVidDto) {
        List<String> positionProps = updateVidDto.getPropMapping().get(VidPropType.POSITION);
        List<Long> positionIds = getIds(updateVidDto.getDynamicObjectList(), positionProps);
        // getIds never returns null, so isEmpty is enough here.
        if (positionIds.isEmpty()) {
            return;
        }
        // The position service nests its rows under data and then hisdata, and each row pairs a
        // boid with a version id.
        Map<String, Object> returnData = (Map<String, Object>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_POSITION, positionIds, new Date());
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) returnData.get("data");
        if (null == data) {
            LOG.warn("UpdateHistoryVidService.position data is null");
            return;
        }
        List<Map<String, Object>> hisData = data.get("hisdata");
        if (null == hisData) {
            LOG.warn("UpdateHistoryVidService.position hisdata is null");
            return;
        }

        // The lookup maps each boid string to its version id; a repeated boid makes
        // Collectors.toMap throw, and the caller wraps that in KDBizException.
        Map<String, Object> boId2Id = hisData.stream().collect(Collectors.toMap(dataInfo -> String.valueOf(dataInfo.get("boid")), dataInfo -> dataInfo.get("id")));

        // Only references whose id appears as a boid are rewritten; for example, reference 500
        // with hisdata {boid:500, id:9001} becomes 9001.
        updateVidDto.getDynamicObjectList().forEach(dy -> positionProps.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .filter(dynamicObject -> boId2Id.containsKey(dynamicObject.getString("id"))).ifPresent(dynamicObject -> {
            String id = dynamicObject.getString("id");
            dy.set(prop, boId2Id.get(id));
            if (LOG.isDebugEnabled()) {
                LOG.debug("update position id:{}, vid:{}", id, boId2Id.get(id));
            }
        })));
    }

    /**
     * 更新标准岗位相关切片数据
     */
    private void updateStandPositionRelateInfo(UpdateVidDto updateVidDto) {
        List<String> standPositionProps = updateVidDto.getPropMapping().get(VidPropType.STAND_POSITION);
        List<Long> standPositionParams = getIds(updateVidDto.getDynamicObjectList(), standPositionProps);
        if (CollectionUtils.isEmpty(standPositionParams)) {
            return;
        }
        // Unlike the position service, this one returns the row list directly under data.
        Map<String, Object> returnData = (Map<String, Object>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_STAND_POSITION, standPositionParams, new Date());
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        Object data = returnData.get("data");
        if (Objects.isNull(data)) {
            LOG.warn("UpdateHistoryVidService.standPosition data is null");
            return;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) data;

        // The lookup maps boid to version id, and a duplicate boid makes toMap throw.
        Map<String, Object> boId2Id = resultList.stream().collect(Collectors.toMap(dataInfo -> String.valueOf(dataInfo.get("boid")), dataInfo -> dataInfo.get("id")));

        updateVidDto.getDynamicObjectList().forEach(dy -> standPositionProps.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .filter(dynamicObject -> boId2Id.containsKey(dynamicObject.getString("id"))).ifPresent(dynamicObject -> {
            String id = dynamicObject.getString("id");
            dy.set(prop, boId2Id.get(id));
            if (LOG.isDebugEnabled()) {
                LOG.debug("update standardPosition id:{}, vid:{}", id, boId2Id.get(id));
            }
        })));
    }

    /**
     * 更新新历史开发模式相关切片数据
     */
    private void updateNewHistoryModelRelateInfo(UpdateVidDto updateVidDto) {
        //获取属性集合
        List<String> properties = updateVidDto.getPropMapping().get(VidPropType.NEW_HISTORY_MODEL);
        // No remote call is made: a referenced object whose type declares a sourcevid property has
        // the reference replaced by that sourcevid value. A null reference, or a type without
        // sourcevid, is left as is.
        for (DynamicObject dynamicObject : updateVidDto.getDynamicObjectList()) {
            for (String property : properties) {
                DynamicObject fieldDy = dynamicObject.getDynamicObject(property);
                Optional.ofNullable(fieldDy)
                        .filter(filterDy -> Objects.nonNull(filterDy.getDynamicObjectType().getProperty("sourcevid")))
                        .ifPresent(dy -> {
                            //字段赋值
                            dynamicObject.set(property, dy.get("sourcevid"));
                            if (LOG.isDebugEnabled()) {
                                // Both values are read from the referenced object, which is still
                                // held in fieldDy even though the row property has just been
                                // overwritten.
                                LOG.debug("update newHistoryModel id:{}, vid:{}", fieldDy.getLong("id"), fieldDy.getLong("sourcevid"));
                            }
                        });
            }
        }
    }

    /**
     * 更新职位相关切片数据
     */
    private void updateJobRelateInfo(UpdateVidDto updateVidDto) {
        List<String> jobProps = updateVidDto.getPropMapping().get(VidPropType.JOB);
        List<Long> jobParams = getIds(updateVidDto.getDynamicObjectList(), jobProps);
        if (CollectionUtils.isEmpty(jobParams)) {
            return;
        }
        // The job service returns its rows under data as a list of maps with boid and id.
        Map<String, Object> returnData = (Map<String, Object>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_JOB, jobParams, new Date());
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        Object dataObj = returnData.get("data");
        if (Objects.isNull(dataObj)) {
            // Unlike the other service updaters, a missing data entry returns without a warning.
            return;
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) dataObj;

        // The lookup maps boid to version id, and duplicate boids make toMap throw.
        Map<String, Object> boId2Id = data.stream().collect(Collectors.toMap(map -> String.valueOf(map.get("boid")), map -> map.get("id")));

        updateVidDto.getDynamicObjectList().forEach(dy -> jobProps.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .filter(dynamicObject -> boId2Id.containsKey(dynamicObject.getString("id")))
                .ifPresent(dynamicObject -> {
                    String boId = dynamicObject.getString("id");
                    dy.set(prop, boId2Id.get(boId));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("update job id:{}, vid:{}", boId, boId2Id.get(boId));
                    }
                })));
    }

    /**
     * Collects ids from property values that are DynamicObject (their id) or Long; nulls and other
     * types are skipped, and duplicates are kept. For example, two rows referencing org 100 plus
     * one Long 200 give [100, 100, 200].
     */
    private List<Long> getIds(List<DynamicObject> dynamicObjects, List<String> properties) {
        List<Long> idList = new ArrayList<>(dynamicObjects.size());
        dynamicObjects.forEach(dynamicObject -> properties.forEach(prop -> Optional.ofNullable(dynamicObject.get(prop)).ifPresent(obj -> {
            if (obj instanceof DynamicObject) {
                DynamicObject subDy = (DynamicObject) obj;
                idList.add(subDy.getLong("id"));
            }
            if (obj instanceof Long) {
                idList.add((Long) obj);
            }
        })));

        return idList;
    }

    /**
     * These are the remote targets passed to InvokeHandler, one for each updater that calls out;
     * NEW_HISTORY_MODEL needs none because it reads sourcevid locally.
     */
    private static final InvokeParam INVOKE_PARAM_ADMIN_ORG = new InvokeParam("hrmp", "haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery");
    private static final InvokeParam INVOKE_PARAM_ADMIN_ORG_STRUCT = new InvokeParam("hrmp", "haos", "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery");
    private static final InvokeParam INVOKE_PARAM_POSITION = new InvokeParam("hrmp", "hbpm", "IPositionService", "queryPositionHis");
    private static final InvokeParam INVOKE_PARAM_STAND_POSITION = new InvokeParam("hrmp", "hbpm", "IStandardPositionQueryService", "queryStandardPosition");
    private static final InvokeParam INVOKE_PARAM_JOB = new InvokeParam("hrmp", "hbjm", "IHBJMHisVerService", "selectJobHisinfo");

    /**
     * A single-method interface, so the constructor can register method references as updaters;
     * the type bound also admits subclasses of UpdateVidDto.
     */
    @FunctionalInterface
    private interface VidUpdater<T extends UpdateVidDto> {
        /**
         * 更新切片表
         *
         * @param updateVidDto 待更新数据
         */
        void update(T updateVidDto);
    }
}
