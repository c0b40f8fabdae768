/*
 * Queues statistic ids and sends them one at a time through a shared StatisticQuery on a
 * background thread, and keeps ids that were not sent in the activity's preferences between
 * instances. The constructor resumes any buffer that close saved, and pushQuery adds an id and
 * starts a worker when none is running. After each run the delegate is told if the session token
 * changed.
 */
package com.veltevio.trylive.saas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.veltevio.trylive.TryLiveContext;
import com.veltevio.trylive.data.TryLiveDataManagerException;
import com.veltevio.trylive.utils.Logger;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class StatisticsManager
{
	/**
	 * Preferences key for the unsent ids joined with ":", for example "a:b" for the list
	 * ["a","b"], which split(":") turns back into the same list.
	 */
	private static final String STATS_BUFFER = "ti.stats";

	private StatisticsManagerDelegate delegate;
	private Activity activity;
	private StatisticQuery currentQuery;

	private CopyOnWriteArrayList<String> saasIdlist;
	private AtomicBoolean inProgress;
	private Thread process = null;

	/**
	 * Constructor
	 *
	 * @param activity The Activity where we call the query.
	 */
	public StatisticsManager(Activity activity, TryLiveContext tryliveContext, StatisticsManagerDelegate delegate)
	{
		this.activity = activity;
		this.delegate = delegate;

		currentQuery = new StatisticQuery();
		currentQuery.setConnectionInformations(activity);
		currentQuery.setHost(tryliveContext.getSaasUrl());
		currentQuery.setAppToken(activity.getPackageName());
		inProgress = new AtomicBoolean(false);

		saasIdlist = new CopyOnWriteArrayList<String>();
		SharedPreferences ps = activity.getPreferences(Activity.MODE_PRIVATE);
		String ids = ps.getString(STATS_BUFFER, null);

		if (ids != null)
		{
			// The buffer is removed before sending so the same ids are not restored twice; close
			// writes back whatever is still unsent.
			ps.edit().remove(STATS_BUFFER).commit();
			String[] stats = ids.split(":");
			for(String saasId : stats)
			{
				saasIdlist.add(saasId);
			}

			execute();
		}
	}

	public void close()
	{
		if (process != null)
		{
			try {
				// Waits for the last started worker so that the list saved below reflects the
				// outcome of its run.
				process.join();
			} catch (InterruptedException e) {
				// Ignore
			}
			process = null;
		}

		if (!saasIdlist.isEmpty())
		{
			SharedPreferences ps = activity.getPreferences(Activity.MODE_PRIVATE);
			String ids = TextUtils.join(":", saasIdlist);
			ps.edit().putString(STATS_BUFFER, ids).commit();
		}
	}

	public void setSaasConnection(SaasConnection conn)
	{
		currentQuery.setSaasConnection(conn);
	}

	public void pushQuery(String saasId)
	{
		saasIdlist.add(saasId);
		execute();
	}

	private void execute()
	{
		// Only one worker runs at a time, because the flag is cleared only at the end of the run.
		// An id pushed while a run is going is still sent, since the loop re-checks the list on
		// each pass.
		if (inProgress.compareAndSet(false, true))
		{
			process = new Thread(new Runnable() {
				public void run()
				{
				    SharedPreferences ps = activity.getPreferences(Activity.MODE_PRIVATE);
				    String oldSessionToken = ps.getString(StatisticQuery.KEY_SESSION_TOKEN, "");

					while (!saasIdlist.isEmpty())
					{
						try {
							String id = saasIdlist.get(0);
							currentQuery.query(id);
		    				// The id is removed only after its query succeeds, so after a failure
		    				// it stays at the head for the next run or for close to save.
		    				saasIdlist.remove(0);
						} catch (IOException e) {
							Logger.LogError("Unable to access at Saas statistics page: " + e.getMessage());
							break;
						} catch (TryLiveDataManagerException e) {
							Logger.LogError("Unable to get data informations: " + e.getMessage());
							break;
						}
					}
					// Both reads default to "", so a token that is missing before and after counts
					// as unchanged; the delegate is called only when the stored value changed
					// during this run.
					String newSessionToken = ps.getString(StatisticQuery.KEY_SESSION_TOKEN, "");
					if (!newSessionToken.equals(oldSessionToken))
					    delegate.sessionTokenUpdated(newSessionToken);
					inProgress.set(false);
				}
			});
			process.start();
		}
	}


}
