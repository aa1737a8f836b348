/*
 * Helpers that drive Robolectric's paused main looper and the AsyncTask serial executor by hand,
 * so app work completes at known points in a test. settle repeats three steps: advance the clock,
 * drain the background queue, deliver the results. loadInProgress and leaveAndReturnWhileLoading
 * stop part way, to catch a screen while it is still loading. signIn stores the user code where
 * the app reads it.
 */
package com.rensabex.celebrity;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import gameserver.GameServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Helpers the tests share: let the app's queued work run to its end. */
final class Jobs {

    private Jobs() {
    }

    /** Runs the main looper and the AsyncTasks the app queued until both are quiet, letting the clock move by step each round. */
    static void settle(Duration step) throws Exception {
        // Runs a fixed thirty rounds, because a result delivered in one round may queue a new task
        // that only the next round runs. With the default 600 ms step, one settle moves the clock
        // by 18 seconds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            runTasks();
            // This second idle delivers, on the main looper, the results the tasks just posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the AsyncTasks queued so far have run in the background; their results stay undelivered on the main looper. */
    private static void runTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker is done, every
        // task queued before it has finished. A task that hangs makes get throw a TimeoutException
        // after 20 seconds.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
    }

    /** Lets a tap's transaction and the load its screen posts start, and its AsyncTask fetch, without delivering the result: a page still loading. */
    static void loadInProgress() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        runTasks();
    }

    static void settle() throws Exception {
        settle(Duration.ofMillis(600));
    }

    /** Holds the AsyncTask queue while the work a tap posted starts, so its tasks are still running when the user leaves the activity and comes back; then lets all finish. */
    static void leaveAndReturnWhileLoading(ActivityController<?> activity) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks the serial executor until the latch opens, so every task queued after
        // it stays pending through the pause and resume.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Opening the latch lets the held tasks run, and settle then delivers their results to the
        // resumed activity.
        held.countDown();
        settle();
    }

    /** Registers a device with the game-server stand-in and keeps the user code it gets, as the app does. */
    static String signIn(String deviceId) {
        String userCode = GameServer.call("user.jsp", "on", "1", "did", deviceId);
        // commit writes synchronously, so a Drawer built right after this call already sees uc.
        RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).edit().putString("uc", userCode).commit();
        return userCode;
    }
}
