/*
 * Shows the HTML string from the "html" intent extra, rendered with Html.fromHtml, in the telling
 * TextView of the wrong layout.
 */
package com.cyvonia.dongman7;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class Daoban extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wrong);
		
		String html = getIntent().getStringExtra("html");  
		TextView DBtext = findViewById(R.id.telling);
		DBtext.setText(Html.fromHtml(html));

	}

}
