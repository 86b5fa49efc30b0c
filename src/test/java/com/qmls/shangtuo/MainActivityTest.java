/*
 * Robolectric tests drive MainActivity through the WebAppBridge it registers. They then check
 * either the WebView's last loaded URL, after draining the main looper, or the activities that
 * were started. A local HttpServer on port 8089, shared by all tests, serves downloads and answers
 * uploads, so DownFileService, shareImage and FileUploader use real HTTP. The helpers page, next,
 * read, runDownload and upload hide the looper draining and result delivery that each check needs.
 */
package com.qmls.shangtuo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.*;

import app.jsbridge.WebAppBridge;
import app.util.FileUploader;

import com.sun.net.httpserver.HttpServer;
import com.xianwan.sdklibrary.constants.Constants;
import com.xianwan.sdklibrary.service.DownFileService;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must match the server port below and the web_url the activity loads, as
     * startShowsPageWithBridge asserts.
     */
    private static final String SERVER = "http://localhost:8089/";
    /**
     * Common prefix of Intent.toUri(0) for the ACTION_SEND intents. Each assertion appends the
     * type and the rest of the URI.
     */
    private static final String SEND = "#Intent;action=android.intent.action.SEND;type=";
    /**
     * Served for every download path. At 100,000 bytes it spans many 8192-byte copy reads.
     */
    private static final byte[] FILE = new byte[100_000];
    private MainActivity activity;
    private WebAppBridge bridge;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the class and never stopped. If port 8089 is busy, every test fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so string indexes in the multipart body equal
            // byte offsets.
            String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            // The greedy leading .* takes the last Content-Type header in the body. If there is
            // none, the whole body is returned unchanged.
            String type = body.replaceAll("(?s).*Content-Type: (\\S*).*", "$1");
            // Part size runs from just after the first blank line up to the CRLF before the
            // closing delimiter. For example, a blank line at 100 and a delimiter at 105 give
            // 105-100-4 = 1 byte.
            int size = body.lastIndexOf("\r\n------") - body.indexOf("\r\n\r\n") - 4;
            String path = exchange.getRequestURI().getPath();
            // /upload answers "type：size" in UTF-8 with a fullwidth colon. Every other path
            // returns FILE.
            byte[] answer = path.equals("/upload") ? (type + "：" + size).getBytes("UTF-8") : FILE;
            // /error still sends a body but with status 500, which drives the download, share and
            // upload failure paths.
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @Before
    public void start() {
        // A fresh activity for each test. setup() runs the lifecycle through resume, so the start
        // page is already loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow holds the very object registered as "android", so tests call the same
        // instance the page would.
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    private String page() {
        // Runs pending main-looper posts, including loadInUiThread ones, before the last URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private Intent next() {
        // Removes one started intent per call, most recent first, as the reversed order in
        // imageSharesSendDownloadedImage shows. Returns null when none remain.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void runDownload() {
        // Robolectric does not run started services by itself. So the queued service intent is
        // handed to a fresh DownFileService, and every non-main looper is idled so the service's
        // worker thread handles it.
        Robolectric.buildService(DownFileService.class).create().get().onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 1);
        ShadowLooper.getAllLoopers().stream().filter(looper -> looper != Looper.getMainLooper()).forEach(looper -> shadowOf(looper).idle());
    }

    private String upload(String action, Intent data) throws InterruptedException {
        // The camera or pick request must be the most recently started activity.
        Intent request = next();
        assertEquals(action, request.getAction());
        // Delivers RESULT_OK with data straight into onActivityResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // The upload runs on a real thread, so this polls up to 200 times at 50 ms, about 10
        // seconds. page() drains the main looper on each round.
        for (int i = 0; i < 200 && !page().startsWith("javascript:upload"); i++) {
            Thread.sleep(50);
        }
        return page();
    }

    @Test
    public void startShowsPageWithBridge() {
        assertEquals(activity.findViewById(android.R.id.content), activity.webView.getParent());
        assertNotNull(bridge);
        assertEquals(SERVER, page());
    }

    @Test
    public void getArgsAndAuthGetDeviceGiveDeviceParams() {
        // Set after setup and still reported, because buildParams reads ANDROID_ID on every call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        String params = "&deviceid=a1&model=" + Build.MODEL + "&osversion=" + Build.VERSION.RELEASE;
        assertEquals("type=0" + params, bridge.getArgs());
        bridge.AuthGetDevice("k");
        assertEquals("javascript:AuthGetDevice_Return('k','type=1" + params + "')", page());
    }

    @Test
    public void checkInstallAnswersOneOrZero() {
        // The test's own package counts as installed; the unknown one does not.
        bridge.CheckInstall("com.demo");
        assertEquals("javascript:CheckInstall_Return(0)", page());
        bridge.CheckInstall("com.qmls.shangtuo");
        assertEquals("javascript:CheckInstall_Return(1)", page());
    }

    @Test
    public void installAppsDownloadsAndStartsInstaller() throws IOException {
        // The full path runs from bridge to download service to installer. The APK lands in
        // cacheDir as com.demo.apk and is offered through a provider URI.
        bridge.InstallAPPS(SERVER + "demo.apk", "com.demo");
        runDownload();
        // Runs only the first posted task, so a one- or two-digit intermediate setProgress is
        // visible before page() drains the rest up to 100.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().matches("javascript:setProgress\\('com.demo',\\d\\d?\\)"));
        assertEquals("javascript:setProgress('com.demo',100)", page());
        Intent install = next();
        // launchFlags=0x1 is the FLAG_GRANT_READ_URI_PERMISSION that installApk adds.
        assertEquals("content://com.qmls.shangtuo.files/com.demo.apk#Intent;type=application/vnd.android.package-archive;"
                + "launchFlags=0x1;end", install.toUri(0));
        // Reading back through the provider shows that the downloaded bytes are the ones being
        // offered.
        assertArrayEquals(FILE, read(install.getData()));
    }

    @Test
    public void installAppErrors() {
        // An empty URL is rejected with a toast before any download starts.
        bridge.InstallAPP("");
        assertEquals("下载地址出错", ShadowToast.getTextOfLatestToast());
        bridge.InstallAPPS(SERVER + "error", "com.demo");
        runDownload();
        // A progress value of -1 reports the failure caused by the 500 response.
        assertEquals("javascript:setProgress('com.demo',-1)", page());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // With SDK_INT forced to 28, the bridge shows a dialog first, and its positive button
        // opens this app's details settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        bridge.InstallAPPS(SERVER, "com.demo");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page();
        assertEquals("package:com.qmls.shangtuo#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end", next().toUri(0));
    }

    @Test
    public void openAppAndBrowserStartTheirIntents() {
        bridge.OpenAPP("com.qmls.shangtuo");
        // Launching the test's own package resolves to its launcher activity, MainActivity.
        assertEquals("com.qmls.shangtuo/.MainActivity", next().getComponent().flattenToShortString());
        bridge.Browser("https://h/a");
        // Only data and ACTION_VIEW are set, so toUri(0) is the bare URL.
        assertEquals("https://h/a", next().toUri(0));
    }

    @Test
    public void playLoadsUrl() {
        bridge.play(SERVER + "play");
        assertEquals(SERVER + "play", page());
    }

    @Test
    public void permissionRequestsStorage() {
        bridge.permission();
        // Only the permissions array is checked; the request code and the outcome are not.
        assertArrayEquals(Constants.STORAGE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void uploadFileCameraUploadsPhoto() throws InterruptedException {
        bridge.uploadFileCamera("photo.jpg");
        // The 8x8 Bitmap in the "data" extra is what onActivityResult compresses to JPEG.
        String answer = upload(MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        long size = new File(activity.getCacheDir(), "photo.jpg").length();
        assertTrue(size > 0);
        // The size reported by the server must equal the cached JPEG's length, which shows the
        // whole file was uploaded.
        assertEquals("javascript:uploadFile_Return('photo.jpg','image/jpeg：" + size + "')", answer);
    }

    @Test
    public void uploadFileImagesUploadsPickedImage() throws Exception {
        File image = new File(activity.getFilesDir(), "picked.png");
        Files.write(image.toPath(), new byte[5]);
        bridge.uploadFileImages("up.png");
        assertEquals("javascript:uploadFile_Return('up.png','image/png：5')", upload(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(image))));
        // Called directly to show that an HTTP 500 makes FileUploader return "error".
        assertEquals("error", FileUploader.uploadFile(image, SERVER + "error"));
    }

    @Test
    public void textSharesGoToWechatAndQq() {
        bridge.wechatShareFriendText("u");
        // Text shares add no grant flag, so the URI has no launchFlags. %20 is the space joining
        // content and url.
        assertEquals(SEND + "text/plain;component=com.tencent.mm/.ui.tools.ShareImgUI;S.android.intent.extra.TEXT=u;end", next().toUri(0));
        bridge.qqShareText("u", "c");
        assertEquals(SEND + "text/plain;component=com.tencent.mobileqq/.activity.JumpActivity;S.android.intent.extra.TEXT=c%20u;end",
                next().toUri(0));
    }

    @Test
    public void imageSharesSendDownloadedImage() throws IOException {
        bridge.wechatShareFriendsImg(SERVER);
        bridge.wechatShareFriendImg(SERVER);
        bridge.qqShareImg(SERVER);
        // Expected in reverse call order, because next() returns the latest start first. Every
        // read matches FILE even though all three share the one overwritten share_image file.
        for (String component : new String[]{"mobileqq/.activity.JumpActivity", "mm/.ui.tools.ShareImgUI", "mm/.ui.tools.ShareToTimeLineUI"}) {
            Intent intent = next();
            assertEquals(SEND + "image/*;launchFlags=0x1;component=com.tencent." + component + ";end", intent.toUri(0));
            assertArrayEquals(FILE, read(intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
        // The 500 makes openStream throw, so no intent starts and next() returns null.
        bridge.qqShareImg(SERVER + "error");
        assertNull(next());
    }

    @Test
    public void qqOpenersViewQqUrisOrAnswerFalse() {
        assertTrue(bridge.contactQQ("1"));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=1", next().toUri(0));
        assertTrue(bridge.joinQQGroup("k"));
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp"
                + "%26p%3Dandroid%26jump_from%3Dwebapi%26k%3Dk", next().toUri(0));
        // From here on, unresolved intents make startActivity throw ActivityNotFoundException, so
        // startIntent returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(bridge.contactQQ("1"));
    }
}
