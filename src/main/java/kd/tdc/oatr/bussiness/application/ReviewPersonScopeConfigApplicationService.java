/*
 * Turns the configured person-scope fields into filter keys and loads review persons through
 * ReviewPersonScopeConfigService. Both public paths load the config rows fresh on each call.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.perscope.ReviewPersonScopeConfigService;

import org.apache.commons.lang3.StringUtils;

public class ReviewPersonScopeConfigApplicationService {

    private final ReviewPersonScopeConfigService scopeConfigService = ServiceFactory.getService(ReviewPersonScopeConfigService.class);

    /**
     * 获取所有配置做成filterKey返回
     *
     * @return filterKeys
     */
    public List<String> getFilterKeys() {
        DynamicObject[] scopeConfigData = listScopeConfigData();
        // Sized for about two keys per config row.
        List<String> filterKeys = Lists.newArrayListWithExpectedSize(scopeConfigData.length * 2);
        for (DynamicObject scopeData : scopeConfigData) {
            String fieldName = scopeData.getString("fieldmetadataname");
            String baseFieldConf = scopeData.getString("basefieldfilterconf");
            String baseFieldExt = scopeData.getString("basefieldext");
            // The key depends on basefieldfilterconf. Empty gives the bare field name, "0" adds
            // .number, "1" adds .name, and any other value adds both. For example, field "org"
            // with conf "2" and extension "code,level" yields org.number, org.name, org.code and
            // org.level.
            if (StringUtils.isEmpty(baseFieldConf)) {
                filterKeys.add(fieldName);
            } else {
                if ("0".equals(baseFieldConf)) {
                    filterKeys.add(fieldName + ".number");
                } else if ("1".equals(baseFieldConf)) {
                    filterKeys.add(fieldName + ".name");
                } else {
                    filterKeys.add(fieldName + ".number");
                    filterKeys.add(fieldName + ".name");
                }
                // Extension fields are added only when the conf is non-empty; a row with an empty
                // conf ignores basefieldext.
                if (StringUtils.isNotEmpty(baseFieldExt)) {
                    String[] split = baseFieldExt.split(",");
                    for (String field : split) {
                        filterKeys.add(fieldName + "." + field);
                    }
                }
            }
        }
        return filterKeys;
    }

    public DynamicObject[] listScopeConfigData() {
        return scopeConfigService.listScopeConfigData();
    }

    /**
     * The current scope config rows are passed along with both filter inputs and taskId to the
     * domain service.
     */
    public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter, String taskId) {
        DynamicObject[] scopeConfigData = listScopeConfigData();
        return scopeConfigService.getReviewPersons(qFilters, qFilter, scopeConfigData,taskId);

    }
}
