package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    @Test
    public void registersAndShowsTheIntro() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("100001", RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).getString("uc", null));
        Drawer drawer = Robolectric.buildActivity(Drawer.class, intent).setup().get();
        Jobs.settle();
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Init.class, shown.getClass());
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.rl).getVisibility());
    }
}
