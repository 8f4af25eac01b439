/*
 * Carries one vid refresh request: the rows to change, the property names to refresh grouped by
 * VidPropType, and pairs that name which property receives a value derived from another. The
 * setters return this so a request can be built in one chained expression.
 */
package kd.tdc.oatr.bussiness.domain.vid;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 更新vid
 *
 */
public class UpdateVidDto {
    /**
     * 待更新集合
     */
    private List<DynamicObject> dynamicObjectList;
    /**
     * 更新的data的属性
     */
    private Map<VidPropType, List<String>> propMapping;
    /**
     * 关联属性
     * e.g. KEY：adminOrgId VALUE:structId
     * adminOrgId 用于计算historyadminorgstruct
     * structId需要更新为计算获取的历史数据
     */
    private Map<String, String> relatedPropMapping;

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    /**
     * Returns this so calls such as setDynamicObjectList(...).setPropMapping(...) can be chained.
     */
    public UpdateVidDto setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
        return this;
    }

    public Map<VidPropType, List<String>> getPropMapping() {
        return propMapping;
    }

    public UpdateVidDto setPropMapping(Map<VidPropType, List<String>> propMapping) {
        this.propMapping = propMapping;
        return this;
    }

    public Map<String, String> getRelatedPropMapping() {
        return relatedPropMapping;
    }

    public UpdateVidDto setRelatedPropMapping(Map<String, String> relatedPropMapping) {
        this.relatedPropMapping = relatedPropMapping;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the long id of each non-null row to keep log lines short. dynamicObjectList
        // must be set before this is called, because it is streamed directly.
        return "UpdateVidDto{" +
                "dynamicObjectList=" + dynamicObjectList.stream().filter(Objects::nonNull).map(dy -> dy.getLong("id")).collect(Collectors.toList()) +
                ", propMapping=" + propMapping +
                ", relatedPropMapping=" + relatedPropMapping +
                '}';
    }
}
