/*
 * Displays the tail of the shared file log in a scrollable text box and follows it live. The box
 * is filled with the last 100 lines when the view is created and again on each resume. The
 * fragment is registered as a log listener only while resumed. Added lines and log deletion are
 * posted to a Handler, so view changes run on that handler's thread.
 */
package com.dradenia.slavedevice.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dradenia.slavedevice.R;
import com.dradenia.utils.FileLogger;
import com.dradenia.utils.ILogEventListener;

import org.apache.commons.lang.StringUtils;

/**
 * Page in pager showing logs.
 */
public class SlaveDeviceLogsFragment extends Fragment
										implements ILogEventListener {

	private static final FileLogger LOG = FileLogger.getInstance();
	
	private EditText mEditTxtInformations;
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_logs, container, false);
		mEditTxtInformations = (EditText) rootView.findViewById(R.id.informations);
		mEditTxtInformations.setMovementMethod(new ScrollingMovementMethod());
		mEditTxtInformations.setHorizontallyScrolling(true);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEditTxtInformations.setText(LOG.getLastLines(100));
			}
		});

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		LOG.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading before registering picks up lines logged while paused, since no callbacks
		// arrive then.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEditTxtInformations.setText(LOG.getLastLines(100));
			}
		});
		LOG.registerListener(this);
	}

	@Override
	public void lineAdded(final String line) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEditTxtInformations.append(line);
				mEditTxtInformations.append("\n");

				// The layout is null until the view has been laid out, so scrolling is skipped
				// then.
				Layout layout = mEditTxtInformations.getLayout();
				if (layout != null) {
					// Bottom of the last line minus the visible height: for 1200 px of text in an
					// 800 px box it scrolls to 400, keeping the newest line at the bottom. Shorter
					// text resets to the top.
					int scrollAmount = layout
							.getLineTop(mEditTxtInformations.getLineCount())
							- mEditTxtInformations.getHeight();
					if (scrollAmount > 0)
						mEditTxtInformations.scrollTo(0, scrollAmount);
					else
						mEditTxtInformations.scrollTo(0, 0);
				}
			}
		});
	}

	@Override
	public void logFileDeleted() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEditTxtInformations.setText(StringUtils.EMPTY);
			}
		});
	}
	
	protected SlaveDeviceSingleton getApp() {
		return SlaveDeviceSingleton.getInstance(getActivity().getApplication());
	}
}
