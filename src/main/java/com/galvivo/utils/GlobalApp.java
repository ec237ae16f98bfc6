/*
 * Sets up the app's shared parts when the process starts, and keeps the application context in a
 * static field for code that has no context of its own. onCreate must run before the static
 * getters here are used, since getContext and getInteger read the field it sets. Plug-in providers
 * are registered before Aria is set up.
 */
package com.galvivo.utils;

import android.app.Application;
import android.content.Context;

import com.galvivo.download.aria.AriaDownloadHandler;
import com.galvivo.global.GlobalConfig;
import com.galvivo.plugin.ComponentManager;
import com.galvivo.plugin.provider.ICastProvider;
import com.galvivo.plugin.provider.IDanmuManagerProvider;
import com.galvivo.plugin.provider.IThunderProvider;
import com.galvivo.stub.CastDeviceStub;
import com.galvivo.stub.DanmuProviderStub;
import com.galvivo.stub.ThunderEngineStub;

/**
 * The application: holds the context and the px size of 1 dp, and joins the app's parts at start
 * (the config, Aria and the providers of the plug-ins).
 */
public class GlobalApp extends Application {

    private static Context context;

    public static int dpUnit = 1;

    public static Context getContext() {
        return context;
    }

    public static int getInteger(int resId) {
        return context.getResources().getInteger(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because SPTools and the other helpers read it through getContext.
        context = this;
        // Density rounded to whole pixels: 2.75 gives 3, and 1.5 gives 2.
        dpUnit = Math.round(getResources().getDisplayMetrics().density);
        GlobalConfig.init(this);
        ComponentManager manager = ComponentManager.getInstance();
        manager.register(IThunderProvider.class, new ThunderEngineStub(this));
        manager.register(ICastProvider.class, new CastDeviceStub());
        manager.register(IDanmuManagerProvider.class, new DanmuProviderStub());
        AriaDownloadHandler.getInstance().init(this);
    }
}
