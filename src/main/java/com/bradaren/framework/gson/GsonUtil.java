/*
 * Parses a JSON object string into a map whose values are typed as Number, using a Gson instance
 * with GsonTypeAdapter registered for Number.class; a new Gson is built on every call.
 */
package com.bradaren.framework.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class GsonUtil {
    public Map<String, Object> toMap(String string){
        Gson gson = new GsonBuilder().registerTypeAdapter(Number.class, new GsonTypeAdapter()).create();
        Type type = new TypeToken<Map<String, Number>>(){}.getType();
        return gson.fromJson(string, type);
    }
}
