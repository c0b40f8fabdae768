package com.veltevio.trylive.saas;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;

/**
 *
 * Class to simulate a SaasConnection
 * Used to simulate a connection send to the saas.
 *
 */
class FakeSaasConnection implements SaasConnection
{
	/**
	 * Returns whatever stream the test set. It stays null until setResponseStream is called.
	 */
	InputStream inStream = null;

	/*************************************************************************
	 * Public interface
	 *************************************************************************/
	public void setResponseStream(InputStream stream)
	{
		this.inStream = stream;
	}

	/*************************************************************************
	 * Implementation of the SaasConnection interface
	 *************************************************************************/
	public void open(URL url) throws IOException
	{
	}

	/**
	 * Closes the canned stream. The same stream cannot be read by a second query after this.
	 */
	public void close() throws IOException
	{
		if (inStream != null)
			inStream.close();
	}

	public void setToPostQuery() throws ProtocolException
	{
	}

	public InputStream getInputStream() throws IOException
	{
		return inStream;
	}
}
