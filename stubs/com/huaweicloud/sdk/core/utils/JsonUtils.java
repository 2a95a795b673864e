// Stand-in for the cloud SDK core's JsonUtils: only toJSON, handed on to Gson.
package com.huaweicloud.sdk.core.utils;

import com.google.gson.Gson;

public class JsonUtils {
    public static String toJSON(Object object) {
        return new Gson().toJson(object);
    }
}
