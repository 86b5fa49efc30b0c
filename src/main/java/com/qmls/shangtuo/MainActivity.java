/*
 * Hosts one JavaScript-enabled WebView, and the page reaches native code through the WebAppBridge
 * object registered under the name "android". Answers go back to the page by loading javascript:
 * URLs, always posted to the main thread through loadInUiThread. Camera and gallery requests store
 * the wanted upload name in uploadName. onActivityResult then writes the result into the cache
 * directory and uploads it on a worker thread. Files handed to other apps, such as APKs and shared
 * images, are put directly in the cache directory and exposed as CacheFileProvider URIs with a
 * read grant.
 */
package com.qmls.shangtuo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import com.xianwan.sdklibrary.constants.Constants;
import com.xianwan.sdklibrary.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import app.jsbridge.WebAppBridge;
import app.util.FileUploader;

public class MainActivity extends Activity {

    /**
     * Any request code other than REQUEST_CAMERA is treated in onActivityResult as a gallery pick.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final String WECHAT = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";

    /**
     * Public so the bridge and tests can reach it. WebView calls belong on the main thread, which
     * is why replies go through loadInUiThread.
     */
    public WebView webView;
    /**
     * Set by takePhoto or pickImageLegacy and read in onActivityResult. A second request made
     * before the first result arrives replaces the name.
     */
    private String uploadName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the first page loaded already has the "android" object.
        webView.addJavascriptInterface(new WebAppBridge(webView, this, this), "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));
    }

    /**
     * Values are joined without URL encoding. With type 1 and ANDROID_ID a1 the result is
     * type=1&deviceid=a1&model=<Build.MODEL>&osversion=<release>.
     */
    public String buildParams(int type) {
        return "type=" + type
                + "&deviceid=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                + "&model=" + Build.MODEL + "&osversion=" + Build.VERSION.RELEASE;
    }

    public void sendDeviceInfo(String key) {
        // The page receives the key and the type-1 parameters as the two arguments of
        // AuthGetDevice_Return.
        loadInUiThread("javascript:AuthGetDevice_Return('" + key + "','" + buildParams(1) + "')");
    }

    public void openPlayPage(String url) {
        // Any URL, javascript: ones included, is loaded into the same WebView and replaces the
        // current page.
        loadInUiThread(url);
    }

    public void requestStoragePermission() {
        // This activity does not handle the grant outcome for request code 0.
        requestPermissions(Constants.STORAGE_PERMISSIONS, 0);
    }

    public void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer opens the APK through CacheFileProvider, so file must lie directly in
        // getCacheDir(). The read grant added next is what lets the installer read it.
        intent.setDataAndType(CacheFileProvider.uriFor(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no installer activity exists, the failure is swallowed and nothing happens.
        startIntent(intent);
    }

    public void takePhoto(String fileName) {
        uploadName = fileName;
        // No EXTRA_OUTPUT is given, so the camera app returns only a small Bitmap in the "data"
        // extra, which onActivityResult compresses.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void pickImageLegacy(String fileName) {
        uploadName = fileName;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or pick leaves uploadName set but writes and uploads nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Captured in a final local so the worker reports the name this result was saved under,
        // even if uploadName changes meanwhile.
        final String fileName = uploadName;
        // An existing cache file with the same name is overwritten.
        final File file = new File(getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // Camera results are re-encoded as JPEG at quality 90. Picked images are copied byte
            // for byte.
            if (requestCode == REQUEST_CAMERA) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                copy(getContentResolver().openInputStream(data.getData()), out);
            }
        } catch (IOException e) {
            // A failed write ends here silently, and the page never gets an uploadFile_Return
            // call.
            return;
        }
        //上传不能在主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Whatever string FileUploader returns goes to the page unchanged as the second
                // argument; the test sees "error" for an HTTP 500.
                String result = FileUploader.uploadFile(file, getString(R.string.upload_url));
                loadInUiThread("javascript:uploadFile_Return('" + fileName + "','" + result + "')");
            }
        }).start();
    }

    /**
     * Text goes to the same ShareImgUI activity that wechatShareFriendImg targets. A missing app
     * is ignored silently, because the startIntent result is dropped.
     */
    public void shareToWechat(String url) {
        startIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                .setClassName(WECHAT, WECHAT + ".ui.tools.ShareImgUI"));
    }

    public void shareImageToMoments(String imgUrl) {
        shareImage(imgUrl, WECHAT, WECHAT + ".ui.tools.ShareToTimeLineUI");
    }

    public void wechatShareFriendImg(String imgUrl) {
        shareImage(imgUrl, WECHAT, WECHAT + ".ui.tools.ShareImgUI");
    }

    /**
     * The page's content comes first, then a space, then the url. For example, url u and content c
     * give EXTRA_TEXT "c u".
     */
    public void shareToQq(String url, String content) {
        startIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content + " " + url)
                .setClassName(QQ, QQ + ".activity.JumpActivity"));
    }

    public void shareImageToQq(String imgUrl) {
        shareImage(imgUrl, QQ, QQ + ".activity.JumpActivity");
    }

    /**
     * Returns false only when no activity handles the mqqwpa URI. The qq value is inserted without
     * encoding.
     */
    public boolean openQqChat(String qq) {
        return startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
    }

    /**
     * The key is appended to the inner http URL, and that whole URL is then percent-encoded as the
     * url parameter. For example, key k ends in %26k%3Dk.
     */
    public boolean joinQqGroup(String key) {
        return startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&jump_from=webapi&k=" + key))));
    }

    /**
     * Downloads imgUrl on the calling thread into the single cache file share_image, overwriting
     * the previous share. If the download fails, the method returns before any intent starts.
     */
    private void shareImage(String imgUrl, String packageName, String className) {
        File file = new File(getCacheDir(), "share_image");
        try (OutputStream out = new FileOutputStream(file)) {
            copy(new URL(imgUrl).openStream(), out);
        } catch (IOException e) {
            return;
        }
        startIntent(new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, CacheFileProvider.uriFor(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setClassName(packageName, className));
    }

    /**
     * Turns a missing target activity into false instead of an exception. Any other exception
     * still propagates to the caller.
     */
    private boolean startIntent(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Posting to the main looper lets callers off the main thread, such as the upload worker,
     * drive the WebView.
     */
    private void loadInUiThread(final String url) {
        AppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Closes in but not out; callers close out with their own try-with-resources. Copies in
     * 8192-byte chunks until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int len; (len = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
        }
    }
}
