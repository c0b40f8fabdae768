/*
 * Reads the JSON body of a statistics response and stores its session_token, when present and not
 * JSON null, in the activity's private preferences under StatisticQuery.KEY_SESSION_TOKEN. A null
 * stream is ignored.
 */
package com.veltevio.trylive.saas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

/**
 * Simple parser class to retrieve session token from the response
 */
class StatisticParser implements SaasResponseParser {
    private Activity activity;

    public StatisticParser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void parse(InputStream in) throws IOException, TryLiveDataManagerException {
        /*
         * Session token may stored in cookies or another robust place
         */
        if(in != null) {
            String sessionToken = null;

            JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            JsonParser jsonParser = new JsonParser();
            JsonElement elem  = jsonParser.parse(jsonReader);
            if(elem!=null) {
                // The root must be a JSON object; getAsJsonObject throws for any other kind, and
                // that exception reaches the caller.
                JsonObject rootJsonObj = elem.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entries = rootJsonObj.entrySet();
                for(Map.Entry<String, JsonElement> entry : entries) {
                    if(entry.getKey().equals("session_token") && !entry.getValue().isJsonNull()) {
                        sessionToken = entry.getValue().getAsString();
                    }
                }
                in.close();
            }

            if(sessionToken!=null) {
                SharedPreferences ps = activity.getPreferences(Context.MODE_PRIVATE);
                // commit writes synchronously, so the token is stored before parse returns; when
                // the response had no usable token nothing is written and any earlier stored token
                // stays in place.
                ps.edit().putString(StatisticQuery.KEY_SESSION_TOKEN, sessionToken).commit();
            }
        }
    }
}
