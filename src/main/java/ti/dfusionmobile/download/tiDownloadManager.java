/*
 * Fetches data over HTTP for the native side in two ways. startDownloadTask starts a
 * tiDownloadTask per data ID and keeps it in _taskMap. waitForEndOfDownloadTask blocks until that
 * task has finished and then drops it, and stopAllTasks interrupts every stored task.
 * downloadSynchronously is a static blocking request that returns the whole response body, or null
 * on failure. register hands this instance to the native interface.
 */
package ti.dfusionmobile.download;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import ti.dfusionmobile.tiInterface;

//-----------------------------------------------------------------------------
// Name/Type: tiDownloadManager.java
//-----------------------------------------------------------------------------
// Description: Manage downloads
//-----------------------------------------------------------------------------
public class tiDownloadManager {
	private final static String LOGTAG = tiDownloadManager.class.getName();

	private View _view = null;

	/**
	 * Tasks by data ID. An entry stays until waitForEndOfDownloadTask removes it, and starting a
	 * second task with the same ID replaces the first entry.
	 */
	private Map<Integer, tiDownloadTask> _taskMap = new HashMap<Integer, tiDownloadTask>();

	// constants
	public static final int BLOCK_SIZE = 4096;

	public tiDownloadManager() {


	}

	public void register(View view) {
		_view = view;

		// The class is registered under a slash-separated path, here
		// ti/dfusionmobile/download/tiDownloadManager.
		tiInterface.getInstance().SDK_instanceRegisterDownloadManager(this,
				"ti/dfusionmobile/download/"
				+ tiDownloadManager.class.getSimpleName());
	}

	public void startDownloadTask(int dataID, String URL, boolean post, String[] headers, byte[] bPost, String method) {
		Log.i(LOGTAG, "dataID " + dataID + " URL:" + URL);

		tiDownloadTask task = new tiDownloadTask(dataID, URL, post, headers, bPost, method);
		_taskMap.put(dataID, task);

		task.start();
	}

	/**
	 * Polls every 5 ms until the task is no longer alive. Returns true when the task has finished,
	 * or when no task with this ID is stored (never started or already waited for). Returns false
	 * only if the wait is interrupted, which leaves the entry in the map.
	 */
	public boolean waitForEndOfDownloadTask(int dataID)
	{
		Integer nDataID = Integer.valueOf(dataID);
		if (_taskMap.containsKey(nDataID))
		{
			try {
				tiDownloadTask task = _taskMap.get(nDataID);
				while (task.isAlive())				
					Thread.sleep(5);
				
				_taskMap.remove(nDataID);
				
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}  
		}
		else
		{
			return true;
		}

		return false;
	}

	public static byte[] downloadSynchronously(String URL, boolean post, String[] headers, byte[] bPost, String method) {
		InputStream content = null;
		boolean success = true;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			// '?', '=', '&', ':', '/' and '+' are left as they are so scheme, path and query separators
			// survive, and '%' so that escapes already in the URL are kept; other characters are
			// percent-encoded.
			URL url = new URL(Uri.encode(URL, "?=&:/+%"));
			Log.i("tiDownloadManager", "url :" + url.toString());
			URLConnection connection = url.openConnection();
			// Both timeouts are in milliseconds: 30 s to connect and 90 s between reads.
			connection.setConnectTimeout(30*1000);
			connection.setReadTimeout(90*1000);
			
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					// Expects "Name: value". The value is what follows the first colon, without the
					// spaces around it. Entries without a colon are skipped.
					int index = headers[i].indexOf(":");
					if (index != -1) {						
						connection.addRequestProperty(headers[i].substring(0, index), headers[i].substring(index+1, headers[i].length()).trim());
					}					
				}
			}
			
			if (post) {
				// A POST needs an HTTP connection; any other scheme fails this cast, and the
				// generic catch then returns null.
				HttpURLConnection HTTPconnection = (HttpURLConnection)connection;
				// method overrides the verb, with POST as the default when it is null.
				HTTPconnection.setRequestMethod(method != null ? method : "POST");
				HTTPconnection.setAllowUserInteraction(false);
				// Set the DoOutput flag to true for POST methods
				HTTPconnection.setDoOutput(true);
				// The body is written only when bPost is non-null; with post true and no body, the
				// request goes out without one.
				HTTPconnection.connect();
				if (bPost != null)
				{
					OutputStream output = HTTPconnection.getOutputStream();
					output.write(bPost);
					output.flush();
					output.close();
				}					
			} else {
				// For other requests the method is applied only to HTTP connections; otherwise the
				// default verb is used.
				if (method != null && connection instanceof HttpURLConnection)
					((HttpURLConnection)connection).setRequestMethod(method);
				connection.connect();
			}

			byte data[] = new byte[BLOCK_SIZE];

			int count = 0;
			content = connection.getInputStream();
			// -1 means the length is unknown, so the default buffer grows as needed; a known
			// length presizes it.
			int fileLength = connection.getContentLength();
			if (fileLength != -1) {
				byteArrayOutputStream = null;
				byteArrayOutputStream = new ByteArrayOutputStream(fileLength);
			}

			Log.i(LOGTAG, "started download");

			while (count != -1)
			{
				// read may return fewer than BLOCK_SIZE bytes, so only count bytes are copied; -1
				// ends the loop.
				count = content.read(data, 0, BLOCK_SIZE);
				if (count != -1) {
					byteArrayOutputStream.write(data, 0, count);
				}
			}
		} catch (MalformedURLException e) {
			Log.e(LOGTAG, "Malformed url : " + e.getMessage());
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "IO Error :" + e.getMessage());
			success = false;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Error :" + e.getMessage());
			success = false;
		} finally {
			if (content != null)
				try { content.close(); } catch (IOException e) {}
		}

		// Any exception, even after part of the body was read, gives null rather than partial
		// data.
		return success ? byteArrayOutputStream.toByteArray() : null;

	}

	/**
	 * Only interrupts the tasks; their entries stay in the map.
	 */
	public void stopAllTasks() {
		for (Map.Entry<Integer, tiDownloadTask> task : _taskMap.entrySet()) {
			task.getValue().interrupt();
		}
	}

}
