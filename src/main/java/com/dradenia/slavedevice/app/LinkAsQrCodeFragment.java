package com.dradenia.slavedevice.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradenia.slavedevice.R;
import com.dradenia.slavedevice.service.WebServerListener;
import com.dradenia.slavedevice.service.WebServerListeners;
import com.dradenia.slavedevice.service.WebServerState;
import com.google.zxing.BarcodeFormat;

/**
 * Page in pager showing the link to the server, as text and as a QR code.
 */
public class LinkAsQrCodeFragment extends Fragment implements WebServerListener {

	/**
	 * Builds the link to the server as it stands now; the activity implements it.
	 */
	public interface UrlBuilder {
		String buildUrl();
	}

	private WebServerListeners mWebServerListeners = WebServerListeners.getInstance();

	private ImageView mQrCode;
	private TextView mUrl;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);
		mQrCode = (ImageView) rootView.findViewById(R.id.qrcode);
		mUrl = (TextView) rootView.findViewById(R.id.url);
		// The link given at creation holds no address until the server has started once.
		if (SlaveDeviceSingleton.getInstance(getActivity().getApplication()).isAddressAvailable()) {
			showUrl(getArguments().getString("stringToEncode"));
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebServerListeners.registerListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebServerListeners.unregisterListener(this);
	}

	@Override
	public void onWebServerStateChange(WebServerState state) {
		if (state == WebServerState.STARTED) {
			showUrl(((UrlBuilder) getActivity()).buildUrl());
		}
	}

	private void showUrl(String url) {
		mUrl.setText(url);
		mQrCode.setImageBitmap(BarcodeExampleActivity.encodeAsBitmap(url, BarcodeFormat.QR_CODE, 400, 400));
	}
}
