/*
 * Static helpers that copy values from one Gson map entry into Android ContentValues or into
 * lists, skipping entries whose value is JSON null. Callers pass one entry of a parsed JSON object
 * plus the target key. The helpers convert booleans, plain strings, string arrays joined by a
 * separator, key-value objects turned into rows, and timestamps in the form
 * yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
package com.veltevio.trylive.saas;

import android.content.ContentValues;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.veltevio.trylive.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

class ParserUtils
{
	/*************************************************************************
	 * Methods to quickly add elements to the ContentValues object
	 *************************************************************************/
	public static void feedBooleanContentValues(Entry<String, JsonElement> entry, String valueKey, ContentValues values)
	{
		if (entry.getValue().isJsonNull() == false)
			values.put(valueKey, entry.getValue().getAsBoolean());
	}

	public static void feedStringContentValues(Entry<String, JsonElement> entry, String valueKey, ContentValues values)
	{
		if (entry.getValue().isJsonNull() == false)
			values.put(valueKey, entry.getValue().getAsString());
	}

	public static void feedStringContentValuesFromJsonArray(Entry<String, JsonElement> entry, String valueKey, ContentValues values, char separator)
	{
		if (entry.getValue().isJsonNull() == false)
		{
    		JsonArray array = entry.getValue().getAsJsonArray();
    		// Example: ["a","b","c"] with ',' gives "a,b,c", and an empty array stores "". The
    		// separator is added only once the text so far is non-empty, so ["","b"] gives "b".
    		String strAggregation = "";

    		for (int i = 0 ; i < array.size(); i++)
    		{
    			String str = array.get(i).getAsString();
    			if (strAggregation.isEmpty() == false)
    				strAggregation += separator;
    			strAggregation += str;
    		}
    		values.put(valueKey, strAggregation);
		}
	}

	public static void feedDateContentValues(Entry<String, JsonElement> entry, String valueKey, ContentValues values)
	{
		if (entry.getValue().isJsonNull() == false)
			values.put(valueKey, reformateDateString(entry.getValue().getAsString()));
	}

	/**
	 * Appends to the caller's list and returns that same list, so the result can be used inline.
	 */
	public static List<String> feedStringListFromJsonArray(Entry<String, JsonElement> entry, List<String> list)
	{
		if (entry.getValue().isJsonNull() == false)
		{
    		JsonArray array = entry.getValue().getAsJsonArray();
    		for (int i = 0 ; i < array.size(); i++)
    			list.add(array.get(i).getAsString());
		}
		return list;
	}

	public static List<ContentValues> feedContentValuesListFromJsonObject(Entry<String, JsonElement> entry, String keyName, String valueName)
	{
		// Each pair in the object becomes its own ContentValues row, with the key under keyName
		// and the value under valueName. A null value stores an empty string, and a null entry
		// yields an empty list.
		List<ContentValues> list = new Vector<ContentValues>();

		if (entry.getValue().isJsonNull() == false)
		{
			JsonObject object = entry.getValue().getAsJsonObject();
			Set<Map.Entry<String,JsonElement>> entries = object.entrySet();

			for (Map.Entry<String,JsonElement> objEntry : entries)
			{
				String key = objEntry.getKey();
				String value = "";
				if (objEntry.getValue() != JsonNull.INSTANCE)
					value = objEntry.getValue().getAsString();

				ContentValues values = new ContentValues();
				values.put(keyName, key);
				values.put(valueName, value);

				list.add(values);
			}
		}

		return list;
	}

	public static String reformateDateString(String strDate)
	{
		String s;
		try
		{
			// Parsing and then formatting with the same pattern zero-pads the fields and drops any
			// text after the Z. The Z is matched as a literal, so no time-zone shift happens
			// between input and output.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
			s = sdf.format(sdf.parse(strDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			// Input that does not match the pattern yields an empty string instead of an
			// exception, so the caller still writes the column.
			s = "";
			Logger.LogError(e.getMessage());
		}

		return s;
	}
}
