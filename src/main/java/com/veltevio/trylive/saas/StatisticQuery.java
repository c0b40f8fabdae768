package com.veltevio.trylive.saas;

import android.app.Activity;

import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends one statistics notification per saasId, reading the session token from the Activity's
 * private preferences each time the URL is built.
 */
class StatisticQuery extends SaasQuery
{
	public static final String KEY_SESSION_TOKEN = "ti.session.token";
	
	private String saasId = null;
	private String sessionToken = null;
	private Activity activity = null;
	
	public void setConnectionInformations(Activity context)
	{
		responseParser = new StatisticParser(context);
		this.activity = context;
	}

	public void query(String saasId) throws IOException, TryLiveDataManagerException
	{
		this.saasId  = saasId;
		queryPost();
	}

	@Override
	protected URL getUrl() throws MalformedURLException, UnsupportedEncodingException
	{
		// Reloaded on every request so a token stored after a previous response is used; a missing
		// token stays null, so the URL goes without one.
		updateSessionInformations();
		return new URL(SaasUrlGenerator.getNotifyUrl(getHost(), getAppToken(), saasId, sessionToken));
	}
	

	private void updateSessionInformations()
	{
	    sessionToken = activity.getPreferences(Activity.MODE_PRIVATE).getString(KEY_SESSION_TOKEN, null);
	}
}
