package com.dradenia.slavedevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dradenia.slavedevice.app.BarcodeExampleActivity;
import com.dradenia.slavedevice.app.PrefsActivity;
import com.dradenia.slavedevice.app.WifiSlaveDeviceMainSwipeActivity;
import com.dradenia.slavedevice.service.WebServerBoundedService;
import com.dradenia.utils.ErrorUtils;
import com.dradenia.utils.FileLogger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * What the phone's screens do, through the real activity, fragments and service.
 */
public class PhoneTest extends PhoneTestBase {
    /**
     * The link that default settings give, with port 1122 and version=001. Secure links instead
     * carry an id_ path segment and version=002.
     */
    private static final String LINK = "http://127.0.0.1:1122/index.html?version=001";

    /** Got once the phone is set up, as the logger keeps the storage folder that it first sees. */
    private static FileLogger log() {
        // A static singleton, so log lines survive from one test to the next unless a test deletes
        // them.
        return FileLogger.getInstance();
    }

    private WifiSlaveDeviceMainSwipeActivity open() {
        // setupActivity runs the activity through create, start and resume. idle(0) then runs the
        // tasks already posted, without advancing the clock.
        final WifiSlaveDeviceMainSwipeActivity activity = Robolectric.setupActivity(WifiSlaveDeviceMainSwipeActivity.class);
        idle(0);
        return activity;
    }

    private WifiSlaveDeviceMainSwipeActivity openStarted() {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        // Needs the activity already shown, since the click goes to its start/stop button.
        clickStartStop(activity);
        // listeners hear of the start after 1 s, and the pager swipes 200 ms later
        idle(1200);
        return activity;
    }

    private static void assertImage(Activity activity, int viewId, int drawableId) {
        final ImageView view = (ImageView) activity.findViewById(viewId);
        // Compares the resource id that the drawable was loaded from, not its pixels.
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static void assertStopped(Activity activity) {
        // Stopped means a red light, a play icon, a hidden share area (INVISIBLE, not GONE), and
        // the pager back on its first page.
        assertImage(activity, R.id.trafic_light, R.drawable.trafic_light_stop);
        assertImage(activity, R.id.btnStartStop, R.drawable.play);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ipAddressShare).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    private static String logsText(Activity activity) {
        // The logs tab's text view.
        return ((TextView) activity.findViewById(R.id.informations)).getText().toString();
    }

    private static Result decode(ImageView view) throws Exception {
        // The cast holds because setImageBitmap, which encodeAsBitmap's callers use, sets a
        // BitmapDrawable.
        final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the pixels row-major with a stride of one width, the same layout that
        // encodeAsBitmap writes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // a whole, unskewed code: without this hint about one QR code in 250 is not found
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }

    private static Intent chosen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks a separate
        // start.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainScreenOpensStoppedWithTabsBoundToPager() {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        // The title is the app name followed by its version.
        assertEquals("WifiSlaveDevice 1.0", activity.getTitle().toString());
        assertStopped(activity);

        final ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("QR Code", actionBar.getTabAt(1).getText());
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Tab and pager follow each other both ways: selecting a tab moves the pager, and moving
        // the pager selects the tab.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, actionBar.getSelectedNavigationIndex());

        final PopupMenu popup = new PopupMenu(activity, pager);
        // A PopupMenu supplies an empty Menu to inflate the options into. Three items are
        // expected.
        activity.onCreateOptionsMenu(popup.getMenu());
        assertEquals("Clear logs", popup.getMenu().findItem(R.id.action_clear_logs).getTitle());
        assertEquals(3, popup.getMenu().size());
    }

    @Test
    public void startButtonStartsServer() throws Exception {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        // Taken before the click, so the earliest time the watchdog can be due is 180000 ms (3 *
        // 60 * 1000) after this point.
        final long watchdogDue = SystemClock.uptimeMillis() + 3 * 60 * 1000;
        clickStartStop(activity);
        // Right after the click, before the looper runs, the light shows its in-between state.
        assertImage(activity, R.id.trafic_light, R.drawable.trafic_light_inter_state);

        // The same 1200 ms that openStarted waits.
        idle(1200);
        assertImage(activity, R.id.trafic_light, R.drawable.trafic_light_play);
        assertImage(activity, R.id.btnStartStop, R.drawable.stop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ipAddressShare).getVisibility());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Checked among the last ten lines because the log is shared with earlier tests.
        assertTrue(log().getLastLines(10).contains("Background service STARTED Lite mode"));
        final HttpURLConnection connection = (HttpURLConnection) new URL(LINK).openConnection();
        // A real socket connection to the server that the service started.
        assertEquals(200, connection.getResponseCode());
        // the Lite limit: the watchdog that ends the app is due 3 minutes after the start
        final long watchdogAt = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        assertTrue(watchdogAt >= watchdogDue && watchdogAt < watchdogDue + 1000);
    }

    @Test
    public void repeatedStartCommandHoldsOneWakeLockUntilDestroyed() {
        // One create, then two start commands with start ids 1 and 2, as Android sends them for a
        // repeated startService.
        final ServiceController<WebServerBoundedService> service = Robolectric.buildService(WebServerBoundedService.class).create().startCommand(0, 1);
        final PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        // The second start releases the first wake lock and holds a new one, so only one is held.
        // Destroying the service releases that one too.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutWifiServiceLogsAndStops() throws Exception {
        setWifiAddress("0.0.0.0");
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        clickStartStop(activity);
        idle(1200);
        final String logs = log().getLastLines(10);
        // The newline checks that the message is logged as a complete line.
        assertTrue(logs.contains(application.getString(R.string.wifi_not_detected) + "\n"));
        assertTrue(logs.contains(application.getString(R.string.wifi_not_detected_connect_and_retry)));
        assertStopped(activity);
    }

    @Test
    public void portInUseServiceLogsAndStops() throws Exception {
        // Holding port 1122 makes the server fail to bind. Try-with-resources frees the port
        // afterwards for later tests.
        try (ServerSocket taken = new ServerSocket(1122)) {
            final WifiSlaveDeviceMainSwipeActivity activity = openStarted();
            assertTrue(log().getLastLines(10).contains("HTTP Service NOT started"));
            assertStopped(activity);
        }
    }

    @Test
    public void stopButtonStopsServer() throws Exception {
        final WifiSlaveDeviceMainSwipeActivity activity = openStarted();
        // A second click on the same button stops the server.
        clickStartStop(activity);
        assertImage(activity, R.id.trafic_light, R.drawable.trafic_light_inter_state);
        idle(1200);
        assertStopped(activity);
        assertTrue(log().getLastLines(10).contains("HTTP Service stopped"));
        try {
            ((HttpURLConnection) new URL(LINK).openConnection()).getResponseCode();
            // Any response code means the server still listens. Only a refused connection counts
            // as stopped.
            fail("server still answers");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void logsTabShowsLastHundredLinesThenFollows() {
        // Emptied first so that lines from earlier tests do not count.
        log().delete();
        for (int i = 0; i < 120; i++) {
            log().info("line " + i);
        }
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        final String[] lines = logsText(activity).split("\n");
        assertEquals(100, lines.length);
        assertTrue(lines[0].endsWith(" line 20"));

        log().info("one more");
        // Lets the update that the logger's listener posted reach the tab.
        idle(0);
        final String followed = logsText(activity);
        assertTrue(followed.endsWith(" one more\n"));
        // 101 lines: once shown, the tab keeps appending and does not trim back to 100.
        assertEquals(101, followed.split("\n").length);
    }

    @Test
    public void clearLogsFromMenuAndFromTrafficLight() {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        log().info("to clear");
        idle(0);
        // Clearing from the menu must empty both the tab and the log file.
        shadowOf(activity).clickMenuItem(R.id.action_clear_logs);
        idle(0);
        assertEquals("", logsText(activity));
        assertEquals("", log().getLastLines(100));

        log().info("to clear again");
        idle(0);
        // A long click on the traffic light is the second way to clear, with the same result.
        activity.findViewById(R.id.trafic_light).performLongClick();
        idle(0);
        assertEquals("", logsText(activity));
        assertEquals("", log().getLastLines(100));
    }

    @Test
    public void qrCodeTabShowsSecureLinkOnceStarted() throws Exception {
        // Committed before the activity opens, so the first link it builds is already secure.
        app().getPref().edit().putBoolean("pref_send_secure_links", true).commit();
        final WifiSlaveDeviceMainSwipeActivity activity = openStarted();
        final String url = ((TextView) activity.findViewById(R.id.url)).getText().toString();
        // The id is 36 hex digits and dashes, the length of a UUID string.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:1122/id_[0-9a-f-]{36}/index\\.html\\?version=002"));
        final Result qrCode = decode((ImageView) activity.findViewById(R.id.qrcode));
        assertEquals(BarcodeFormat.QR_CODE, qrCode.getBarcodeFormat());
        // Decoding the image proves it holds the same link as the text shown beside it.
        assertEquals(url, qrCode.getText());
    }

    @Test
    public void aboutTabLoadsAboutPage() throws Exception {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle(0);
        final WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/about/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset proves the file exists. It throws if the file is missing, and the
        // stream is closed at once.
        application.getAssets().open("about/index.html").close();
    }

    @Test
    public void copyButtonPutsLinkInClipboard() {
        final WifiSlaveDeviceMainSwipeActivity activity = openStarted();
        // Copying needs a started server, since the link only holds an address once the server has
        // started.
        activity.findViewById(R.id.btnCopy).performClick();
        final ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast repeats the copied link.
        assertEquals(LINK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonsOfferTheLink() {
        final WifiSlaveDeviceMainSwipeActivity activity = openStarted();
        activity.findViewById(R.id.btnShare).performClick();
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        // Called directly, as a click handler, with a null view. The HTML variant puts a fixed
        // phrase before the link.
        activity.shareIpAddressHtml(null);
        send = chosen(activity);
        assertEquals("text/html", send.getType());
        assertEquals("Click this link - " + LINK, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void settingsShowPortWarnAndCloseWithResult() {
        final WifiSlaveDeviceMainSwipeActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());

        // The same intent that the menu started builds the settings screen.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        @SuppressWarnings("deprecation")
        final Preference port = prefs.findPreference("pref_web_server_port");
        // The summary follows the port value, and changing the port shows the restart warning.
        assertEquals("Port 1122", port.getSummary().toString());
        ((EditTextPreference) port).setText("8080");
        assertEquals("Port 8080", port.getSummary().toString());
        assertEquals(application.getString(R.string.warning_restart), ShadowToast.getTextOfLatestToast());
        // The toast count so far: the delete checkbox adds no toast, while the secure-links
        // checkbox adds one.
        final int toasts = ShadowToast.shownToastCount();
        @SuppressWarnings("deprecation")
        final Preference delete = prefs.findPreference("pref_allows_resource_delete");
        ((CheckBoxPreference) delete).setChecked(true);
        assertEquals(toasts, ShadowToast.shownToastCount());
        @SuppressWarnings("deprecation")
        final Preference secure = prefs.findPreference("pref_send_secure_links");
        ((CheckBoxPreference) secure).setChecked(true);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        ((EditTextPreference) port).setText("1122");

        prefs.findViewById(R.id.ok).performClick();
        // OK finishes with RESULT_OK. A fresh activity built from the same intent then checks that
        // Cancel finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        assertTrue(prefs.isFinishing());
        prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        prefs.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prefs).getResultCode());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void barcodeMenuShowsCode128OfLinkWhileStarted() throws Exception {
        WifiSlaveDeviceMainSwipeActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_share_barcode_128);
        // While stopped, the menu item only shows an error toast and starts nothing.
        assertEquals(application.getString(R.string.error_server_not_started), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = openStarted();
        shadowOf(activity).clickMenuItem(R.id.action_share_barcode_128);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        final BarcodeExampleActivity barcodeActivity = Robolectric.buildActivity(BarcodeExampleActivity.class, intent).setup().get();
        final ViewGroup content = (ViewGroup) barcodeActivity.findViewById(android.R.id.content);
        // The content view's first child is the LinearLayout set in onCreate. Its first child is
        // the barcode image.
        final Result barcode = decode((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        assertEquals(LINK, barcode.getText());
    }

    @Test
    public void errorReportWrittenAndOfferedByMail() throws Exception {
        final Exception error = new IllegalStateException("boom");
        // Writes error-log.txt into the shared storage folder, starting with the given message and
        // then the exception's text.
        ErrorUtils.writeToSD(error, "while testing");
        final String written = FileUtils.readFileToString(new File(STORAGE, "error-log.txt"), StandardCharsets.UTF_8);
        assertTrue(written.startsWith("while testing"));
        assertTrue(written.contains("IllegalStateException: boom"));

        final WifiSlaveDeviceMainSwipeActivity activity = open();
        // The handler posts to the main looper, so idle(0) is needed before the dialog shows.
        ErrorUtils.askToSendExceptionToDevelopers("WifiSlaveDevice 1.0", error, activity, new Handler(Looper.getMainLooper()));
        idle(0);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming leads to a chooser around a mail intent whose text holds the exception.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        final Intent mail = chosen(activity);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
    }
}
