/*
 * Shows one cover-flow item per image URL, with the name at the same index drawn under it, and
 * downloads each image in the background the first time its position is shown. getCoverFlowItem
 * starts a DownloadImageTask for a new position and records it in mDownloadTasks. The task shows a
 * spinner, fetches the image and caches the bitmap in mThumbnailList by URL, then calls
 * notifyDataSetChanged on success so the cover flow asks for its items again. On later calls the
 * cached bitmap is drawn as a centre-cropped image with a bold caption at the bottom. mUrlList and
 * mNameList must be index-aligned.
 */
package com.velroria.optimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.velroria.widget.ScreenPercentImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlassesPagerAdapter extends FancyCoverFlowAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> mUrlList;
	private List<String> mNameList;
	private Map<String, Bitmap> mThumbnailList;
	private int mParentWidth, mParentHeight;

	/**
	 * Holds one slot per position, with the same indices as mUrlList; a non-null slot means that
	 * position's download has already been started, so each position launches at most one task.
	 */
	private AsyncTask<?, ?, ?>[] mDownloadTasks;

	public GlassesPagerAdapter() {

	}

	public GlassesPagerAdapter(Context context, List<String> urlList, List<String> nameList) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mUrlList = urlList;
		this.mNameList = nameList;
		int size = mUrlList.size();
		// Downloaded bitmaps are keyed by URL, and failed downloads are stored as null.
		// Downloads write it from background threads while views read it on the UI thread.
		this.mThumbnailList = Collections.synchronizedMap(new HashMap<String, Bitmap>(size));

		this.mDownloadTasks = new AsyncTask<?, ?, ?>[size];

		this.mParentWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		this.mParentHeight = mContext.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public int getCount() {
		return this.mUrlList.size();
	}

	@Override
	public String getItem(int i) {
		return this.mUrlList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getCoverFlowItem(final int position, View reuseableView, ViewGroup viewGroup) {
		FrameLayout frame = null;

		if (reuseableView != null) {
			frame = (FrameLayout) reuseableView;
			frame.removeAllViews(); // it still shows the position it was made for
		} else {
			frame = new FrameLayout(mContext);
			// Frames are square at 20% of the screen width, e.g. 1080 px gives 1080 * 20 / 100 =
			// 216 px; multiplying before dividing keeps integer precision.
			frame.setLayoutParams(new FancyCoverFlow.LayoutParams(mParentWidth * 20 / 100, mParentWidth * 20 / 100));
		}

		// New and reused frames alike are filled for this position.
		if (this.mDownloadTasks[position] == null) { // never seen before, immediately launch the download
			this.mDownloadTasks[position] = new DownloadImageTask(frame).execute(this.mUrlList.get(position));
		} else {
			// Also reached while a task is still running; the map then has no entry yet, so the
			// frame stays empty until a later notifyDataSetChanged brings another pass.
			Bitmap bitmap = mThumbnailList.get(getItem(position));
			if (bitmap != null) {
				frame.removeAllViews(); // removing ProgressBar

				ScreenPercentImageView image = new ScreenPercentImageView(mContext);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Matches the 20% frame width set for new frames.
				image.setWidthPercent(20f);
				image.setImageBitmap(bitmap);

				TextView text = new TextView(mContext);
				text.setText(this.mNameList.get(position));
				text.setTextColor(Color.BLACK);
				text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				text.setPadding(0, 0, 0, 20);
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				text.setTextSize(10);

				frame.addView(image);
				frame.addView(text);
			}
		}
		return frame;
	}

	private final class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		FrameLayout frame;

		public DownloadImageTask(FrameLayout frame) {
			super();

			this.frame = frame;
			// The spinner is added in the constructor, which runs on the UI thread, and stays
			// until the frame is refilled with the bitmap.
			frame.addView(new ProgressBar(GlassesPagerAdapter.this.mContext));
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			String urldisplay = urls[0];
			if (urldisplay != null) {
				// A URL already in the map, even with a null value from a failed fetch, is not
				// fetched again; positions sharing a URL reuse an earlier finished download.
				if (mThumbnailList.containsKey(urldisplay)) {
					bitmap = mThumbnailList.get(urldisplay);
				} else {
					try (InputStream in = new URL(urldisplay).openStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					} catch (Exception e) {

					}
					// Stored even when null, so a failed or undecodable URL is recorded as known
					// and later lookups return null without a new request.
					mThumbnailList.put(urldisplay, bitmap);
				}
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// Only a decoded bitmap triggers a refresh; after a failure the frame keeps its
				// spinner until the list is redrawn for another reason.
				notifyDataSetChanged();
			}
		}
	}
}
