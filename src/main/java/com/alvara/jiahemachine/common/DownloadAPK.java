/*
 * Downloads a file from the URL given to execute into a fixed app.apk under the external storage
 * directory, shows percent progress in a ProgressDialog and then hands the file to the listener.
 * doInBackground does the transfer off the UI thread and keeps the result in the file field.
 * onProgressUpdate and onPostExecute run on the UI thread, so the dialog is only touched there. A
 * failed download leaves file null, which skips the listener; the String result is always null.
 */
package com.alvara.jiahemachine.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载线程
 */
public class DownloadAPK extends AsyncTask<String, Integer, String> {

    ProgressDialog progressDialog;//进度条
    File file;//下载文件

    private OnDownloadListener onDownloadListener;

    public interface OnDownloadListener {
        void onFinish(File file);
    }

    public DownloadAPK(ProgressDialog progressDialog, OnDownloadListener onDownloadListener) {
        super();
        this.progressDialog = progressDialog;
        this.onDownloadListener = onDownloadListener;

    }

    @Override
    protected String doInBackground(String... params) {

        try {
            // Only the first execute argument is read. A malformed URL throws
            // MalformedURLException, an IOException, which lands in the outer catch with file set
            // to null.
            URL url = new URL(params[0]);
            URLConnection conne = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) conne;
            //设置http连接属性
            conn.setRequestMethod("GET"); //可以省略，因为默认值就是GET
            conn.setConnectTimeout(5000); //网络连接超时时间


            // getContentLength returns -1 when the server sends no length, and then no progress is
            // published below.
            int length = conne.getContentLength();
            BufferedInputStream bis = new BufferedInputStream(conne.getInputStream());

            FileOutputStream fileOutputStream = null;

            try {
                String rootPath = Environment.getExternalStorageDirectory().getPath() + "/JiaHeMachine/";
                String name = "app.apk";
                // The FileOutputStream opened below truncates an existing app.apk, so each
                // download replaces the last one instead of appending to it.
                file = new File(rootPath + name);
                if (!file.exists()) {
                    if (!file.getParentFile().exists()) {//若目标文件的父目录不存在，则对目标文件父目录进行创建
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                }

                // total is a long so total * 100 stays in range for large files; e.g. 500,000 of
                // 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25 percent.
                long total = 0; //下载文件总字节数
                byte[] buffer = new byte[1024 * 4]; //临时存放数据的字节数组
                int count; //每次读取的字节数量
                fileOutputStream = new FileOutputStream(file); //指向写文件类
                while ((count = bis.read(buffer)) != -1) {
                    total += count; //累计读取大小，该值除以文件大小乘以100，即为文件下载百分比，可用于做下载进度

                    if (length > 0) {
                        publishProgress((int) (total * 100 / length));  //把总的进度条分为100分，即为了计算一份所占百分比
                    }
                    fileOutputStream.write(buffer, 0, count);
                    fileOutputStream.flush();
                }
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // 下载未完成, 不交给安装
                file = null;
            } finally {
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Opening the connection or its stream failed before any data was written, so
            // onPostExecute skips the listener.
            file = null;
        }


        // The outcome travels only through the file field.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress(values[0]);//根据传来的进度更新progress进度

    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The dialog is dismissed on success and on failure alike, before the listener runs.
        progressDialog.dismiss();
        if( null != onDownloadListener && null != file){
            onDownloadListener.onFinish(file);
        }
    }
}
