/*
 * One shared Gson for the SDK: JSON to objects (by class or by generic type) and back.
 */
package com.jaldezo.overseassdk.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /** The type rawType&lt;typeArguments&gt;, e.g. BaseResultBean&lt;UserBean&gt;. */
    public static Type getType(Class<?> rawType, Type[] typeArguments) {
        return TypeToken.getParameterized(rawType, typeArguments).getType();
    }
}
