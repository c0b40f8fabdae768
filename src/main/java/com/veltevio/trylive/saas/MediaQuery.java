/*
 * Builds the media search URL from the inherited host and app token, a catalog name, and the
 * URL-encoded search JSON that the serializer produces from the current params. The response is
 * routed to a MediaParser that feeds the given ProductDataManager.
 */
package com.veltevio.trylive.saas;

import com.veltevio.trylive.data.ProductDataManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
* Query to access the local media information through the media saas.
*
*/
class MediaQuery extends SaasQuery
{
	MediaQueryParamsSerializer paramsSerializer;
	MediaQueryParams params;

	private String catalog = null;

	public MediaQuery(ProductDataManager productDataManager, String catalog, SaasConnection c)
	{
		super(c);
		this.catalog = catalog;
		paramsSerializer = new MediaQueryParamsSerializer();
		// setQueryParams must be called before the URL is built, because getUrl hands params
		// straight to the serializer, which reads from it directly.
		params = null;
		responseParser = new MediaParser(productDataManager);
	}

	public MediaQuery(ProductDataManager productDataManager, String catalog)
	{
		this(productDataManager, catalog, new RealSaasConnection());
	}

	/**
	 * Replaces the default serializer created in the constructor; getUrl uses whichever one is set
	 * when it runs.
	 */
	public void setParamsSerializer(MediaQueryParamsSerializer paramsSerializer)
	{
		this.paramsSerializer = paramsSerializer;
	}

	public void setQueryParams(MediaQueryParams params)
	{
		this.params = params;
	}

	/*************************************************************************
	 * Overrides of SaasQuery
	 *************************************************************************/
	/**
	 * @see SaasQuery#getUrl
	 */
	@Override
	protected URL getUrl() throws MalformedURLException, UnsupportedEncodingException
	{
		return new URL(SaasUrlGenerator.getMediaUrl(getHost(), getAppToken(), catalog, paramsSerializer.toJsonUrlFormated(params)));
	}

}
