/*
 * Queries talent file records in four ways. Two take an id list: one returns organisation and
 * position fields, the other only number, name and primary flag. A third takes a number list and
 * keeps only current versions with a matching data status, and the fourth takes a single id and
 * returns the linked person id. Each method builds its own filter on the shared static helper.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案Query服务
 */
public class TalentFileQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * 根据ID列表查询人才档案数据
     * @param ids
     * @return
     */
    public DynamicObject[] listTalentFile(List<Long> ids){
        // Uses query rather than queryOriginalArray, unlike the other list methods, and selects
        // organisation, job and position fields.
        return SERVICE_HELPER.query(
                "id,person,employee,affiliateadminorg,org,empgroup,number,name,job,adminorg,company,position,stdposition,apositiontype",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 根据ID列表查询人才档案数据(original)
     * @param ids
     * @return
     */
    public DynamicObject[] listTalentFileByOriginalArr(List<Long> ids){
        return SERVICE_HELPER.queryOriginalArray(
                "id,number,name,isprimary",
                new QFilter[]{new QFilter("id", "in", ids)});
    }


    /**
     * 根据编码集合查询人才档案
     * @param numbers 编码列表
     * @return
     */
    public DynamicObject[] listTalentFileByNumbers(List<String> numbers){
        QFilter filter_number = new QFilter("number", "in", numbers);
        // Only rows with datastatus "1" and iscurrentversion "1" match. A number whose rows all
        // fail these filters is left out of the result.
        QFilter filter_datastatus = new QFilter("datastatus", "=", "1");
        QFilter filter_version = new QFilter("iscurrentversion", "=", "1");
        return SERVICE_HELPER.queryOriginalArray("id,number,name,person,person.number,person.name,affiliateadminorg", new QFilter[]{filter_datastatus,filter_version, filter_number});
    }

    public DynamicObject getTalentFile(long id){
        // Selects just the record id and the linked person's id.
        return SERVICE_HELPER.queryOriginalOne("id,person.id",new QFilter[]{new QFilter("id", "=", id)});
    }
}
