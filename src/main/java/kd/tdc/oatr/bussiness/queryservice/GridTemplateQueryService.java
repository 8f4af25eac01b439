/*
 * Reads talent map grid templates by primary key: the update time, the gridconfig_tag text, or the
 * template with its number and name. Each method rejects a null or zero id up front by returning
 * null. The first two also return null when no row is found, so their callers see null for both
 * cases.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 人才地图模板查询
 * <p>
 */
public class GridTemplateQueryService {
    /**
     * 仓储访问对象
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper(
            "oatr_gridtemplate");

    /**
     * 根据主键ID查询更新时间
     * 
     * @param pkId 主键ID
     * @return 更新时间
     */
    public Date getUpdateTime(Long pkId) {
        if (null == pkId || 0 == pkId) {
            return null;
        }

        // Only id and updatetime are loaded. An empty result is turned into null before getDate is
        // called.
        DynamicObject gridTemplate = REPOSITORY.queryOriginalOne("id,updatetime", pkId);

        if (HRObjectUtils.isEmpty(gridTemplate)) {
            return null;
        }

        return gridTemplate.getDate("updatetime");
    }

    /**
     * 根据主键ID获取网格配置信息
     * 
     * @param pkId 主键ID
     * @return 网格配置信息
     */
    public String getGridConfigInfo(Long pkId) {
        if (null == pkId || 0 == pkId) {
            return null;
        }

        // Follows the same guard pattern as getUpdateTime, but returns the gridconfig_tag string.
        DynamicObject gridTemplate = REPOSITORY.queryOriginalOne("id,gridconfig_tag", pkId);

        if (HRObjectUtils.isEmpty(gridTemplate)) {
            return null;
        }

        return gridTemplate.getString("gridconfig_tag");
    }

    /**
     * 根据主键ID获取人才地图模板
     * 
     * @param pkId 主键ID
     * @return 人才地图模板
     */
    public DynamicObject getGridTemplate(Long pkId) {
        if (null == pkId || 0 == pkId) {
            return null;
        }

        // Builds an equality filter instead of passing the key directly, and does not check the
        // result, so whatever queryOne gives for no match reaches the caller.
        final QFilter qFilter = new QFilter("id", QCP.equals, pkId);

        return REPOSITORY.queryOne("id,number,name,gridconfig_tag", qFilter);
    }

}
