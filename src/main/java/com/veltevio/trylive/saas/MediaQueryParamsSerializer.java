/*
 * Turns MediaQueryParams into a search JSON object. toJson wraps that object under a "search" key
 * and returns it as plain JSON. toJsonUrlFormated returns the bare object URL-encoded as UTF-8,
 * which is the form MediaQuery puts into its URL.
 */
package com.veltevio.trylive.saas;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Serializer for the params that were passed to the media query
 */
class MediaQueryParamsSerializer
{
	MediaQueryParamsSerializer()
	{

	}

	public String toJson(MediaQueryParams params)
	{
		JsonObject mediaQueryElt = new JsonObject();
		JsonObject searchJsonElt = toSearchJsonObj(params);

		mediaQueryElt.add("search", searchJsonElt);

		// NOTE: Or is there a simpler solution using tojson?
		Gson gson = new Gson();
		return gson.toJson(mediaQueryElt);
	}

	public String toJsonUrlFormated(MediaQueryParams params) throws UnsupportedEncodingException
	{
		JsonObject searchJsonElt = toSearchJsonObj(params);

		// NOTE: Or is there a simpler solution using tojson?
		Gson gson = new Gson();
		return URLEncoder.encode(gson.toJson(searchJsonElt), "UTF-8");
	}

	private JsonObject toSearchJsonObj(MediaQueryParams params)
	{
		JsonObject searchJsonElt = new JsonObject();

		// Query Part
		JsonObject queryJsonElt = new JsonObject();
		Map<String, String> queryFieldStatements = params.getQueryFieldStatements();
		for (Entry<String, String> entry : queryFieldStatements.entrySet())
			queryJsonElt.add(entry.getKey(), new JsonPrimitive(entry.getValue()));

		Map<String, List<String>> queryTagStatements = params.getQueryTagStatements();
		for (Entry<String, List<String>> entry : queryTagStatements.entrySet())
		{
			JsonArray tagValues = new JsonArray();

			List<String> value = entry.getValue();
			for (String tagValue : value)
				tagValues.add(new JsonPrimitive(tagValue));

			// Example: tag "color" with values red and blue becomes "tags.color": ["red","blue"],
			// alongside the plain field keys.
			queryJsonElt.add("tags." + entry.getKey(), tagValues);
		}

		searchJsonElt.add("query", queryJsonElt);

		// Field facets come first, then the tag facets with a "tags." prefix, so field "brand" and
		// tag "size" give ["brand","tags.size"].
		if (params.areFacetsEnabled())
		{
			JsonArray facets = new JsonArray();

			List<String> fieldFacets = params.getFieldFacets();
			for (String facet : fieldFacets)
				facets.add(new JsonPrimitive(facet));

			List<String> tagFacets = params.getTagFacets();
			for (String facet : tagFacets)
				facets.add(new JsonPrimitive("tags." + facet));

			searchJsonElt.add("facets", facets);
		}

		if (params.areFieldsEnabled())
		{
			JsonArray fields = new JsonArray();

			List<String> paramsFields = params.getFields();
			for (String field : paramsFields)
				fields.add(new JsonPrimitive(field));

			searchJsonElt.add("fields", fields);
		}

		if (params.isSortingEnabled())
		{
			searchJsonElt.add("sort_field", new JsonPrimitive(params.getSortField()));

			String strOrder = "";
			switch(params.getSortOrder())
			{
			case ASC:
				strOrder = "asc";
				break;
			case DESC:
				strOrder = "desc";
				break;
			default:
				break;
			}

			searchJsonElt.add("sort_by", new JsonPrimitive(strOrder));
		}

		// Without paging, per_page is the string "*" while page is still sent; with paging on and
		// default values, the output holds "page":1 and "per_page":20.
		JsonPrimitive per_pagePrim = new JsonPrimitive("*");
		if (params.isPagingEnabled())
			per_pagePrim = new JsonPrimitive(params.getPerPage());
		searchJsonElt.add("page", new JsonPrimitive(params.getPage()));
		searchJsonElt.add("per_page", per_pagePrim);

		return searchJsonElt;
	}
}
