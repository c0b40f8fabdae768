/*
 * Parses the client configuration response into a default language and a list of tracker ids,
 * which callers read through the getters after parse. The root must be a JSON object.
 * "default_language" is read as a string, and each element of the "google_analytics_id" array is
 * appended as a string. Null values are skipped and other keys are ignored. The stream is closed
 * once the loop over the keys finishes.
 */
package com.veltevio.trylive.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.veltevio.trylive.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the SaasResponseParser interface, to parse the default language and the trackers id.
 *
 */
class ClientParser implements SaasResponseParser {

	/**
	 * Stays empty when the response has no non-null default_language key.
	 */
	private String defaultLanguage = "";
	/**
	 * Never cleared, so parsing twice with the same instance appends the ids of both responses,
	 * duplicates included.
	 */
	private List<String> trackersId = new ArrayList<String>();

	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	public ClientParser() {
	}

	/*************************************************************************
	 * Getters
	 *************************************************************************/
	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public List<String> getTrackersId() {
		// Returns the internal list itself, so changes a caller makes to it show up in this
		// parser.
		return trackersId;
	}

	/*************************************************************************
	 * Methods of the SaasResponseParser interface
	 *************************************************************************/
	/**
	 * @see SaasResponseParser#parse
	 */
	@Override
	public void parse(InputStream in) throws IOException {
		JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		JsonParser jsonParser = new JsonParser();
		JsonObject rootJsonObj = jsonParser.parse(jsonReader).getAsJsonObject();

		Set<Map.Entry<String, JsonElement>> entries = rootJsonObj.entrySet();
		for (Map.Entry<String, JsonElement> entry : entries) {
			String entryKey = entry.getKey();
			if (entryKey.equals("default_language") && !entry.getValue().isJsonNull()) {
				defaultLanguage = entry.getValue().getAsString();
				Logger.LogDebug("Default Language: " + defaultLanguage);
			} else if (entryKey.equals("google_analytics_id") && !entry.getValue().isJsonNull()) {
				JsonArray array = entry.getValue().getAsJsonArray();
				for (int i = 0 ; i < array.size(); i++) {
					trackersId.add(array.get(i).getAsString());
					Logger.LogDebug("Trackers id: " + array.get(i).getAsString());
				}
			}
		}

		// Only reached when parsing succeeds; an exception thrown above leaves the stream open.
		in.close();
	}
}
