package ti.dfusionmobile.download;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import ti.dfusionmobile.tiInterface;

//-----------------------------------------------------------------------------
// Name/Type: tiDownloadTask.java
//-----------------------------------------------------------------------------
// Description: One download on its own thread. The request is made as in
//              tiDownloadManager.downloadSynchronously; the engine is told when it
//              starts, gets each block with its progress, and when it finishes,
//              fails or is cancelled (interrupt, see tiDownloadManager.stopAllTasks).
//-----------------------------------------------------------------------------
public class tiDownloadTask extends Thread {
	private final static String LOGTAG = tiDownloadTask.class.getName();

	// Error code given to the engine when the failure has no HTTP error status
	private static final int ERROR_NO_HTTP_STATUS = -1;

	private final int _id;
	private final String _url;
	private final boolean _post;
	private final String[] _headers;
	private final byte[] _bPost;
	private final String _method;

	public tiDownloadTask(int id, String URL, boolean post, String[] headers, byte[] bPost, String method) {
		super("tiDownloadTask-" + id);
		_id = id;
		_url = URL;
		_post = post;
		_headers = headers;
		_bPost = bPost;
		_method = method;
	}

	@Override
	public void run() {
		tiInterface sdk = tiInterface.getInstance();
		int status = ERROR_NO_HTTP_STATUS;
		int total = 0;

		try {
			URL url = new URL(Uri.encode(_url, "?=:/+"));
			Log.i(LOGTAG, "task " + _id + " url :" + url.toString());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30*1000);
			connection.setReadTimeout(90*1000);

			if (_headers != null) {
				for (int i = 0; i < _headers.length; i++) {
					// "Name: value", as in downloadSynchronously
					int index = _headers[i].indexOf(":");
					if (index != -1) {
						connection.addRequestProperty(_headers[i].substring(0, index), _headers[i].substring(index+2, _headers[i].length()));
					}
				}
			}

			if (_post) {
				HttpURLConnection HTTPconnection = (HttpURLConnection)connection;
				HTTPconnection.setRequestMethod("POST");
				HTTPconnection.setAllowUserInteraction(false);
				HTTPconnection.setDoOutput(true);
				HTTPconnection.connect();
				if (_bPost != null) {
					OutputStream output = HTTPconnection.getOutputStream();
					output.write(_bPost);
					output.flush();
					output.close();
				}
			} else {
				// Any other method the engine names (GET when none)
				if (_method != null && _method.length() > 0 && connection instanceof HttpURLConnection)
					((HttpURLConnection)connection).setRequestMethod(_method);
				connection.connect();
			}

			if (connection instanceof HttpURLConnection)
				status = ((HttpURLConnection)connection).getResponseCode();
			if (status >= 400)
				throw new IOException("HTTP status " + status);

			// The length is -1 when the server does not give it
			InputStream content = connection.getInputStream();
			sdk.SDK_instanceNotifyStartedDownload(_id, connection.getContentLength());

			byte data[] = new byte[tiDownloadManager.BLOCK_SIZE];
			int count;
			while (!isInterrupted() && (count = content.read(data, 0, tiDownloadManager.BLOCK_SIZE)) != -1) {
				total += count;
				sdk.SDK_instanceSendDataToDownloadManager(_id, Arrays.copyOf(data, count), count);
				sdk.SDK_instanceNotifyProgressDownload(_id, count);
			}
			content.close();

			if (isInterrupted()) {
				Log.i(LOGTAG, "task " + _id + " canceled after " + total + " bytes");
				sdk.SDK_instanceNotifyCanceledDownload(_id, 0);
			} else {
				Log.i(LOGTAG, "task " + _id + " finished: " + total + " bytes");
				sdk.SDK_instanceNotifyFinishedDownload(_id, total);
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "task " + _id + " failed: " + e);
			sdk.SDK_instanceNotifyFailedDownload(_id, status >= 400 ? status : ERROR_NO_HTTP_STATUS);
		}
	}
}
