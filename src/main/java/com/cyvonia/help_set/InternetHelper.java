package com.cyvonia.help_set;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

	private Context context;

	public InternetHelper(Context context) {
		this.context = context;
	}

	/** Whether the active network is connected. */
	public boolean getNetworkIsAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
