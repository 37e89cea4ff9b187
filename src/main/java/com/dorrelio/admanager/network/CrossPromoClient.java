package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrossPromoClient extends Worker
	{
	private static final String TAG = "CrossPromoClient";

	/**
	 * Created lazily by getInstance; the constructor is private, so callers share this one
	 * instance.
	 */
	private static CrossPromoClient m_singleton;
	private final List<CrossPromoListener> m_listeners = new ArrayList<>();
	/**
	 * Feed currently held. It is null until a download or a cached copy succeeds, and reload sets
	 * it back to null; while it is non-null, download does nothing.
	 */
	private JSONObject m_jsonObject;
	/**
	 * Set when a download starts; parseCrossPromoFeed reaches SharedPreferences through it, so a
	 * download must have begun before any parse.
	 */
	private Activity m_activity;
	/**
	 * True from the start of download until parseCrossPromoFeed finishes, so repeated connectivity
	 * callbacks do not start overlapping fetches.
	 */
	private boolean m_isDownloadingFeed;
	private String m_storageBucket;

	public static CrossPromoClient getInstance()
		{
		if (m_singleton == null)
			{
			m_singleton = new CrossPromoClient();
			}

		return m_singleton;
		}

	private CrossPromoClient()
		{
		}

	/**
	 * Callbacks from parseCrossPromoFeed, once per finished attempt: either server-success or
	 * server-error, then feed-downloaded only when a feed was newly adopted.
	 */
	public interface CrossPromoListener
		{
		void onCrossPromoFeedDownloaded(JSONObject jsonObject);

		void onCrossPromoServerSuccess();

		void onCrossPromoServerError(String errorMsg);
		}

	///////////////////////////////////////////////////////////////////////////////
	// public methods

	public void setStorageBucket(final String storageBucket)
		{
		m_storageBucket = storageBucket;
		}

	public void addListener(final CrossPromoListener listener)
		{
		m_listeners.add(listener);
		}

	///////////////////////////////////////////////////////////////////////////////
	// Worker methods

	@Override
	public void onActivityCreate(final Activity activity)
		{
		// Each call adds one more network listener, and every broadcast that reports a connection
		// calls download. download skips the fetch when a feed is held or a fetch is already
		// running.
		NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener(){
			@Override
			public void onNetworkConnected()
				{
				download(activity);
				}
			});
		}

	///////////////////////////////////////////////////////////////////////////////

	public void reload(Activity activity)
		{
		// Clearing the feed and starting the fetch under one lock stops another thread from seeing
		// the cleared state in between. If a fetch is already running, download returns without
		// acting, and that running fetch's result is adopted because m_jsonObject is now null.
		synchronized(this)
			{
			m_jsonObject = null;
			download(activity);
			}
		}

	///////////////////////////////////////////////////////////////////////////////

	private void download(final Activity activity)
		{
		synchronized(this)
			{
			if ((m_jsonObject == null) && (!m_isDownloadingFeed))
				{
				// Stored before any path that can reach parseCrossPromoFeed, which needs it for
				// SharedPreferences.
				m_activity = activity;
				m_isDownloadingFeed = true;

				try
					{
					final FirebaseStorage storage = FirebaseStorage.getInstance();
					final String storagePath = "gs://%bucket%/crosspromo/android/crosspromo.json".replace("%bucket%", m_storageBucket);
					storage.getReferenceFromUrl(storagePath).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
						{
						@Override
						public void onSuccess(Uri uri)
							{
							if (uri != null)
								{
								// download and parse the JSON feed
								new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.toString());
								}
							else
								{
								android.util.Log.d(TAG, "error, got null Firebase storage uri for: "+ storagePath);
								// A null URI is handled like a Firebase failure, so the in-flight
								// flag is still cleared and the cached copy is still tried.
								parseCrossPromoFeed(null, "firebaseFailure");
								}
							}
						}).addOnFailureListener(new OnFailureListener()
							{
							@Override
							public void onFailure(Exception e)
								{
								android.util.Log.d(TAG, "error getting Firebase storage url for: "+ storagePath+ ": "+ e.toString());
								parseCrossPromoFeed(null, "firebaseFailure");
								}
							});
					}
				catch(Throwable th)
					{
					Log.e(TAG, "error getting Firebase storage url: "+ th.toString());
					// Passing through parseCrossPromoFeed clears m_isDownloadingFeed; without this
					// call, no later download could start.
					parseCrossPromoFeed(null, "firebaseException");
					}
				}
			}
		}

	///////////////////////////////////////////////////////////////////////////////
	// DownloadTask

	private class DownloadTask extends AsyncTask<String, Void, String>
		{
		/**
		 * Runs on a background thread. It reads the whole response into memory with 15-second
		 * connect and read timeouts and decodes it as UTF-8; any exception returns null, which
		 * parseCrossPromoFeed treats as a failed download.
		 */
		@Override
		protected String doInBackground(String... params)
			{
			try
				{
				final String urlString = params[0];
				Log.d(TAG, "download cross-promo feed");

				final URL url = new URL(urlString);
				final URLConnection urlConnection = url.openConnection();
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				urlConnection.connect();

				final InputStream inputStream = urlConnection.getInputStream();
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				final byte[] buffer = new byte[4096];
				int n = 0;

				while((n = inputStream.read(buffer)) > 0)
					{
					byteArrayOutputStream.write(buffer, 0, n);
					}

				inputStream.close();
				return byteArrayOutputStream.toString("UTF-8");
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error downloading cross-promo feed: "+ th.toString());
				return null;
				}
			}

		/**
		 * Runs on the main thread. "downloadRemoteJSON" is the error reported when the result is
		 * null or does not parse.
		 */
		@Override
		protected void onPostExecute(String result)
			{
			parseCrossPromoFeed(result, "downloadRemoteJSON");
			}
		}


	///////////////////////////////////////////////////////////////////////////////

	public JSONObject getJSONObject()
		{
		return m_jsonObject;
		}

	///////////////////////////////////////////////////////////////////////////////

	private void parseCrossPromoFeed(String result, String errorMsg)
		{
		// Depends on m_activity, which download sets; every attempt uses the "crosspromo" key in
		// "admanager_prefs".
		final SharedPreferences sharedPrefs = m_activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
		JSONObject loadedJsonObject = null;
		boolean wasDownloaded = false;
		boolean isNewJsonObject = false;

		/////////////////////////////////////////////////////////////////////////
		// download success - parse the downloaded feed

		if (result != null)
			{
			try
				{
				// The text is written to the cache only after it parses, so this code never stores
				// text that failed to parse.
				loadedJsonObject = new JSONObject(result);

				// let's use this copy from now on, and store it with SharedPreferences for future use
				sharedPrefs.edit().putString("crosspromo", result).commit();

				Log.d(TAG, "cross-promo feed downloaded");
				wasDownloaded = true;
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error parsing cross-promo feed as json: "+ th.toString(), th);
				loadedJsonObject = null;
				}
			}

		/////////////////////////////////////////////////////////////////////////
		// download fail - check and try to use a last-known-good copy, if there is one

		if ((loadedJsonObject == null) && (sharedPrefs.contains("crosspromo")))
			{
			// Reached when the download failed or its text did not parse. A valid cached copy
			// still becomes the feed, but wasDownloaded stays false, so listeners hear an error
			// first.
			final String crossPromoJSON = sharedPrefs.getString("crosspromo", null);

			try
				{
				loadedJsonObject = new JSONObject(crossPromoJSON);
				Log.d(TAG, "loaded last known good cross-promo feed");
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error parsing cross-promo feed as json: "+ th.toString(), th);
				// Only a bad cached copy changes the reported error. Downloaded text that fails to
				// parse keeps the caller's "downloadRemoteJSON".
				errorMsg = "parseRemoteJSON";
				loadedJsonObject = null;
				}
			}

		/////////////////////////////////////////////////////////////////////////

		synchronized(this)
			{
			// Cleared on every outcome, so the next connectivity callback or reload can start a
			// new fetch.
			m_isDownloadingFeed = false;

			// Example: the download fails and the cache holds a valid feed. Listeners get
			// onCrossPromoServerError("downloadRemoteJSON"), then onCrossPromoFeedDownloaded with
			// the cached feed.
			if ((loadedJsonObject != null) && (m_jsonObject == null))
				{
				m_jsonObject = loadedJsonObject;
				isNewJsonObject = true;
				}
			}

		/////////////////////////////////////////////////////////////////////
		// notify success

		if (wasDownloaded)
			{
			try
				{
				// If one listener throws, the loop ends, so listeners later in the list miss this
				// callback.
				for(CrossPromoListener listener : m_listeners)
					{
					listener.onCrossPromoServerSuccess();
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseCrossPromoFeed: "+ th.toString(), th);
				}
			}
		else
			{
			/////////////////////////////////////////////////////////////////
			// notify error

			try
				{
				for(CrossPromoListener listener : m_listeners)
					{
					listener.onCrossPromoServerError(errorMsg);
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseCrossPromoFeed: "+ th.toString(), th);
				}
			}

		/////////////////////////////////////////////////////////////////////
		// notify feed ready

		if (isNewJsonObject)
			{
			try
				{
				for(CrossPromoListener listener : m_listeners)
					{
					listener.onCrossPromoFeedDownloaded(m_jsonObject);
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseCrossPromoFeed: "+ th.toString(), th);
				}
			}
		}
	}
