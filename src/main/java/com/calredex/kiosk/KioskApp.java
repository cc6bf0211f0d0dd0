package com.calredex.kiosk;

import android.app.Application;

import java.io.File;

import aldedor.PlayRecorder;
import aldedor.PopDatabaseHelper;
import app.cache.CacheManager;
import config.Prefs;
import logging.AppLog;

/** Aplicacion: prepara ajustes, cache y registro de reproducciones antes de cualquier componente. */
public final class KioskApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.sp = getSharedPreferences("calredex_kiosk", MODE_PRIVATE);
        CacheManager.appContext = this;
        File cacheDir = new File(getFilesDir(), "media_cache");
        cacheDir.mkdirs();
        CacheManager.dir = cacheDir;
        PlayRecorder.helper = new PopDatabaseHelper(this, "pop.db", null, 2);
        AppLog.info("Aplicacion iniciada");
    }
}
