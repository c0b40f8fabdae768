/*
 * Fetches the client configuration of a player through a GET and exposes the default language and
 * tracker ids that its ClientParser reads. query() must run before the getters; otherwise they
 * return the parser's initial empty string and empty list.
 */
package com.veltevio.trylive.saas;

import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * SaasQuery to get the information about the client configuration.
 *
 */
class ClientQuery extends SaasQuery {

	private String player = null;

	public ClientQuery(String player) {
		this.player = player;
		// The getters below cast responseParser back to ClientParser, so this field must keep a
		// ClientParser.
		responseParser = new ClientParser();
	}

	/*************************************************************************
	 * SaasQuery overrides and interface
	 *************************************************************************/
	public void query() throws IOException, TryLiveDataManagerException {
		queryGet();
	}

	public String getDefaultLanguage() {
		return ((ClientParser) responseParser).getDefaultLanguage();
	}

	public List<String> getTrackersId() {
		return ((ClientParser) responseParser).getTrackersId();
	}

	/**
	 * @see SaasQuery#getUrl
	 */
	@Override
	protected URL getUrl() throws MalformedURLException, UnsupportedEncodingException {
		return new URL(SaasUrlGenerator.getPlayerUrl(host, appToken, player));
	}
}
