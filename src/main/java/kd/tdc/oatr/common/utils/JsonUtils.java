/*
 * Static JSON conversion around one shared Jackson ObjectMapper. Checked IOExceptions are wrapped
 * in UncheckedIOException, so callers need no try blocks.
 */
package kd.tdc.oatr.common.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类（基于 Jackson）
 */
public final class JsonUtils {

    /**
     * Unknown properties are ignored instead of causing a failure, so classes without an
     * any-setter still parse JSON with extra keys. The single configured mapper is reused across
     * all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /**
     * 对象转 JSON 字符串
     */
    public static String toString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException("JsonUtils.toString error", e);
        }
    }

    /**
     * JSON 字符串转对象，空串返回 null
     */
    public static <T> T toObject(String json, TypeReference<T> type) {
        // Null, empty or whitespace-only input returns null without calling Jackson, so callers
        // must null-check the result.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException("JsonUtils.toObject error", e);
        }
    }
}
