package com.alibaba.fastjson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the JSON library's JSON facade. It hands on to Jackson, which binds beans through
 * their getters and setters and ignores unknown fields.
 */
public class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T parseObject(String text, TypeReference<T> type) {
        try {
            return MAPPER.readValue(text, MAPPER.getTypeFactory().constructType(type.getType()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't parse JSON: " + e.getMessage(), e);
        }
    }

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't write JSON: " + e.getMessage(), e);
        }
    }
}
