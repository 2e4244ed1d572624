/*
 * Inflates the html_viewer layout and points its WebView at a file in the app's assets, which
 * getArguments() must name under "htmlFile".
 */
package com.dradenia.slavedevice.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dradenia.slavedevice.R;

/**
 * Page in pager showing the asset that the "htmlFile" argument names.
 */
public class HtmlContentFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.html_viewer, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/" + getArguments().getString("htmlFile"));
		return rootView;
	}
}
