/*
 * Tracks whether a connected Wi-Fi or mobile network is present and tells listeners each time a
 * connectivity broadcast finds one. onActivityStart and onActivityStop count started activities.
 * The broadcast receiver is registered with the first started activity and unregistered from that
 * same activity when the count returns to zero. ConnectivityActionReceiver passes each broadcast
 * to updateConnectivityStatus, which updates m_isConnected and calls every NetworkListener.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NetworkMonitor extends Worker
	{
	private static final String TAG = "NetworkMonitor";

	private static NetworkMonitor m_singleton;
	private final List<NetworkListener> m_listeners = new ArrayList<>();
	private JSONObject m_jsonObject;
	private Activity m_activity;
	/**
	 * Number of started activities not yet stopped; onActivityStop never takes it below zero.
	 */
	private int m_nNumActivities;
	private boolean m_isConnected;
	private ConnectivityActionReceiver m_receiver;

	public static NetworkMonitor getInstance()
		{
		if (m_singleton == null)
			{
			m_singleton = new NetworkMonitor();
			}

		return m_singleton;
		}

	private NetworkMonitor()
		{
		}

	public interface NetworkListener
		{
		void onNetworkConnected();
		}

	///////////////////////////////////////////////////////////////////////////////
	// public methods

	public void addListener(final NetworkListener listener)
		{
		m_listeners.add(listener);
		}

	public boolean isNetworkConnected()
		{
		return m_isConnected;
		}

	///////////////////////////////////////////////////////////////////////////////
	// Worker methods

	@Override
	public void onActivityStart(final Activity activity)
		{
		// Registration happens only when the count is zero. Example: start A, start B, stop A
		// leaves the count at 1, and the receiver stays registered with A.
		if ((m_nNumActivities == 0) && (m_receiver == null))
			{
			m_activity = activity;
			m_receiver = new ConnectivityActionReceiver();

			// listen for connectivity broadcasts
			try
				{
				m_activity.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			catch (Throwable th)
				{
				Log.e(TAG, "error registering receiver: "+ th.toString(), th);
				}
			}

		m_nNumActivities++;
		}

	@Override
	public void onActivityStop(final Activity activity)
		{
		if (m_nNumActivities > 0)
			{
			m_nNumActivities--;

			if (m_nNumActivities <= 0)
				{
				if ((m_receiver != null) && (m_activity != null))
					{
					// stop listening for connectivity broadcasts
					try
						{
						// Uses the stored activity because a receiver has to be unregistered
						// through the same context it was registered with.
						m_activity.unregisterReceiver(m_receiver);
						}
					catch (Throwable th)
						{
						Log.e(TAG, "error unregistering receiver: "+ th.toString(), th);
						}

					m_receiver = null;
					// Clearing both fields lets the next first start register a fresh receiver
					// with that activity.
					m_activity = null;
					}
				}
			}
		}

	///////////////////////////////////////////////////////////////////////////////
	// internal methods

	private void updateConnectivityStatus(final Context context)
		{
		boolean isConnected = false;

		try
			{
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			// Only Wi-Fi and mobile networks count. A connected network of any other type, or an
			// exception during the lookup, leaves isConnected false.
			if ((networkInfo != null) && (networkInfo.isConnected()) && ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)))
				{
				isConnected = true;
				}
			}
		catch(Throwable th)
			{
			Log.e(TAG, "error in updateConnectivityStatus: "+ th.toString(), th);
			}

		if (isConnected)
			{
			if (!m_isConnected)
				{
				m_isConnected = true;
				Log.d(TAG, "network is now connected");
				}

			// Listeners are called on every broadcast that finds a connection, not only when the
			// state changes, so they must handle repeated calls. If one throws, the rest are
			// skipped.
			try
				{
				for(NetworkListener listener : m_listeners)
					{
					listener.onNetworkConnected();
					}
				}
			catch(Throwable th)
				{
				Log.e(TAG, "error in updateConnectivityStatus: "+ th.toString(), th);
				}
			}
		else if (m_isConnected)
			{
			// A disconnect only updates the flag; NetworkListener has no disconnect callback.
			m_isConnected = false;
			Log.d(TAG, "network is now disconnected");
			}
		}

	///////////////////////////////////////////////////////////////////////////////
	// ConnectivityActionReceiver

	class ConnectivityActionReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			updateConnectivityStatus(context);
			}
		}
	}
