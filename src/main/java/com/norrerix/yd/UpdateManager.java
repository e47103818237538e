/*
 * Compares the server's version number with the installed versionCode and, if the user agrees,
 * downloads the package to external storage and opens the system installer on it. checkUpdate does
 * network work off the main thread; showNoticeDialog is for the UI thread. Its positive button
 * shows a non-cancelable progress dialog and starts DownloadThread. That thread posts progress and
 * its result through mHandler, so every view change runs on the main thread.
 */
package com.norrerix.yd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.norrerix.yd.util.TbitHttpClient;

import org.apache.commons.httpclient.methods.GetMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 自动更新：比较服务器上的版本号与本程序的 versionCode，有新版本时下载安装包并打开安装界面
 */
public class UpdateManager {
    private Context mContext;
    /**
     * Bound to the main looper so the download thread, which has no looper, can post view updates.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;

    /** Activity 在 onCreate 之前就创建本对象，所以这里只保存 Context */
    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /** 服务器版本高于本程序的 versionCode 时为 true；会访问网络，不能在主线程调用 */
    public boolean checkUpdate() {
        // If the package lookup fails, versionCode stays 0 and any server version above 0 counts
        // as newer. Server 5 against installed 3 gives true; equal versions give false.
        int versionCode = 0;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TbitHttpClient.getVersion() > versionCode;
    }

    /** 发现新版本的提示框 */
    public void showNoticeDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_findNewVersion)
                .setPositiveButton(R.string.update_updateNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                })
                .setNegativeButton(R.string.update_notUpdate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showDownloadDialog() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        // Not cancelable, so only the runnable posted when the download ends can close it.
        mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.update_downloading)
                .setView(v).setCancelable(false).show();
        // Started only after mProgress and mDownloadDialog are assigned, since the thread's posted
        // runnables read them.
        new DownloadThread().start();
    }

    /** 把安装包下载到外部存储，下载中更新进度条，下载完后打开安装界面 */
    class DownloadThread extends Thread {
        public void run() {
            // A fixed name in the external storage root, so each download overwrites the last.
            final File apkFile = new File(Environment.getExternalStorageDirectory(), "app.apk");
            GetMethod getMethod = new GetMethod(TbitHttpClient.host + "version/android/app.apk");
            boolean done = false;
            try {
                TbitHttpClient.getClient().executeMethod(getMethod);
                final long length = getMethod.getResponseContentLength();
                InputStream in = getMethod.getResponseBodyAsStream();
                FileOutputStream out = new FileOutputStream(apkFile);
                byte[] buf = new byte[4096];
                long count = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    count += n;
                    // Worked out in long arithmetic before the cast, so 2048 of 8192 bytes gives
                    // 25. An unknown or zero length keeps the bar at 0.
                    final int progress = length > 0 ? (int) (count * 100 / length) : 0;
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgress.setProgress(progress);
                        }
                    });
                }
                out.close();
                // The file is written whatever the status, but the installer opens only when the
                // response status was 200.
                done = getMethod.getStatusCode() == 200;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                getMethod.releaseConnection();
            }
            final boolean install = done;
            mHandler.post(new Runnable() {
                public void run() {
                    mDownloadDialog.dismiss();
                    if (install) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        // Lets startActivity run when mContext is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }
}
