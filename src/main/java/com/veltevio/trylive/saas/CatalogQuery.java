/*
 * Builds the catalog request URL from the inherited host and app token plus a catalog name. It
 * also wires a CatalogParser so that the response fills the given ProductSetDataManager.
 */
package com.veltevio.trylive.saas;

import com.veltevio.trylive.data.ProductSetDataManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Query to access the catalog information through the media saas.
 *
 */
class CatalogQuery extends SaasQuery
{
	private String catalog = null;

	public CatalogQuery(ProductSetDataManager productSetDataManager, String catalog, SaasConnection connection)
	{
		super(connection);
		this.catalog = catalog;
		responseParser = new CatalogParser(productSetDataManager);
	}

	public CatalogQuery(ProductSetDataManager productSetDataManager, String catalog)
	{
		// Defaults to a RealSaasConnection; the three-argument form lets another SaasConnection be
		// supplied in its place.
		this(productSetDataManager, catalog, new RealSaasConnection());
	}

	/**
	 * @see SaasQuery#getUrl
	 */
	@Override
	protected URL getUrl() throws MalformedURLException, UnsupportedEncodingException
	{
		return new URL(SaasUrlGenerator.getCatalogUrl(getHost(), getAppToken(), catalog));
	}

}
