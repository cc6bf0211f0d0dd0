package com.calredex.kiosk;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import aldedor.PlayRecorder;
import aldedor.PopDatabaseHelper;
import app.cache.CacheManager;
import app.screen.ConfigUpdater;
import com.calredex.kiosk.pop.AldeDorWorker;
import com.calredex.kiosk.telemetry.TelemetryWorker;
import config.Prefs;
import logging.AppLog;

/** Aplicacion: prepara ajustes, cache y registro de reproducciones antes de cualquier componente. */
public final class KioskApp extends Application implements Configuration.Provider {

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
        // Las alarmas de encendido, apagado y reinicio nocturno no sobreviven a un reinicio del equipo.
        ConfigUpdater.apply(this);
        // Sin los manifiestos de las AAR no hay proveedor de arranque: WorkManager se inicia aqui
        // (getInstance usa getWorkManagerConfiguration) y encola los dos trabajos periodicos.
        WorkManager workManager = WorkManager.getInstance(this);
        Constraints online = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        workManager.enqueueUniquePeriodicWork("telemetry", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(TelemetryWorker.class, 15, TimeUnit.MINUTES).setConstraints(online).build());
        workManager.enqueueUniquePeriodicWork("aldedor", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AldeDorWorker.class, 15, TimeUnit.MINUTES).setConstraints(online).build());
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
