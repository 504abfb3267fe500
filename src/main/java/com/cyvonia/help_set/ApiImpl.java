package com.cyvonia.help_set;

import android.content.Context;

import com.cyvonia.dongman7.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Asks the update server at the check_url string resource about this app's version. */
public class ApiImpl {

	private Context context;

	public ApiImpl(Context context) {
		this.context = context;
	}

	/**
	 * GETs check_url with the app's package name and versionCode. Returns the parsed answer, or
	 * null when there is no answer, the status is not 200 or the body is not JSON.
	 */
	public JSONObject Check_tonew() {
		try {
			String pkg = context.getPackageName();
			int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
			URL url = new URL(context.getString(R.string.check_url) + "?package="
					+ URLEncoder.encode(pkg, "UTF-8") + "&version=" + version);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
