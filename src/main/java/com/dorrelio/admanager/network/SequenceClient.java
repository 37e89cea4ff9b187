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

public class SequenceClient extends Worker
	{
	private static final String TAG = "SequenceClient";

	private static SequenceClient m_singleton;
	private final List<SequenceListener> m_listeners = new ArrayList<>();
	/**
	 * Held sequence; null until parseSequence adopts one, and again right after reload. While it
	 * is non-null, download returns at once.
	 */
	private JSONObject m_jsonObject;
	/**
	 * Set when a download starts; parseSequence reaches SharedPreferences through it.
	 */
	private Activity m_activity;
	/**
	 * True from the start of download until parseSequence finishes, so connectivity callbacks do
	 * not start overlapping fetches.
	 */
	private boolean m_isDownloadingSequence;
	private String m_storageBucket;

	public static SequenceClient getInstance()
		{
		if (m_singleton == null)
			{
			m_singleton = new SequenceClient();
			}

		return m_singleton;
		}

	private SequenceClient()
		{
		}

	public interface SequenceListener
		{
		void onSequenceDownloaded(JSONObject jsonObject);

		void onSequenceServerSuccess();

		void onSequenceServerError(String errorMsg);
		}

	///////////////////////////////////////////////////////////////////////////////
	// public methods

	public void setStorageBucket(final String storageBucket)
		{
		m_storageBucket = storageBucket;
		}

	public void addListener(final SequenceListener listener)
		{
		m_listeners.add(listener);
		}

	///////////////////////////////////////////////////////////////////////////////
	// Worker methods

	@Override
	public void onActivityCreate(final Activity activity)
		{
		// Each call adds one more network listener. Every broadcast that reports a connection
		// calls download, which skips the fetch while a sequence is held or being fetched.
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
		// Clears and restarts under one lock. If a fetch is running, download returns at once, and
		// that fetch's result is adopted because m_jsonObject is now null.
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
			if ((m_jsonObject != null) || (m_isDownloadingSequence))
				{
				return;
				}

			m_activity = activity;
			m_isDownloadingSequence = true;

			String packageName = activity.getPackageName();
			packageName = packageName.replace('.', '-');

			try
				{
				final FirebaseStorage storage = FirebaseStorage.getInstance();
				// If the bucket is null, String.replace throws, and the catch below reports
				// "firebaseException".
				final String storagePath = "gs://%bucket%/mediation/android/%package%.json".replace("%bucket%", m_storageBucket).replace("%package%", packageName);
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
							// A null URI is handled like a Firebase failure, so the in-flight flag
							// is cleared and the fallbacks are tried.
							parseSequence(null, "firebaseFailure");
							}
						}
					}).addOnFailureListener(new OnFailureListener()
						{
						@Override
						public void onFailure(Exception e)
							{
							android.util.Log.d(TAG, "error getting Firebase storage url for: "+ storagePath+": "+ e.toString());
							parseSequence(null, "firebaseFailure");
							}
						});
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error getting Firebase storage url: "+ th.toString());
				// Passing through parseSequence clears m_isDownloadingSequence; without this call,
				// no later download could start.
				parseSequence(null, "firebaseException");
				}
			}
		}

	///////////////////////////////////////////////////////////////////////////////
	// DownloadTask

	private class DownloadTask extends AsyncTask<String, Void, String>
		{
		/**
		 * Runs on a background thread. It reads the whole response into memory with 15-second
		 * connect and read timeouts and decodes it as UTF-8; any exception returns null.
		 */
		@Override
		protected String doInBackground(String... params)
			{
			try
				{
				final String urlString = params[0];
				Log.d(TAG, "download sequence");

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
				Log.e(TAG, "error downloading sequence: "+ th.toString());
				return null;
				}
			}

		/**
		 * Runs on the main thread. "downloadRemoteJSON" stays the reported error only when the
		 * fetch returned null.
		 */
		@Override
		protected void onPostExecute(String result)
			{
			parseSequence(result, "downloadRemoteJSON");
			}
		}

	///////////////////////////////////////////////////////////////////////////////

	public JSONObject getJSONObject()
		{
		return m_jsonObject;
		}

	///////////////////////////////////////////////////////////////////////////////

	private void parseSequence(String result, String errorMsg)
		{
		// Depends on m_activity, which download sets; the cached copy is kept under the "sequence"
		// key of "admanager_prefs".
		final SharedPreferences sharedPrefs = m_activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
		JSONObject loadedJsonObject = null;
		boolean wasDownloaded = false;
		boolean isNewJsonObject = false;

		/////////////////////////////////////////////////////////////////////////
		// download success - parse the downloaded sequence

		if (result != null)
			{
			try
				{
				// The text is cached only after it parses, so this code never stores text that
				// failed to parse.
				loadedJsonObject = new JSONObject(result);

				// let's use this copy from now on, and store it with SharedPreferences for future use
				sharedPrefs.edit().putString("sequence", result).commit();

				Log.d(TAG, "sequence downloaded");
				wasDownloaded = true;
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error parsing sequence as json: "+ th.toString(), th);
				// Downloaded text that fails to parse is reported as "parseRemoteJSON". A bad
				// cached copy leaves the error unchanged.
				errorMsg = "parseRemoteJSON";
				loadedJsonObject = null;
				}
			}

		/////////////////////////////////////////////////////////////////////////
		// download fail - check and try to use a last-known-good copy, if there is one

		if ((loadedJsonObject == null) && (sharedPrefs.contains("sequence")))
			{
			// Reached when nothing was downloaded or the download did not parse. A valid cached
			// copy is used, but it still counts as an error for listeners.
			final String sequenceJSON = sharedPrefs.getString("sequence", null);

			try
				{
				loadedJsonObject = new JSONObject(sequenceJSON);
				Log.d(TAG, "loaded last known good sequence");
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error parsing sequence as json: "+ th.toString(), th);
				loadedJsonObject = null;
				}
			}

		/////////////////////////////////////////////////////////////////////////
		// fall back on a default sequence

		if (loadedJsonObject == null)
			{
			// Last resort when neither the download nor the cache gave JSON. It enables five
			// networks and lists them in the same order, each with 100, under "default" for both
			// interstitial and rewarded ads.
			final String sequenceJSON = "{ \"enabled\" : { \"admob\": true,\"facebook\": true,\"unity\": true,\"admob_backfill\": true,\"facebook_backfill\": true }, \"ads\" : { \"interstitial\" : { \"default\" : [{\"facebook\":100},{\"admob\":100},{\"unity\":100},{\"facebook_backfill\":100},{\"admob_backfill\":100}] }, \"rewarded\" : { \"default\" : [{\"facebook\":100},{\"admob\":100},{\"unity\":100},{\"facebook_backfill\":100},{\"admob_backfill\":100}] } } }";

			try
				{
				loadedJsonObject = new JSONObject(sequenceJSON);
				Log.d(TAG, "loaded fallback sequence");
				}
			catch (Throwable th)
				{
				Log.e(TAG, "error parsing sequence as json: " + th.toString(), th);
				loadedJsonObject = null;
				}
			}

		/////////////////////////////////////////////////////////////////////////

		synchronized(this)
			{
			// Cleared on every outcome, so a later connectivity callback or reload can fetch
			// again.
			m_isDownloadingSequence = false;

			// Example: getDownloadUrl fails and no cache exists. Listeners get
			// onSequenceServerError("firebaseFailure"), then onSequenceDownloaded with the
			// built-in default.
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
				// If one listener throws, the loop ends, and later listeners miss this callback.
				for(SequenceListener listener : m_listeners)
					{
					listener.onSequenceServerSuccess();
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseSequence: "+ th.toString(), th);
				}
			}
		else
			{
			/////////////////////////////////////////////////////////////////
			// notify error

			try
				{
				for(SequenceListener listener : m_listeners)
					{
					listener.onSequenceServerError(errorMsg);
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseSequence: "+ th.toString(), th);
				}
			}

		/////////////////////////////////////////////////////////////////////
		// notify sequence ready

		if (isNewJsonObject)
			{
			try
				{
				// Sent after the success or error callback, and only when this attempt adopted a
				// new sequence.
				for(SequenceListener listener : m_listeners)
					{
					listener.onSequenceDownloaded(m_jsonObject);
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in parseSequence: "+ th.toString(), th);
				}
			}
		}
	}
