/*
 * Exposes Java methods to JavaScript running in a WebView, and sends download state back to the
 * page by loading javascript: URLs. The page calls CheckInstall or InstallAPPS, which store a
 * package name in pendingPackage, and then InstallAPP or InstallAPPS starts a DownFileService
 * download. The constructor registers this object as that service's listener, so progress,
 * onFailed and completed are called here. progress and onFailed report only for the package
 * matching pendingPackage, so a newer request silences reports for older downloads. Most other
 * page calls pass their arguments straight to MainActivity.
 */
package app.jsbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.util.ToastHelper;

import b.b.a.a_2;

import com.qmls.shangtuo.MainActivity;
import com.xianwan.sdklibrary.constants.Constants;
import com.xianwan.sdklibrary.service.DownFileService;
import com.xianwan.sdklibrary.utils.AppUtils;
import com.xianwan.sdklibrary.utils.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class WebAppBridge implements DownFileService.onDownloadListener {

    /**
     * Held weakly so the bridge does not keep the view or context alive; each use checks get() for
     * null first and does nothing once the object is gone.
     */
    public WeakReference<WebView> webViewRef;
    public WeakReference<Context> contextRef;
    public MainActivity activity;
    /**
     * Package of the most recent request, written by CheckInstall and InstallAPPS and compared in
     * progress and onFailed; InstallAPP downloads under whatever value an earlier call left here.
     */
    public String pendingPackage;

    /**
     * 构造方法
     */
    public WebAppBridge(WebView webView, Context context, MainActivity mainActivity) {
        // The service's listener field is static, so building a second bridge sends all later
        // download callbacks to the newest one.
        webViewRef = new WeakReference<>(webView);
        contextRef = new WeakReference<>(context);
        activity = mainActivity;
        //设置监听
        DownFileService.listener = this;
    }

    /**************************************  JS调用Java 方法 **********************************************/

    @JavascriptInterface
    public String getArgs() {
        return activity.buildParams(0);
    }

    /**
     * 检测app是否安装
     */
    @JavascriptInterface
    public void CheckInstall(String packageName) {
        // Recorded even though this call only checks, so a following InstallAPP downloads and
        // reports under this package.
        pendingPackage = packageName;
        // WebView.loadUrl must run on the UI thread, so the check and the callback are posted
        // there instead of running on the JavaScript bridge thread.
        AppUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (contextRef.get() == null) {
                    return;
                }
                //检测app是否安装
                boolean installed = AppUtils.isApkInstalled(contextRef.get(), packageName);
                //回调给H5
                if (webViewRef.get() != null) {
                    // An installed package yields javascript:CheckInstall_Return(1) and a missing
                    // one yields CheckInstall_Return(0).
                    webViewRef.get().loadUrl("javascript:CheckInstall_Return(" + (installed ? "1)" : "0)"));
                }
            }
        });
    }

    /**
     * 下载APK应用并安装
     */
    @JavascriptInterface
    public void InstallAPP(String downloadUrl) {
        if (contextRef.get() == null) {
            return;
        }

        Log.d("InstallAPP321", "InstallAPP");

        if (TextUtils.isEmpty(downloadUrl)) {

            ToastHelper.showToast(contextRef.get(), "下载地址出错");
            return;
        }

        // The permission dialog appears only when verCodeInMQ is true and storage permissions are
        // lacking; in that case no download starts and the page must call again after permission
        // is granted.
        if (AppUtils.verCodeInMQ() && AppUtils.lacksPermissions(contextRef.get(), Constants.STORAGE_PERMISSIONS)) {
            //判断是否有存储权限
            showPermissionDialog();
        } else {
            //开始下载
            DownFileService.startActionFoo(contextRef.get(), pendingPackage, downloadUrl);
        }
    }

    /**
     * 下载APK应用并安装
     */
    @JavascriptInterface
    public void InstallAPPS(String downloadUrl, String packageName) {

        // Set before the null-context check, so the package is recorded even when the call returns
        // early.
        pendingPackage = packageName;

        if (contextRef.get() == null) {
            return;
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            ToastHelper.showToast(contextRef.get(), "下载地址出错");
            return;
        }
        if (AppUtils.verCodeInMQ() && AppUtils.lacksPermissions(contextRef.get(), Constants.STORAGE_PERMISSIONS)) {
            //判断是否有存储权限
            showPermissionDialog();
        } else {
            //开始下载
            DownFileService.startActionFoo(contextRef.get(), pendingPackage, downloadUrl);
        }
    }

    /**
     * H5启动app 参数packName应用包名
     *
     * @param packageName 包名
     */
    @JavascriptInterface
    public void OpenAPP(String packageName) {
        if (contextRef.get() == null) {
            return;
        }
        //根据包名启动APP应用
        AppUtils.startAppByPackageName(contextRef.get(), packageName);
    }

    @JavascriptInterface
    public String uploadFileCamera(String fileName) {
        activity.takePhoto(fileName);
        // Returns the name it received, not a path produced by the camera.
        return fileName;
    }

    @JavascriptInterface
    public String uploadFileImages(String fileName) {
        activity.pickImageLegacy(fileName);
        return fileName;
    }

    @JavascriptInterface
    public void wechatShareFriendText(String url) {
        activity.shareToWechat(url);
    }

    @JavascriptInterface
    public void wechatShareFriendsImg(String imgUrl) {
        activity.shareImageToMoments(imgUrl);
    }

    @JavascriptInterface
    public void wechatShareFriendImg(String imgUrl) {
        activity.wechatShareFriendImg(imgUrl);
    }

    @JavascriptInterface
    public void qqShareText(String url, String content) {
        activity.shareToQq(url, content);
    }

    @JavascriptInterface
    public void qqShareImg(String imgUrl) {
        activity.shareImageToQq(imgUrl);
    }

    @JavascriptInterface
    public void play(String url) {
        activity.openPlayPage(url);
    }

    @JavascriptInterface
    public boolean contactQQ(String qq) {
        return activity.openQqChat(qq);
    }

    @JavascriptInterface
    public boolean joinQQGroup(String key) {
        return activity.joinQqGroup(key);
    }

    @JavascriptInterface
    public void AuthGetDevice(String key) {
        activity.sendDeviceInfo(key);
    }

    @JavascriptInterface
    public void Browser(String url) {
        if (contextRef.get() == null) {
            return;
        }
        //调用浏览器访问外链
        AppUtils.jumpToBrowser(contextRef.get(), url);
    }

    @JavascriptInterface
    public void permission() {
        //请求权限
        activity.requestStoragePermission();
    }

    @JavascriptInterface
    public void exitAPP() {
        // Ends the whole process immediately, without the activity's normal finish callbacks.
        System.exit(0);
    }

    /**************************************  end **********************************************/


    /**
     * 显示权限申请状况
     */
    public final void showPermissionDialog() {
        // Positive button opens the system permission settings; negative simply dismisses, and
        // neither button starts a download.
        if (contextRef.get() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        builder.setMessage("你还未获取存储权限哦，现在去获取？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.jumpPermissionSetting(contextRef.get());
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void completed(final a_2 task) {

        // A null task returns before both the progress report and the install; otherwise the page
        // first sees setProgress with the value of task.r() and 100.
        if (task != null) {
            AppUtils.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewRef.get() != null) {
                        webViewRef.get().loadUrl("javascript:setProgress('" + task.r().toString() + "',100)");
                    }
                }
            });
        } else {
            return;
        }

        // The install runs on the calling thread, after the UI update has only been posted, so it
        // can start before the page shows 100.
        if (contextRef.get() == null) {
            return;
        }

        //安装app
        activity.installApk(new File(task.P()));

    }

    /**
     * 异常
     */
    @Override
    public void onFailed(final String packageName, Throwable throwable) {

        // Failures are logged for every package, but reported to the page only for the pending
        // one.
        LogUtil.d("AndroidInterface", "onFailed: ->" + throwable.getMessage());
        //检测当前下载的应用包名是否为当前正在下载的APP
        if (TextUtils.equals(pendingPackage, packageName)) {

            //设置下载进度
            AppUtils.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewRef.get() != null) {
                        // -1 marks failure for the page, e.g. setProgress('pkg',-1), and is
                        // followed by a toast.
                        webViewRef.get().loadUrl("javascript:setProgress('" + packageName + "',-1)");
                    }
                }
            });
        } else {
            return;
        }
        if (contextRef.get() == null) {
            return;
        }
        //下载失败
        ToastHelper.showToast(contextRef.get(), "下载失败");

    }

    /**
     * 进度
     */
    @Override
    public void progress(final String packageName, final int p) {
        LogUtil.d("AndroidInterface", "progress: ->" + p + "packName->" + packageName);

        //检测当前下载的应用包名是否为当前正在下载的APP
        if (!TextUtils.equals(pendingPackage, packageName)) {
            return;
        }

        //设置下载进度
        if (p > 0 && p <= 100) {
            AppUtils.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewRef.get() == null) {
                        return;
                    }
                    webViewRef.get().loadUrl("javascript:setProgress('" + packageName + "'," + p + ")");
                }
            });
        }
    }
}
