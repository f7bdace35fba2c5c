package com.callavio.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric, which records started and bound
 * services but creates none: a new process (the app's static state cleared), external storage
 * mounted, each service created once and handed every intent started for it, a bound service's
 * binder handed to its client, and the main looper run.
 */
final class AndroidSystem {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AndroidSystem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "audioCacheMaps");
        PlaylistManager.setPlaylist(null);
        AudioService.playlist = null;
        shadowOf(app).clearStartedServices();
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The service of that class, created at its first use.
     */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /**
     * Creates the service for a client's bind, which then gets its binder.
     */
    <T extends Service> T bindable(Class<T> cls) {
        Intent intent = new Intent(app, cls);
        T service = service(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        bindIntents.add(intent);
        return service;
    }

    /**
     * Hands each started intent to its service, then runs the main looper for a millisecond,
     * which lets the screen draw a frame.
     */
    void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!isBindIntent(intent)) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs until the condition holds, as the background threads finish their work.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The local broadcasts of those actions, as they arrive.
     */
    List<Intent> broadcasts(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Starts the app from its launcher intent, as the home screen does.
     */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // the app binds the audio cache, which the system creates for that bind
        bindable(AudioCacheService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /**
     * Ends the process: its activity and services are destroyed.
     */
    void stop(ActivityController<? extends Activity> activity) {
        activity.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        run();
        services.clear();
    }

    /**
     * The texts shown: the activity's, then the latest dialog's, then the latest toast's.
     */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        addTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            addTexts(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getLatestToast() != null) {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
