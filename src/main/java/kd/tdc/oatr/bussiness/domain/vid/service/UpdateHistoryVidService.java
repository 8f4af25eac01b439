/*
 * Entry point for refreshing vid values on rows, either one request or a list of them, with the
 * implementation resolved through ServiceFactory.
 */
package kd.tdc.oatr.bussiness.domain.vid.service;

import java.util.List;

import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;

/**
 * 更新切片数据
 *
 */
public interface UpdateHistoryVidService {
    /**
     * 获取实例
     *
     * @return 服务实例
     */
    static UpdateHistoryVidService getInstance() {
        // Each call asks ServiceFactory for the registered implementation instead of creating one.
        return ServiceFactory.getService(UpdateHistoryVidService.class);
    }

    /**
     * 更新切片数据
     *
     * @param vidDtoList 待更新数据集合
     */
    void updateHistoryVid(List<UpdateVidDto> vidDtoList);

    /**
     * 更新切片数据
     *
     * @param vidDto 待更新数据
     */
    void updateHistoryVid(UpdateVidDto vidDto);
}
