package com.callavio.com;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows:
 * mvn -B -ntp -q test -Dtest=AudioplayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {
    @Test
    public void start() throws Exception {
        AndroidSystem system = new AndroidSystem();
        ActivityController<? extends Activity> activity = system.launch();
        system.runUntil(() -> {
            PlaylistStatus status = PlaylistManager.getStatus(activity.get());
            return status == PlaylistStatus.FRESH || status == PlaylistStatus.SAVED;
        });
        for (String text : AndroidSystem.screen(activity.get())) {
            System.out.println(text);
        }
    }
}
