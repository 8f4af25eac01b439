package kd.tdc.oatr.common.constants.activity.detail;

/**
 * 考评工具常量（ReviewToolServiceImpl 实现此接口，但未引用其中任何常量，故此处不声明成员）
 */
public interface ReviewToolConstants {
}
