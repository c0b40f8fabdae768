package ti.dfusionmobile.download;

import android.util.Log;

import java.util.Arrays;

import ti.dfusionmobile.tiInterface;

//-----------------------------------------------------------------------------
// Name/Type: tiDownloadTask.java
//-----------------------------------------------------------------------------
// Description: One download on its own thread, made by
//              tiDownloadManager.downloadSynchronously; the engine is told when it
//              starts, gets each block with its progress, and when it finishes,
//              fails or is cancelled (interrupt, see tiDownloadManager.stopAllTasks).
//-----------------------------------------------------------------------------
public class tiDownloadTask extends Thread {
	private final static String LOGTAG = tiDownloadTask.class.getName();

	// Error code given to the engine for a failed download
	private static final int ERROR_DOWNLOAD_FAILED = -1;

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
		// This blocks the thread until the whole body is in memory. null means the download
		// failed.
		byte[] data = tiDownloadManager.downloadSynchronously(_url, _post, _headers, _bPost, _method);
		if (data == null) {
			Log.e(LOGTAG, "task " + _id + " failed");
			sdk.SDK_instanceNotifyFailedDownload(_id, ERROR_DOWNLOAD_FAILED);
			return;
		}
		// "Started" is sent only after a successful download, carrying the full length, so a
		// failed task never sends it.
		sdk.SDK_instanceNotifyStartedDownload(_id, data.length);
		// The interrupt is checked before each block. For example, 10 bytes in blocks of 4 are
		// sent as 4, 4 and 2. Empty data sends no block and finishes with 0.
		for (int at = 0; at < data.length && !isInterrupted(); at += tiDownloadManager.BLOCK_SIZE) {
			int count = Math.min(tiDownloadManager.BLOCK_SIZE, data.length - at);
			sdk.SDK_instanceSendDataToDownloadManager(_id, Arrays.copyOfRange(data, at, at + count), count);
			sdk.SDK_instanceNotifyProgressDownload(_id, count);
		}
		// An interrupt that lands after the last block still reports "cancelled" rather than
		// "finished".
		if (isInterrupted()) {
			Log.i(LOGTAG, "task " + _id + " canceled");
			sdk.SDK_instanceNotifyCanceledDownload(_id, 0);
		} else {
			Log.i(LOGTAG, "task " + _id + " finished: " + data.length + " bytes");
			sdk.SDK_instanceNotifyFinishedDownload(_id, data.length);
		}
	}
}
