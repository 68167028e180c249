/* Stand-in for the platform's SerializationUtils: JSON through fastjson; a DynamicObject is written as its values, entries included. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        ObjectSerializer dynamicObjectSerializer = (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((DynamicObject) object).getDataStorage());
        CONFIG.put(DynamicObject.class, dynamicObjectSerializer);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    // Callers ask for List<Map<String, String>> with Map.class, so the element class is not tied to T.
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> clazz) {
        return (List<T>) JSON.parseArray(json, clazz);
    }
}
