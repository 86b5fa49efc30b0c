/* Stand-in for the offerwall SDK, which no registry serves. */
package com.xianwan.sdklibrary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import b.b.a.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFileService extends IntentService {

    public static onDownloadListener listener;

    public interface onDownloadListener {
        void completed(a_2 task);

        void onFailed(String packageName, Throwable throwable);

        void progress(String packageName, int p);
    }

    public DownFileService() {
        super("DownFileService");
    }

    public static void startActionFoo(Context context, String packageName, String url) {
        context.startService(new Intent(context, DownFileService.class)
                .putExtra("packageName", packageName).putExtra("url", url));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        File file = new File(getCacheDir(), packageName + ".apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
            long total = conn.getContentLengthLong();
            long done = 0;
            int last = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    done += len;
                    int p = (int) (done * 100 / total);
                    if (p > last) {
                        last = p;
                        listener.progress(packageName, p);
                    }
                }
            }
        } catch (Exception e) {
            listener.onFailed(packageName, e);
            return;
        }
        listener.completed(new a_2(packageName, file.getPath()));
    }
}
