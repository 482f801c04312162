/*
 * Sets up the whole process before any activity runs: it configures the shared ImageLoader
 * singleton and creates, copies in and opens the DatabaseHelper, which activities then get through
 * getDatabaseHelper.
 */
package com.bravidor.dating;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class TapOnApplication extends Application {
    public DatabaseHelper databaseHelper;
    public static void initImageLoader(Context context) {

        // Five worker threads at priority 3, an LRU memory cache of 2,000,000 bytes, MD5-hashed
        // disk file names, a 50 MiB (52,428,800 byte) disk cache, and LIFO order so the most
        // recently requested image loads first.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .threadPriority(3)
                .memoryCacheSize(4000000)
                .memoryCache(new LruMemoryCache(2 * 1000 * 1000))
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator());

        ImageLoaderConfiguration config = builder.build();
        // init must run before any getInstance().displayImage call, so it runs here in
        // Application.onCreate, before HelpFragment uses the loader.
        ImageLoader.getInstance().init(config);

    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate so that classes stored in them can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());
        // Copy, then open; if the copy throws, openDatabase is skipped, the helper's database
        // field stays null, and the error is only printed.
        try {
            databaseHelper.createDatabase();
            databaseHelper.openDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes through SQLiteOpenHelper.close; the platform calls onTerminate only in emulated
        // process environments.
        databaseHelper.close();
    }
}
