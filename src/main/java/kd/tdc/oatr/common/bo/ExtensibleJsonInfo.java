/*
 * Jackson base class that collects JSON properties not declared by a subclass into a map and
 * writes them back out on serialization.
 */
package kd.tdc.oatr.common.bo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * 以 JSON 存储的配置 BO 的基类：保留本类未声明的 JSON 属性，使“读取-修改-写回”不丢失前端写入的其他配置
 */
public abstract class ExtensibleJsonInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * putOtherProp fills this map during deserialization, and otherProps flattens it back into the
     * object's JSON. Insertion order is kept.
     */
    private final Map<String, Object> otherProps = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> otherProps() {
        return otherProps;
    }

    @JsonAnySetter
    public void putOtherProp(String name, Object value) {
        otherProps.put(name, value);
    }
}
