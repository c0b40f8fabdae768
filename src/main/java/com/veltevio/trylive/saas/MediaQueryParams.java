/*
 * Holds the settings for a media search: paging, sorting, facets, returned fields, and field and
 * tag match statements, which MediaQueryParamsSerializer turns into JSON. Paging, sorting, facets
 * and fields each have an enable flag kept apart from their values, so values can be set ahead of
 * time and switched on later. Getters return read-only views of the lists and maps, and those
 * change through the add and clear methods.
 */
package com.veltevio.trylive.saas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure that stores all the parameters that are supported when calling the saas to query media informations.
 * You should note that setters and getters do not check for mutually exclusive options, so you MUST ensure that you
 * are not enabling that are mutually exclusive.
 *
 */
class MediaQueryParams
{
	/*************************************************************************
	 * Enums
	 *************************************************************************/
	public enum SortOrder
	{
		ASC,
		DESC
	}

	/*************************************************************************
	 * Member variables
	 *************************************************************************/
	private boolean pageParamsEnabled;
	/**
	 * Default 1; the serializer sends it whether or not paging is enabled.
	 */
	private int page;
	/**
	 * Default 20; sent only when paging is enabled, otherwise the serializer sends "*" as
	 * per_page.
	 */
	private int perPage;

	private boolean sortingEnabled;
	private String sortField;
	/**
	 * Default ASC; the serializer reads it only when sorting is enabled.
	 */
	private SortOrder sortOrder;

	private boolean facetsEnabled;
	private List<String> fieldFacets;
	/**
	 * Stored without a prefix; the serializer adds "tags." when writing them into the facets array
	 * after the field facets.
	 */
	private List<String> tagFacets;

	private boolean fieldsEnabled;
	private List<String> fields;

	/**
	 * Keyed by field name, so adding the same field again replaces its earlier value.
	 */
	private Map<String, String> queryFieldStatements;
	/**
	 * Keyed by tag name; the serializer writes each entry as "tags." plus the name, with an array
	 * of values.
	 */
	private Map<String, List<String>> queryTagsStatements;

	/*************************************************************************
	 * Constructor / Destructor
	 *************************************************************************/
	public MediaQueryParams()
	{
		pageParamsEnabled = false;
		page = 1;
		perPage = 20;

		sortingEnabled = false;
		sortField = "";
		sortOrder = SortOrder.ASC;

		facetsEnabled = false;
		fieldFacets = new ArrayList<String>();
		tagFacets = new ArrayList<String>();

		fieldsEnabled = false;
		fields = new ArrayList<String>();

		queryFieldStatements = new HashMap<String, String>();
		queryTagsStatements = new HashMap<String, List<String>>();
	}

	/*************************************************************************
	 * Pagination Getters/Setters
	 *************************************************************************/
	public void enablePaging(boolean enable)
	{
		pageParamsEnabled = enable;
	}

	/**
	 * No range check; both values pass to the request exactly as given.
	 */
	public void setPageParams(int page, int perPage)
	{
		this.page = page;
		this.perPage = perPage;
	}

	public boolean isPagingEnabled()
	{
		return pageParamsEnabled;
	}

	public int getPage()
	{
		return page;
	}

	public int getPerPage()
	{
		return perPage;
	}

	/*************************************************************************
	 * Sorting Getters/Setters
	 *************************************************************************/
	public void enableSorting(boolean enable)
	{
		sortingEnabled = enable;
	}

	/**
	 * sortOrder must not be null when sorting is enabled, because the serializer switches on it.
	 */
	public void setSortingParams(String sortField, SortOrder sortOrder)
	{
		this.sortField = sortField;
		this.sortOrder = sortOrder;
	}

	public boolean isSortingEnabled()
	{
		return sortingEnabled;
	}

	public String getSortField()
	{
		return sortField;
	}

	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	/*************************************************************************
	 * Facets Getters/Setters
	 *************************************************************************/
	public void enableFacets(boolean enable)
	{
		facetsEnabled = enable;
	}

	public boolean areFacetsEnabled()
	{
		return facetsEnabled;
	}

	public List<String> getFieldFacets()
	{
		return Collections.unmodifiableList(fieldFacets);
	}

	public List<String> getTagFacets()
	{
		return Collections.unmodifiableList(tagFacets);
	}

	public void addFieldFacet(String facet)
	{
		fieldFacets.add(facet);
	}

	public void addTagFacet(String facet)
	{
		tagFacets.add(facet);
	}

	/**
	 * Empties both facet lists but leaves the enable flag as it is, so an enabled but empty facet
	 * set still sends an empty array.
	 */
	public void clearFacets()
	{
		fieldFacets.clear();
		tagFacets.clear();
	}

	/*************************************************************************
	 * Fields Getters/Setters
	 *************************************************************************/
	public void enableFields(boolean enable)
	{
		fieldsEnabled = enable;
	}

	public boolean areFieldsEnabled()
	{
		return fieldsEnabled;
	}

	public List<String>
	getFields()
	{
		return Collections.unmodifiableList(fields);
	}

	public void addField(String field)
	{
		fields.add(field);
	}

	public void clearFields()
	{
		fields.clear();
	}

	/*************************************************************************
	 * Query impl Getters/Setters
	 *************************************************************************/
	public void clearQueryStatements()
	{
		queryFieldStatements.clear();
		queryTagsStatements.clear();
	}

	public void addQueryFieldStatement(String fieldName, String fieldValue)
	{
		queryFieldStatements.put(fieldName, fieldValue);
	}

	public void addQueryTagStatement(String tagName, List<String> values)
	{
		// Copies the list so later changes to the caller's list do not alter the stored statement;
		// a second call with the same tag replaces the first.
		List<String> valuesCopy = new ArrayList<String>(values);
		queryTagsStatements.put(tagName, valuesCopy);
	}

	public Map<String, String> getQueryFieldStatements()
	{
		return Collections.unmodifiableMap(queryFieldStatements);
	}

	public Map<String, List<String>> getQueryTagStatements()
	{
		return Collections.unmodifiableMap(queryTagsStatements);
	}
}
