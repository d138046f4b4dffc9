/*
 * Shadow of WebView that records each URL passed to loadUrl before the usual shadow handling.
 */
package cn.quavora.android.host;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for web views: Robolectric runs no JavaScript, so this keeps every URL a page
 * was asked to load (the javascript: calls among them), for a test to read as the page would.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	/**
	 * Public and kept in call order, javascript: URLs included. It only grows.
	 */
	public final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loaded.add(url);
		super.loadUrl(url);
	}
}
