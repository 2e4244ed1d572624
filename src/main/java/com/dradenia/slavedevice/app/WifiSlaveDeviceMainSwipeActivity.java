/*
 * Hosts the main screen: a three-page swipe view (logs, QR code of the server link, about page)
 * kept in step with action-bar tabs, plus buttons that start or stop the web server service and
 * copy or share its link. Server state comes from the shared WebServerListeners object. The
 * activity registers itself as a listener while resumed, and each state change repaints the
 * traffic light, start/stop icon and share bar through refreshServerState. It then swipes to the
 * QR page on start or to the logs page on stop. Links come from buildUrl, which the copy, share,
 * barcode and QR-page paths all use.
 */
package com.dradenia.slavedevice.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dradenia.http.session.Session;
import com.dradenia.http.session.SessionsManager;
import com.dradenia.slavedevice.R;
import com.dradenia.slavedevice.service.WebServerBoundedService;
import com.dradenia.slavedevice.service.WebServerListener;
import com.dradenia.slavedevice.service.WebServerListeners;
import com.dradenia.slavedevice.service.WebServerState;
import com.dradenia.utils.FileLogger;
import com.google.zxing.BarcodeFormat;

public class WifiSlaveDeviceMainSwipeActivity extends FragmentActivity implements LinkAsQrCodeFragment.UrlBuilder, WebServerListener {
    private static final FileLogger LOG = FileLogger.getInstance();

    private SlaveDeviceSingleton app;

    /**
     * Created with the activity, so it posts to the thread that constructs it; it defers log
     * deletion and the page swipes that follow state changes.
     */
    private Handler mHandler = new Handler();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private ImageButton mButtonCopy;
    private ImageButton mButtonShare;
    private ImageButton mButtonStartStop;
    private ImageView mButtonTraficLights;
    private View mIpAddressShare;

    /**
     * Shared holder of the current server state and its listeners; refreshServerState reads the
     * state from here, not from the app singleton.
     */
    private WebServerListeners mWebServerListeners = WebServerListeners.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_layout);
        // Needed before any click handler runs, since startStop, buildUrl and showBarcode read the
        // server status and URL settings from it.
        app = SlaveDeviceSingleton.getInstance(getApplication());
        setTitle(app.getFullTitle());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Order matters: each tab's position must match the page that SectionsPagerAdapter.getItem
        // builds for the same index (0 logs, 1 QR code, 2 about).
        String[] tabs = { "Logs", "QR Code", "About" };
        for (String tab_name : tabs) {
            actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Tab to page: selecting a tab scrolls the pager to the page with the same
                    // index.
                    mViewPager.setCurrentItem(tab.getPosition(), true);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            }));
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page to tab: a swipe selects the matching tab, whose listener then targets the
                // page already shown; reselecting the current tab goes to onTabReselected, which
                // does nothing, so the two listeners do not bounce.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mButtonCopy = (ImageButton) findViewById(R.id.btnCopy);
        mButtonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIpAddressCopy(v);
            }
        });
        mButtonShare = (ImageButton) findViewById(R.id.btnShare);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIpAddress(v);
            }
        });
        mButtonStartStop = (ImageButton) findViewById(R.id.btnStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStop(v);
            }
        });
        mButtonTraficLights = (ImageView) findViewById(R.id.trafic_light);
        mButtonTraficLights.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The delete is posted rather than run inside the callback; returning true
                // consumes the long click so no plain click follows.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.delete();
                    }
                });
                return true;
            }
        });
        mIpAddressShare = findViewById(R.id.ipAddressShare);

        // Paints the controls for the current state at once; onResume repeats this because changes
        // that happen while paused are not delivered.
        refreshServerState();
    }

    /**
     * Toggles on the singleton's running flag; the buttons change only later, when the resulting
     * state change reaches onWebServerStateChange.
     */
    public void startStop(View view) {
        if (app.isWebServerRunning()) {
            LOG.info("Stopping server...");
            stop();
        } else {
            LOG.info("Starting server...");
            start();
        }
    }

    protected void start() {
        Intent serviceIntent = new Intent(this, WebServerBoundedService.class);
        startService(serviceIntent);
    }

    protected void stop() {
        Intent serviceIntent = new Intent(this, WebServerBoundedService.class);
        stopService(serviceIntent);
    }

    /**
     * Looks the singleton up again through the application instead of returning the app field.
     */
    protected SlaveDeviceSingleton getApp() {
        return SlaveDeviceSingleton.getInstance(getApplication());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create an XML resource file in res/menu and then inflate as follows:
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Returns true for every item, even unknown ones, which only show a short toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_settings: {
            startActivity(new Intent(this, PrefsActivity.class));
            break;
        }
        case R.id.action_clear_logs: {
            LOG.delete();
            break;
        }
        case R.id.action_share_barcode_128: {
            showBarcode(BarcodeFormat.CODE_128);
            break;
        }
        default:
            Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT).show();
            break;
        }
        return true;
    }

    /**
     * Works only with a running server; otherwise a long error toast shows and nothing starts. The
     * format travels as its enum name, e.g. CODE_128 becomes the string "CODE_128".
     */
    private void showBarcode(BarcodeFormat barcodeFormat) {
        if (app.isWebServerRunning()) {
            Intent intent = new Intent(this, BarcodeExampleActivity.class);
            intent.putExtra("stringToEncode", buildUrl());
            intent.putExtra("barcodeFormat", barcodeFormat.name());
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.error_server_not_started, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With secure links on, each call registers a new session and puts its id in the path (base +
     * "/id_" + id + "/index.html?version=002"); otherwise the link is base +
     * "/index.html?version=001". So in secure mode every copy, share, barcode or QR build adds a
     * session.
     */
    @Override
    public String buildUrl() {
        String url;
        if (app.isSendSecureLinks()) {
            Session session = SessionsManager.addSessionByUuid();
            url = app.getBaseNormalUrl() + "/id_" + session.getId() + "/index.html?version=002";
        } else {
            url = app.getBaseNormalUrl() + "/index.html?version=001";
        }
        return url;
    }

    /**
     * Puts the built link on the text clipboard and echoes it in a short toast.
     */
    public void shareIpAddressCopy(View view) {
        LOG.info("Copying address into clipboard...");
        String url = buildUrl();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(url);
        Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
    }

    public void shareIpAddress(View view) {
        LOG.info("Sharing address as link...");
        String url = buildUrl();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, url);
        emailIntent.setType("text/plain");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailIntent, app.getTitle()));
    }

    /**
     * Wraps the link in an HTML anchor whose text is the localized click-link string plus the URL,
     * converts it with Html.fromHtml, and sends it as text/html with the full title as subject.
     */
    public void shareIpAddressHtml(View view) {
        LOG.info("Sharing address as link...");
        String url = buildUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("<html lang='en'>");
        sb.append("<body>");
        sb.append("<a href='").append(url).append("'>").append(getString(R.string.click_this_link)).append(" - ").append(url).append("</a>");
        sb.append("</body>");
        sb.append("</html>");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, app.getFullTitle());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
        emailIntent.setType("text/html");
        startActivity(Intent.createChooser(emailIntent, app.getTitle()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so state changes reach this activity only while
        // it is in front.
        mWebServerListeners.registerListener(this);
        refreshServerState();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebServerListeners.unregisterListener(this);
    }

    /**
     * STARTING and STOPPING only switch the light to the in-between image; the start/stop icon and
     * share bar keep showing the last settled state.
     */
    protected void refreshServerState() {
        if (mWebServerListeners.getWebServerState() == WebServerState.STOPPED) {
            mButtonTraficLights.setImageResource(R.drawable.trafic_light_stop);
            mButtonStartStop.setImageResource(R.drawable.play);
            mIpAddressShare.setVisibility(View.INVISIBLE);
        } else if (mWebServerListeners.getWebServerState() == WebServerState.STARTING) {
            mButtonTraficLights.setImageResource(R.drawable.trafic_light_inter_state);
        } else if (mWebServerListeners.getWebServerState() == WebServerState.STOPPING) {
            mButtonTraficLights.setImageResource(R.drawable.trafic_light_inter_state);
        } else if (mWebServerListeners.getWebServerState() == WebServerState.STARTED) {
            mButtonTraficLights.setImageResource(R.drawable.trafic_light_play);
            mButtonStartStop.setImageResource(R.drawable.stop);
            mIpAddressShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints first, then swipes to the QR page (1) after STARTED or to the logs page (0) after
     * STOPPED; the in-between states only repaint.
     */
    @Override
    public void onWebServerStateChange(WebServerState webServerNewState) {
        refreshServerState();

        if (webServerNewState == WebServerState.STARTED) {
            swipeToPage(1);
        } else if (webServerNewState == WebServerState.STOPPED) {
            swipeToPage(0);
        }
    }

    /**
     * The swipe runs 200 ms later on mHandler's thread, not at once.
     */
    private void swipeToPage(final int page) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(page, true);
            }
        }, 200);
    }

    /**
     * An inner, non-static class, so getItem can call the activity's buildUrl.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            switch (position) {
            case 0:
                fragment = new SlaveDeviceLogsFragment();
                break;
            case 1:
                // The link is fixed when this fragment is created; FragmentPagerAdapter keeps
                // created fragments and does not call getItem again for the position.
                args.putString("stringToEncode", buildUrl());
                fragment = new LinkAsQrCodeFragment();
                break;
            case 2:
                args.putString("htmlFile", "about/index.html");
                fragment = new HtmlContentFragment();
                break;
            // Indexes beyond the three pages fall back to a logs fragment; the logs page gets an
            // empty bundle.
            default:
                fragment = new SlaveDeviceLogsFragment();
                break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of tabs added in onCreate.
            return 3;
        }
    }
}
