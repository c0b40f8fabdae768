/*
 * Reads a catalog response body as UTF-8 JSON and hands its parts to a ProductSetParser built
 * around the given ProductSetDataManager. The root must be a JSON object, and its "catalog"
 * object, "thumbnail_profiles" object and "thumbnail_token" string each go to their own
 * ProductSetParser method. Keys with a JSON null value are skipped, as are keys with any other
 * name.
 */
package com.veltevio.trylive.saas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.veltevio.trylive.data.ProductSetDataManager;
import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the SaasResponseParser interface for the catalog parsing.
 *
 */
class CatalogParser implements SaasResponseParser
{
	private ProductSetParser productSetParser;

	/*************************************************************************
	 * Methods of the SaasResponseParser interface
	 *************************************************************************/
	public CatalogParser(ProductSetDataManager productSetDataManager)
	{
		productSetParser = new ProductSetParser(productSetDataManager);
	}

	public void parse(InputStream stream) throws UnsupportedEncodingException, TryLiveDataManagerException
	{
		JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
		JsonParser jsonParser = new JsonParser();
		// getAsJsonObject throws if the root of the body is an array or a primitive, so only
		// object responses get past this line.
		JsonObject rootJsonObj = jsonParser.parse(jsonReader).getAsJsonObject();

		Set<Map.Entry<String, JsonElement>> entries = rootJsonObj.entrySet();
		// Calls follow the key order of the parsed object, so the catalog, the profiles and the
		// token are handed over in whatever order the response lists them.
		for (Map.Entry<String,JsonElement> entry : entries) {
			String entryKey = entry.getKey();
			if (entryKey.equals("catalog") && !entry.getValue().isJsonNull()) {
				productSetParser.parse(entry.getValue().getAsJsonObject());
			}

			if (entryKey.equals("thumbnail_profiles") && !entry.getValue().isJsonNull()) {
				productSetParser.parseThumbnailsProfile(entry.getValue().getAsJsonObject());
			}

			if (entryKey.equals("thumbnail_token") && !entry.getValue().isJsonNull()) {
				productSetParser.parseThumbnailsToken(entry.getValue().getAsString());
			}
		}
	}
}
