/*
 * Streams a media response and passes each product object in its "medias" array to a
 * ProductParser, which writes into the given ProductDataManager. The top-level object is walked
 * token by token, and other keys are skipped whole. Each array element is built into a JSON tree
 * one at a time rather than parsing the whole body into one tree.
 */
package com.veltevio.trylive.saas;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implementation of the SaasResponseParser interface for the media parsing.
 *
 */
class MediaParser implements SaasResponseParser
{
	ProductDataManager productDataMgr;

	public MediaParser(ProductDataManager productDataMgr)
	{
		this.productDataMgr = productDataMgr;
	}

	/*************************************************************************
	 * Methods of the SaasResponseParser interface
	 *************************************************************************/
	public void parse(InputStream stream) throws IOException, TryLiveDataManagerException
	{
		JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
		jsonReader.beginObject();

		while(jsonReader.hasNext())
		{
			// nextName consumes the key, so its value must be read or skipped on each branch
			// before hasNext is asked again.
			if(jsonReader.nextName().equals("medias"))
				parseProducts(jsonReader);
			else
			{
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
	}

	private void parseProducts(JsonReader jsonReader) throws IOException, TryLiveDataManagerException
	{
		jsonReader.beginArray();
		JsonParser jsonParser = new JsonParser();
		// A single ProductParser handles every element of the array.
		ProductParser productParser = new ProductParser(productDataMgr);

		while(jsonReader.hasNext())
		{
			JsonElement productElt = jsonParser.parse(jsonReader);
			productParser.parse(productElt.getAsJsonObject());
		}
		jsonReader.endArray();
	}
}
