/*
 * Sends one image file as a multipart/form-data POST and returns the server's response body.
 * getMimeType chooses the part's Content-Type from the file name, and uploadFile writes the
 * boundary line, part headers, raw file bytes and closing boundary by hand. The reply is read only
 * on HTTP 200. Any other status, an IOException or a null file leaves the result as "error".
 */
package app.util;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FileUploader {

    public static String getMimeType(File file) {
        // Any name not ending in "png" or "PNG" stays jpeg: "a.PNG" gives image/png, while "a.gif"
        // and "a.JPG" both give image/jpeg; the check has no dot, so a name like "xpng" also
        // counts.
        String mType = "image/jpeg";  // 设置默认值
        String fileName = file.getName();
        //图片格式
        if (fileName.endsWith("png") || fileName.endsWith("PNG")) {
            mType = "image/png";
        } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
            mType = "image/jpeg";
        }
        return mType;
    }

    /**
     * Android上传文件到服务器
     *
     * @param file       需要上传的文件
     * @param requestUrl 请求的url
     * @return 返回响应的内容
     */
    public static String uploadFile(File file, String requestUrl) {
        String result = "error";
        // A random UUID makes it unlikely that the file bytes contain the boundary text.
        String BOUNDARY = UUID.randomUUID().toString(); //边界标识   随机生成
        String CHARSET = "utf-8";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20 * 1000); //超时时间
            conn.setConnectTimeout(20 * 1000);

            conn.setDoInput(true);  //获取输入流
            conn.setDoOutput(true); //获取输出流
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            // The declared boundary is "----" plus the UUID, and multipart delimiters add two
            // dashes in front, which is why the body lines below start with six dashes.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=----"
                    + BOUNDARY);
            //处理连接
            conn.connect();

            // With a null file the connection is still opened, but nothing is written and no
            // status is read, so "error" is returned.
            if (file != null) {
                /**
                 * 当文件不为空，把文件包装并且上传
                 */
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                String mimeType = getMimeType(file);

                StringBuilder sb = new StringBuilder();
                sb.append("------").append(BOUNDARY).append("\r\n");
                // The server receives the file under the field name file_name; the filename is
                // inserted without escaping.
                sb.append("Content-Disposition: form-data; name=\"file_name\"; filename=\"");
                sb.append(file.getName()).append("\"\r\n");
                sb.append("Content-Type: ").append(mimeType).append("\r\n");
                sb.append("\r\n");
                String params = sb.toString();    //请求的参数
                dos.writeBytes(params);
                //开始写图片的内容
                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = fis.read(buffer)) != -1) {
                        Log.e("uploadDebug", "len:" + len);
                        dos.write(buffer, 0, len);
                    }
                }

                // This CRLF ends the file data before the closing delimiter, which carries a
                // trailing "--" to mark the last part.
                dos.write("\r\n".getBytes());

                //最后一个结束边界标识
                String endTag = "------" + BOUNDARY + "--\r\n";
                dos.write(endTag.getBytes());

                dos.flush();//强制清空缓冲区
                dos.close();
                // Asking for the status sends the completed request; the body is then decoded as
                // UTF-8 one character at a time.
                int res = conn.getResponseCode();
                if (res == HttpURLConnection.HTTP_OK) {
                    InputStreamReader input = new InputStreamReader(conn.getInputStream(), CHARSET);
                    StringBuilder sb1 = new StringBuilder();
                    int c;
                    while ((c = input.read()) != -1) {
                        sb1.append((char) c);
                    }
                    input.close();

                    result = sb1.toString();   //得到服务器端返回的数据

                    Log.i("uploadFile", "result------------------>>" + result);
                }

                Log.e("uploadFile", "res:" + res);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }
}
