/*
 * Integration tests that start the app's embedded HTTP server by pressing start in the main
 * activity under Robolectric, then send real loopback HTTP requests to port 1122. They check
 * status codes, headers, bodies, JSON listings and effects on the file system. Each test begins in
 * startServer, which empties a scratch folder and starts the server. Small helpers send a request,
 * read its body from the input or error stream, and parse JSON. Download progress is kept by the
 * server across requests, so the zip tests depend on the order of their calls. fromOtherAddress
 * bypasses the socket to imitate a client that is not on loopback.
 */
package com.dradenia.slavedevice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.os.Environment;

import com.dradenia.http.HttpServer;
import com.dradenia.slavedevice.app.WifiSlaveDeviceMainSwipeActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * What the browser does, over HTTP against the server as the app starts it.
 */
public class WebServerTest extends PhoneTestBase {
    /**
     * Every helper prepends this, so requests reach the server only if it listens on loopback port
     * 1122 after the start click.
     */
    private static final String BASE = "http://127.0.0.1:1122/";
    /**
     * Text found inside the server's refusal when secure links reject a request; tests check
     * containment, not equality.
     */
    private static final String INVALID_SESSION = "not valid for this browser";
    private static final String NO_CACHE = "no-cache, no-store, must-revalidate";
    /**
     * Folder the server writes uploads into; a relative name climbing two levels from here lands
     * directly in STORAGE.
     */
    private static final File UPLOAD = new File(STORAGE, "WifiSlaveDevice/Upload");

    private WifiSlaveDeviceMainSwipeActivity activity;
    private File dir;

    @Before
    public void startServer() throws IOException {
        // The folder is wiped and recreated so listings hold exactly the entries each test
        // creates.
        dir = new File(STORAGE, "web");
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        activity = Robolectric.setupActivity(WifiSlaveDeviceMainSwipeActivity.class);
        // The click starts the server, and the wait gives it time before the first request.
        clickStartStop(activity);
        idle(1200);
    }

    private static HttpURLConnection get(String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // getResponseCode sends the request and reads the status, so the request has happened even
        // if the caller only reads headers or polls other paths next.
        connection.getResponseCode();
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // such as the 404 text are read from the error stream.
        final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return IOUtils.toByteArray(in);
    }

    private static String text(HttpURLConnection connection) throws IOException {
        return new String(body(connection), UTF_8);
    }

    private static JsonNode json(String path) throws IOException {
        return new ObjectMapper().readTree(body(get(path)));
    }

    /**
     * The absolute path is URL-encoded, with slashes becoming %2F, so it fits in the selectedFile
     * query parameter.
     */
    private static String param(File file) throws IOException {
        return URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
    }

    /**
     * Names are kept in the server's order, so tests can assert sorting.
     */
    private static List<String> names(JsonNode listing) {
        final List<String> names = new ArrayList<String>();
        for (JsonNode file : listing.get("files")) {
            names.add(file.get("name").asText());
        }
        return names;
    }

    private static File write(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, UTF_8);
        return file;
    }

    private byte[] asset(String path) throws IOException {
        return IOUtils.toByteArray(application.getAssets().open(path));
    }

    /**
     * Copies the test resource whose embedded EXIF thumbnail the thumbnail test compares against.
     */
    private File exifJpg() throws IOException {
        final File jpg = new File(dir, "photo.jpg");
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/exif.jpg"), jpg);
        return jpg;
    }

    /** The download is marked completed once the server has sent its last byte. */
    private static JsonNode awaitDownloadCompleted() throws Exception {
        JsonNode progress = json("progressInfos.json");
        // At most 50 polls 100 ms apart, about five seconds; the last reading is returned even if
        // never completed, so callers assert the flag themselves.
        for (int i = 0; i < 50 && !progress.get("downloadCompleted").asBoolean(); i++) {
            Thread.sleep(100);
            progress = json("progressInfos.json");
        }
        return progress;
    }

    /**
     * Serves a request from another address. NanoHTTPD reports every loopback client as
     * 127.0.0.1, so this one goes to the app's HttpServer directly, under a documentation address.
     */
    private String fromOtherAddress(final String uri) throws IOException {
        final Map<String, String> headers = Collections.singletonMap("remote-addr", "192.0.2.7");
        final Map<String, String> parms = new HashMap<String, String>();
        // The proxy answers only the four calls a GET needs and returns null for every other
        // method, so it suits only bodiless GET requests.
        final IHTTPSession request = (IHTTPSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IHTTPSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getUri":
                        return uri;
                    case "getHeaders":
                        return headers;
                    case "getParms":
                        return parms;
                    case "getMethod":
                        return NanoHTTPD.Method.GET;
                    default:
                        return null;
                    }
                });
        // Built on the same application and app() as the running server, which the test relies on
        // to see the address already bound to the secure link; the empty lambda ignores its
        // callback.
        final HttpServer server = new HttpServer((session, files) -> { }, application, app());
        return IOUtils.toString(server.serve(request).getData(), UTF_8);
    }

    /**
     * Compares content type and the exact bytes of the packaged asset, then returns the connection
     * so callers can check headers.
     */
    private HttpURLConnection assertServesAsset(String path, String type, String asset) throws IOException {
        final HttpURLConnection connection = get(path);
        assertEquals(type, connection.getContentType());
        assertArrayEquals(asset(asset), body(connection));
        return connection;
    }

    @Test
    public void homePageServedWithoutCache() throws IOException {
        // The empty path and index.html must both serve the home page.
        for (String path : new String[] { "", "index.html" }) {
            assertEquals(NO_CACHE, assertServesAsset(path, "text/html", "html/index.html").getHeaderField("Cache-Control"));
        }
    }

    @Test
    public void staticFileServedWithItsType() throws IOException {
        assertEquals(NO_CACHE, assertServesAsset("static/app.js", "application/javascript", "html/static/app.js").getHeaderField("Cache-Control"));
    }

    @Test
    public void unknownExtensionGetsGenericIcon() throws IOException {
        // The qqq extension has no icon of its own, so the server falls back to the generic one.
        assertServesAsset("static/img/extensions_icons/file_extension_qqq.png", "image/png", "html/static/img/extensions_icons/generic_file.png");
    }

    @Test
    public void missingStaticFileNotFound() throws IOException {
        assertEquals(404, get("static/missing.css").getResponseCode());
    }

    @Test
    public void folderListedSortedBelowParentEntry() throws IOException {
        new File(dir, "Beta").mkdir();
        new File(dir, "alpha").mkdir();
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "A.txt"), "a");
        exifJpg();
        final JsonNode listing = json("files.json?selectedFile=" + param(dir));
        // Parent entry first, then folders, then files, each group alphabetical ignoring case:
        // "alpha" before "Beta", "A.txt" before "b.txt".
        assertEquals(Arrays.asList("[..]", "alpha", "Beta", "A.txt", "b.txt", "photo.jpg"), names(listing));
        // The parent entry points at STORAGE, the folder above dir.
        assertEquals(STORAGE.getAbsolutePath(), listing.get("files").get(0).get("fullFilename").asText());
        assertEquals(dir.getAbsolutePath(), listing.get("selectedFile").get("fullFilename").asText());
        // Index 5 is photo.jpg, whose EXIF data makes a thumbnail available.
        assertTrue(listing.get("files").get(5).get("thumbnailAvailable").asBoolean());
        // With pref_allows_resource_delete not set, the listing reports deletion as not allowed.
        assertFalse(listing.get("deleteAllowed").asBoolean());
        // Without selectedFile the root is listed, which has no parent entry.
        assertFalse(names(json("files.json")).contains("[..]"));
        // When selectedFile names a file rather than a folder, the listing holds only the parent
        // entry.
        assertEquals(Arrays.asList("[..]"), names(json("files.json?selectedFile=" + param(new File(dir, "A.txt")))));

        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // With externalStoragePublicDirectory=1, selectedFile is a public directory name;
        // "Pictures" is the value of DIRECTORY_PICTURES.
        final JsonNode publicListing = json("files.json?externalStoragePublicDirectory=1&selectedFile=Pictures");
        assertEquals(pictures.getAbsolutePath(), publicListing.get("selectedFile").get("fullFilename").asText());
    }

    @Test
    public void singleFileDownloadedIntact() throws IOException {
        final byte[] data = new byte[50000];
        // A fixed seed gives 50000 repeatable non-text bytes, so any altered byte fails the
        // comparison.
        new Random(7).nextBytes(data);
        final File file = new File(dir, "data.bin");
        FileUtils.writeByteArrayToFile(file, data);
        final HttpURLConnection connection = get("download?downloadSingleFile=1&selectedFile=" + param(file));
        assertEquals("attachment;filename=\"data.bin\"", connection.getHeaderField("Content-Disposition"));
        assertArrayEquals(data, body(connection));
    }

    @Test
    public void fileAndFolderDownloadedAsOneZip() throws Exception {
        write(new File(dir, "one.txt"), "one");
        write(new File(dir, "sub/two.txt"), "two");
        write(new File(dir, "sub/deeper/three.txt"), "three");
        // nbFiles says how many fN parameters follow; their names are relative to the selected
        // folder, and a folder such as sub is included with all its contents.
        final HttpURLConnection connection = get("download?downloadMultipleFiles=1&nbFiles=2&selectedFile=" + param(dir) + "&f0=one.txt&f1=sub");
        assertEquals("attachment;filename=\"selectedFiles.ZIP\"", connection.getHeaderField("Content-Disposition"));
        final File zipFile = new File(dir, "received.zip");
        FileUtils.copyInputStreamToFile(connection.getInputStream(), zipFile);
        final Map<String, String> entries = new HashMap<String, String>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Only file entries are compared, so directory entries in the zip don't affect the
                // result.
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), IOUtils.toString(zip.getInputStream(entry), UTF_8));
                }
            }
        }
        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("one.txt", "one");
        expected.put("sub/two.txt", "two");
        expected.put("sub/deeper/three.txt", "three");
        assertEquals(expected, entries);
        // The completed flag is set only after the server sends its last byte, which may trail the
        // client's read, so it is polled.
        final JsonNode progress = awaitDownloadCompleted();
        assertTrue(progress.get("compressCompleted").asBoolean());
        assertTrue(progress.get("downloadCompleted").asBoolean());
    }

    @Test
    public void progressPolledDuringZipDownloadEndsCompletedThenResets() throws Exception {
        // larger than the socket buffers, so the server is still sending while the client polls
        final byte[] data = new byte[8 << 20];
        new Random(3).nextBytes(data);
        FileUtils.writeByteArrayToFile(new File(dir, "big.bin"), data);
        final HttpURLConnection zip = get("download?downloadMultipleFiles=1&nbFiles=1&selectedFile=" + param(dir) + "&f0=big.bin");
        final JsonNode during = json("progressInfos.json");
        // Compression is already reported complete while the unread body keeps the transfer
        // unfinished.
        assertTrue(during.get("compressCompleted").asBoolean());
        assertFalse(during.get("downloadCompleted").asBoolean());
        // Reading the whole body lets the server finish sending.
        body(zip);
        assertTrue(awaitDownloadCompleted().get("downloadCompleted").asBoolean());

        // The reset request answers with the cleared state, and the follow-up poll shows the
        // clearing persists.
        final JsonNode reset = json("progressInfosReset.json");
        assertFalse(reset.get("compressCompleted").asBoolean());
        assertFalse(reset.get("downloadCompleted").asBoolean());
        assertFalse(json("progressInfos.json").get("downloadCompleted").asBoolean());
    }

    @Test
    public void checkedFileAndFolderDeleted() throws IOException {
        // commit writes synchronously, so the server sees the preference on the next request.
        app().getPref().edit().putBoolean("pref_allows_resource_delete", true).commit();
        write(new File(dir, "f.txt"), "f");
        write(new File(dir, "x/y.txt"), "y");
        write(new File(dir, "keep.txt"), "k");
        // filesDelete.json deletes the checked entries, a folder with its contents included, then
        // returns the folder's new listing.
        final JsonNode listing = json("filesDelete.json?nbFiles=2&selectedFile=" + param(dir) + "&f0=f.txt&f1=x");
        assertEquals(Arrays.asList("[..]", "keep.txt"), names(listing));
        assertTrue(listing.get("deleteAllowed").asBoolean());
        assertFalse(new File(dir, "f.txt").exists());
        assertFalse(new File(dir, "x").exists());
    }

    /** Posts one.txt and ../../two.txt as the page's upload form does. */
    private static HttpURLConnection upload() throws IOException {
        // Clearing the folder means later checks see only this request's files, and lets the
        // secure-link test prove nothing was created.
        FileUtils.deleteDirectory(UPLOAD);
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "filesUpload").openConnection();
        connection.setDoOutput(true);
        // The boundary XyZ must match the separators written in the body below.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        final String part = "--XyZ\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: text/plain\r\n\r\n%s\r\n";
        // The second file name climbs two levels; from UPLOAD that would reach STORAGE/two.txt.
        final String request = String.format(part, "file0", "one.txt", "first")
                + String.format(part, "file1", "../../two.txt", "second") + "--XyZ--\r\n";
        // With doOutput set, HttpURLConnection sends this body as a POST.
        connection.getOutputStream().write(request.getBytes(UTF_8));
        return connection;
    }

    @Test
    public void uploadedFilesLandInUploadFolderUnderTheirLastNamePart() throws IOException {
        // The server answers an upload with the home page.
        assertArrayEquals(asset("html/index.html"), body(upload()));
        assertEquals("first", FileUtils.readFileToString(new File(UPLOAD, "one.txt"), UTF_8));
        assertEquals("second", FileUtils.readFileToString(new File(UPLOAD, "two.txt"), UTF_8));
        // The climb was dropped and only the last name part, two.txt, was kept.
        assertFalse(new File(STORAGE, "two.txt").exists());
    }

    @Test
    public void propertiesTellAppVersionAndType() throws IOException {
        final JsonNode properties = json("properties.json");
        // Property keys are as the server names them, including the "*." prefix and inner spaces.
        assertEquals("WifiSlaveDevice 1.0", properties.get("*.app.version").asText());
        assertEquals("lite", properties.get("*.app.type").asText());
        assertEquals(application.getString(R.string.app_type_lite_comments), properties.get("*.app.type .comments").asText());
        assertEquals(application.getString(R.string.copyright_a), properties.get("*.copyright .notice.a").asText());
        assertEquals(System.getProperty("os.name"), properties.get("os.name").asText());
    }

    @Test
    public void thumbnailOfJpgIsExifThumbnailOfPngWholeImageOfTextRefused() throws IOException {
        final File jpg = exifJpg();
        HttpURLConnection connection = get("imageThumbnail?selectedFile=" + param(jpg));
        assertEquals("image/jpeg", connection.getContentType());
        // For a JPEG the response is the embedded EXIF thumbnail, not the whole image.
        assertArrayEquals(new ExifInterface(jpg.getPath()).getThumbnail(), body(connection));

        final File png = new File(dir, "icon.png");
        FileUtils.writeByteArrayToFile(png, asset("html/static/img/extensions_icons/generic_file.png"));
        connection = get("imageThumbnail?selectedFile=" + param(png));
        assertEquals("image/png", connection.getContentType());
        // A PNG comes back whole, byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(png), body(connection));

        connection = get("imageThumbnail?selectedFile=" + param(write(new File(dir, "notes.txt"), "text")));
        // A non-image is refused with status 500 and a "Not an image" message.
        assertEquals(500, connection.getResponseCode());
        assertTrue(text(connection).contains("Not an image"));
    }

    @Test
    public void secureLinkBindsToFirstAddress() throws IOException {
        app().getPref().edit().putBoolean("pref_send_secure_links", true).commit();
        final String link = activity.buildUrl();
        // idPath is the part between BASE and index.html; for a link BASE + "k1/index.html" it is
        // "k1/".
        final String idPath = link.substring(BASE.length(), link.indexOf("index.html"));
        // Before the secure link is used, listing and upload are both refused, and the refusal
        // leaves no upload folder behind.
        assertTrue(text(get("files.json")).contains(INVALID_SESSION));
        assertTrue(text(upload()).contains(INVALID_SESSION));
        assertFalse(UPLOAD.exists());

        // The first request through the id path binds the session to this address; after that,
        // plain paths from the same address are accepted too.
        assertTrue(text(get(idPath + "files.json")).contains("\"files\""));
        assertTrue(text(get("files.json")).contains("\"files\""));

        // A different address is refused even with the id path, while static assets are still
        // served to it.
        assertTrue(fromOtherAddress("/" + idPath + "files.json").contains(INVALID_SESSION));
        assertTrue(fromOtherAddress("/" + idPath + "static/app.js").contains("Web client"));
    }

    @Test
    public void unknownPathNotFound() throws IOException {
        final HttpURLConnection connection = get("nothing/here");
        assertEquals(404, connection.getResponseCode());
        // The 404 body is the plain text "Not Found".
        assertEquals("Not Found", text(connection));
    }
}
