package com.rensabex.celebrity;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import gameserver.GameServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Helpers the job tests share: let the app's queued work run to its end. */
final class Jobs {

    private Jobs() {
    }

    /** Runs the main looper and the AsyncTasks the app queued until both are quiet, letting the clock move by step each round. */
    static void settle(Duration step) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void settle() throws Exception {
        settle(Duration.ofMillis(600));
    }

    /** Registers a device with the game-server stand-in and keeps the user code it gets, as the app does. */
    static String signIn(String deviceId) {
        String userCode = GameServer.call("user.jsp", "on", "1", "did", deviceId);
        RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).edit().putString("uc", userCode).commit();
        return userCode;
    }
}
