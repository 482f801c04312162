package com.bravidor.dating;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class TapOnApplication extends Application {
    public DatabaseHelper databaseHelper;
    public static void initImageLoader(Context context) {

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .a(5)
                .b(3)
                .c(4000000)
                .memoryCache(new com.c.a.a.b.a.a(2 * 1000 * 1000))
                .a()
                .b(new com.c.a.a.a.b.c())
                .d(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .b()
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .a()
                .a(new com.c.a.a.a.b.c());

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);

    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());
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
        databaseHelper.close();
    }
}
