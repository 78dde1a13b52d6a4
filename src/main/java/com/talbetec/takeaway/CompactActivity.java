/*
 * Shows an HTML page bundled in the app's assets in a WebView, with a title-bar back button that
 * closes the screen.
 */
package com.talbetec.takeaway;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class CompactActivity extends BaseActivity {
	private WebView wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compact);
		initTitleButton();
		showBackButton();
		setBackButtonText(R.string.back);
		setPageName(R.string.compact);
		
		wv = (WebView) findViewById(R.id.wv_compact);
		wv.loadUrl("file:///android_asset/service_compact.htm");
		
		getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
