/*
 * Holds the current advertisement list as a lazily created singleton, splits it by material type
 * into screen, home and pay lists, and keeps a local video folder in step with it. setData
 * replaces the list, deletes cached files whose names no video entry produces any more, then
 * starts a download for each video entry that has no non-empty local file. Each entry, whether
 * downloaded, skipped or failed, decrements one shared counter, and at zero an ad refresh event
 * goes out through the App instance. Cleanup, download and getLocalVideoPath all derive the file
 * name through getFileNameFromUrl, so they agree on one local name per bean.
 */
package com.alvara.jiahemachine.common;

import android.util.Log;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.bean.AdvertisementBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MachineAdvertisementDataUtil {
    /**
     * Last list given to setData, stored as the same reference the caller passed.
     */
    private List<AdvertisementBean> mAdvertisementBeansList;
    /**
     * The three category lists stay null until setData gets a non-empty list, and go back to null
     * when it gets an empty one.
     */
    private List<AdvertisementBean> mAdvertisementHomeList;
    private List<AdvertisementBean> mAdvertisementScreenList;
    private List<AdvertisementBean> mAdvertisementPayList;
    
    // 待下载的视频列表
    private List<AdvertisementBean> mVideosToDownload = new ArrayList<>();
    // 正在下载的任务计数
    private int mDownloadingCount = 0;

    private static MachineAdvertisementDataUtil mInstance;
    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static MachineAdvertisementDataUtil getInstance() {
        if (mInstance == null) {
            mInstance = new MachineAdvertisementDataUtil();
        }
        return mInstance;
    }

    /**
     * An empty list nulls the category lists, clears the queue and returns before cleanup and
     * download, so cached videos are kept and no refresh event is sent; a null list throws
     * NullPointerException at isEmpty.
     */
    public void setData(List<AdvertisementBean> advertisementBeansList){
        this.mAdvertisementBeansList = advertisementBeansList;
        if (advertisementBeansList.isEmpty()) {
            mAdvertisementHomeList = null;
            mAdvertisementScreenList = null;
            mAdvertisementPayList = null;
            mVideosToDownload.clear();
            return;
        }
        
        mAdvertisementHomeList = new ArrayList<>();
        mAdvertisementScreenList = new ArrayList<>();
        mAdvertisementPayList = new ArrayList<>();
        mVideosToDownload.clear();
        
        // 收集远端视频文件名列表，用于清理本地多余文件
        Set<String> remoteVideoFileNames = new HashSet<>();
        
        // The three type checks are independent: a bean matching none of 101, 102 or 103 joins no
        // category list but can still be queued when its media type marks a video.
        for (AdvertisementBean bean : mAdvertisementBeansList) {
            if (bean.getMaterial_type() == 101){
                mAdvertisementScreenList.add(bean);
            }
            if (bean.getMaterial_type() == 102){
                mAdvertisementHomeList.add(bean);
            }
            if (bean.getMaterial_type() == 103){
                mAdvertisementPayList.add(bean);
            }
            
            // 检查是否需要下载视频
            if (bean.getMedia_type() == 2) {
                mVideosToDownload.add(bean);
                // Cleanup runs only after this loop has collected every remote name; when no bean
                // is a video the set is empty and every plain file in the video folder is deleted.
                String fileName = getFileNameFromUrl(bean.getFile_url(), bean.getId());
                remoteVideoFileNames.add(fileName);
            }
        }
        
        // 清理不在远端列表中的本地视频文件
        cleanupUnusedVideos(remoteVideoFileNames);
        
        // 开始处理下载队列
        downloadVideosFromQueue();
    }
    
    /**
     * 从下载队列中依次下载视频
     */
    private void downloadVideosFromQueue() {
        // An empty queue still sends the refresh event at once, so listeners hear back even when
        // there is nothing to fetch.
        if (mVideosToDownload.isEmpty()) {
            Log.d("AdvertisementDataUtil", "待下载列表为空，无需下载");
            notifyDownloadComplete();
            return;
        }
        
        Log.d("AdvertisementDataUtil", "开始处理待下载视频列表，共" + mVideosToDownload.size() + "个");
        // Set to the number of queued beans before the tasks start; each queued bean then reports
        // back once through checkAllDownloadsComplete, downloaded or not.
        mDownloadingCount = mVideosToDownload.size();
        
        // 为列表中的每个视频创建下载任务
        for (AdvertisementBean bean : mVideosToDownload) {
            // Beans with an empty URL or an existing file report back before this call returns;
            // the others report back from their download callback.
            downloadVideoIfNeeded(bean);
        }
    }
    
    /**
     * 清理本地视频文件中不在远端列表中的文件
     * @param remoteVideoFileNames 远端视频文件名集合
     */
    private void cleanupUnusedVideos(Set<String> remoteVideoFileNames) {
        // A missing folder or a listing that fails returns without deleting anything.
        File videoDir = AppFileUtil.getVideoDir();
        if (!videoDir.exists()) {
            return;
        }
        
        File[] localFiles = videoDir.listFiles();
        if (localFiles == null) {
            return;
        }
        
        for (File localFile : localFiles) {
            // Subfolders are never touched; only plain files are matched by name, e.g. with a.mp4
            // cached and the new list naming only b.mp4, a.mp4 is deleted.
            if (localFile.isFile()) {
                String localFileName = localFile.getName();
                // 如果本地文件不在远端列表中，删除它
                if (!remoteVideoFileNames.contains(localFileName)) {
                    boolean deleted = localFile.delete();
                    Log.d("AdvertisementDataUtil", "删除未使用的视频文件: " + localFileName + " - " + (deleted ? "成功" : "失败"));
                }
            }
        }
    }
    
    /**
     * 检查视频是否需要下载，如果需要则下载到固定目录
     */
    private void downloadVideoIfNeeded(AdvertisementBean bean) {
        String videoUrl = bean.getFile_url();
        // An empty URL still counts as finished, so the counter can reach zero and the refresh
        // event is not held back.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Log.e("AdvertisementDataUtil", "视频URL为空，无法下载");
            checkAllDownloadsComplete();
            return;
        }
        
        File videoDir = AppFileUtil.getVideoDir();
        String fileName = getFileNameFromUrl(videoUrl, bean.getId());
        File videoFile = new File(videoDir, fileName);
        
        // 检查视频是否已存在
        if (videoFile.exists() && videoFile.length() > 0) {
            Log.d("AdvertisementDataUtil", "视频已存在，跳过下载: " + videoFile.getAbsolutePath());
            checkAllDownloadsComplete();
            return;
        }
        
        Log.d("AdvertisementDataUtil", "开始下载视频: " + videoUrl + " (正在下载数: " + mDownloadingCount + ")");
        
        // 下载视频到固定目录
        new VideoDownloadUtil(videoFile, result -> {
            if (result != null && result.exists()) {
                Log.d("AdvertisementDataUtil", "视频下载完成: " + result.getAbsolutePath());
            } else {
                Log.e("AdvertisementDataUtil", "视频下载失败");
            }
            checkAllDownloadsComplete();
        }).execute(videoUrl);
    }
    
    /**
     * 检查所有下载任务是否完成，如果完成则通知刷新
     */
    private synchronized void checkAllDownloadsComplete() {
        mDownloadingCount--;
        Log.d("AdvertisementDataUtil", "下载完成，剩余下载任务数: " + mDownloadingCount);
        
        if (mDownloadingCount <= 0) {
            notifyDownloadComplete();
        }
    }
    
    /**
     * 通知下载完成，发送刷新事件
     */
    private void notifyDownloadComplete() {
        Log.d("AdvertisementDataUtil", "所有视频下载完成，发送刷新事件");
        // Without an App instance no event is sent.
        if (App.getInstance() != null) {
            App.getInstance().sendAdRefreshEvent();
        }
    }
    
    /**
     * 从URL中提取文件名
     */
    private String getFileNameFromUrl(String url, int defaultId) {
        // Example: "a/b/ad1.mp4?v=3" becomes "ad1.mp4?v=3", then "ad1.mp4". "a/play?id=7" with
        // bean id 12 gives "play", which has no dot, so "video_12.mp4" is used. A null URL throws
        // inside the try and gets the same fallback. Two beans whose URLs end in the same name
        // share one local file.
        try {
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            if (fileName.contains("?")) {
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }
            if (fileName.isEmpty() || !fileName.contains(".")) {
                fileName = "video_" + defaultId + ".mp4";
            }
            return fileName;
        } catch (Exception e) {
            return "video_" + defaultId + ".mp4";
        }
    }

    /**
     * 获取视频的本地路径
     * 如果本地存在且有效则返回本地路径，否则返回null
     */
    public String getLocalVideoPath(AdvertisementBean bean) {
        // Only video beans are looked up. Null means the file is not cached yet, so callers must
        // fall back to another source.
        if (bean == null || bean.getMedia_type() != 2) {
            return null;
        }
        
        String videoUrl = bean.getFile_url();
        if (videoUrl == null || videoUrl.isEmpty()) {
            return null;
        }
        
        File videoDir = AppFileUtil.getVideoDir();
        String fileName = getFileNameFromUrl(videoUrl, bean.getId());
        File videoFile = new File(videoDir, fileName);
        
        if (videoFile.exists() && videoFile.length() > 0) {
            return videoFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Index of the pay ad returned last, -1 before the first call. setData does not reset it, so
     * after a list change the rotation continues from the old index.
     */
    private int flagPayDisplay = -1;
    /**
     * Rotates through the pay list: with three ads, calls return indexes 0, 1, 2, 0. If the list
     * shrinks from five to two while the index is 4, the next call computes 5, which is at least
     * 2, so it wraps to 0.
     */
    public AdvertisementBean getNextPayAdvertisement() {
        if (mAdvertisementPayList == null || mAdvertisementPayList.isEmpty()) {
            return null;
        }
        flagPayDisplay++;
        if (flagPayDisplay >= mAdvertisementPayList.size()) {
            flagPayDisplay = 0;
        }
        return mAdvertisementPayList.get(flagPayDisplay);
    }

    /**
     * These getters return the internal lists themselves, or null when setData last got an empty
     * list or has not run.
     */
    public List<AdvertisementBean> getAdvertisementHomeList() {
        return mAdvertisementHomeList;
    }

    public List<AdvertisementBean> getAdvertisementPayList() {
        return mAdvertisementPayList;
    }

    public List<AdvertisementBean> getAdvertisementScreenList() {
        return mAdvertisementScreenList;
    }
}
