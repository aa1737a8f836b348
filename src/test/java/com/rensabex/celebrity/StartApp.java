/*
 * Not an assertion test. It starts MainActivity under Robolectric, follows the Intent MainActivity
 * launches into Drawer if it launches one, and prints where it ended. With no Intent it reports
 * whether the retry view re is visible; otherwise it prints the fragment in R.id.fl and whether
 * that fragment is Init with rl visible.
 */
package com.rensabex.celebrity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does, under Robolectric against the game-server stand-in, and says
 * which screen it reached: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // GameServer.start is called here instead of the reset the other tests use.
        GameServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) {
            System.out.println("Reached: MainActivity (no user code; retry shown: " + (main.findViewById(R.id.re).getVisibility() == View.VISIBLE) + ")");
            return;
        }
        Drawer drawer = Robolectric.buildActivity(Drawer.class, intent).setup().get();
        Jobs.settle();
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        boolean intro = shown instanceof Init && shown.getView().findViewById(R.id.rl).getVisibility() == View.VISIBLE;
        System.out.println("Reached: MainActivity -> Drawer -> " + shown.getClass().getSimpleName() + (intro ? " (intro screen with its start button)" : ""));
    }
}
