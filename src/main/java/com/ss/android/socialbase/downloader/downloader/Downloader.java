/*
 * Holds one shared Downloader and feeds configuration into ServiceLocator. getInstance creates it
 * lazily with defaults, while init or initOrCover create it from a builder. A builder given after
 * creation is registered only if ServiceLocator is not yet initialized, or overrides it when cover
 * is true.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadTask;

public class Downloader extends BaseDownloader {

    static {
        // Runs on class load, so defaults are registered before any instance exists.
        ServiceLocator.register(new DefaultProvider());
    }

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile Downloader instance = null;

    private Downloader(){}

    Downloader(DownloaderBuilder downloaderBuilder) {
        super();
        ServiceLocator.register(downloaderBuilder);
    }

    /**
     * 获取下载的单例
     * @return 下载的单例
     */
    public static Downloader getInstance(Context context) {
        if(instance == null){
            synchronized (Downloader.class) {
                if(instance == null){
                    // Only the first caller's context is stored; later contexts are ignored.
                    ServiceLocator.setContext(context);
                    instance = new Downloader();
                }
            }
        }
        return instance;
    }

    public static void init(DownloaderBuilder downloaderBuilder) {
        synchronized (Downloader.class) {
            // Passing false means init never replaces an already initialized ServiceLocator.
            initOrCover(downloaderBuilder, false);
        }
    }

    public static void initOrCover(DownloaderBuilder downloaderBuilder, boolean cover) {
        synchronized (Downloader.class) {
            // A null builder is silently ignored in every case.
            if(downloaderBuilder != null) {
                if (instance == null) {
                    instance = downloaderBuilder.build();
                } else if(!ServiceLocator.isInitialized()) {
                    ServiceLocator.register(downloaderBuilder);
                } else if(cover) {
                    ServiceLocator.override(downloaderBuilder);
                }
            }
        }
    }

    public static DownloadTask with(final Context context) {
        return BaseDownloader.with(context);
    }
}
