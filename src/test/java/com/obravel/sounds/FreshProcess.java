package com.obravel.sounds;

import androidx.core.content.FileProvider;

import com.liulishuo.okdownload.OkDownload;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

import app.connect.probe.AppInfoHolder;
import app.connect.probe.DownloadDatabase;
import app.connect.probe.UsageStats;
import standin.SiteServer;

/**
 * Robolectric makes a new Application for every test in one JVM. A device makes one per process, so what
 * the last test left running, and the app-wide singletons, are dropped before each test's app is made.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // The server is stopped first, so its port is free and each test starts its own server.
        SiteServer.stop();
        // shutdownNow interrupts the threads a previous test left running, so they cannot report
        // into the new app.
        if (DownloadQueueService.executor != null) DownloadQueueService.executor.shutdownNow();
        try {
            clear(OkDownload.class, "singleton");
            clear(DownloadDatabase.class, "instance");
            // FileProvider keeps its path strategies in a static cache keyed by authority; a kept
            // entry would still point at the previous app's directories.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that cannot be cleared fails setup instead of letting the test run on
            // left-over state.
            throw new IllegalStateException(e);
        }
        AppInfoHolder.instance = null;
        UsageStats.instance = null;
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so the receiver is null.
        field.set(null, null);
    }
}
