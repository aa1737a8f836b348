/*
 * Drives the settings form against GameServer. Each test opens the own profile and then settings,
 * fills fields, taps save, and reads either the toast or the screen that followed. save() resets
 * ShadowToast first, so when no toast appears the form was accepted and the class name of the new
 * fragment is returned instead. lastSave() and requests("user.jsp", "4") show what reached the
 * server, across the avatar and birthday pickers, a gallery upload and the checks that reject a
 * form.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private String me;
    private Drawer drawer;
    /**
     * Root view of the settings fragment, captured once in openSettings; it is only the shown
     * screen until a save opens User.
     */
    private View setting;

    /** The user opens the own profile (which stores the user row Setting reads), then the settings. */
    @Before
    public void openSettings() throws Exception {
        // The reset comes before Jobs.signIn so the signed-in user is not cleared, and Drawer is
        // built afterwards so it starts with that user.
        GameServer.reset();
        me = Jobs.signIn("me");
        drawer = Robolectric.buildActivity(Drawer.class).setup().get();
        Jobs.settle();
        click(drawer.findViewById(R.id.bb_ho));
        click(drawer.findViewById(R.id.bb_se));
        setting = drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getView();
    }

    private static void click(View view) throws Exception {
        view.performClick();
        Jobs.settle();
    }

    private void fill(String un, String fna, String lna, String bi) {
        ((TextView) setting.findViewById(R.id.un)).setText(un);
        ((TextView) setting.findViewById(R.id.fna)).setText(fna);
        ((TextView) setting.findViewById(R.id.lna)).setText(lna);
        ((TextView) setting.findViewById(R.id.bi)).setText(bi);
    }

    /** Taps save; the toast it shows, or the screen that follows. */
    private String save() throws Exception {
        // Without this reset, a toast from an earlier save would be read as the result of this
        // one.
        ShadowToast.reset();
        click(setting.findViewById(R.id.bu));
        String toast = ShadowToast.getTextOfLatestToast();
        // A save that passes its checks shows no toast, so the simple name of the fragment now in
        // R.id.fl is returned, for example "User" once the saved profile opens.
        return toast != null ? toast : drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getClass().getSimpleName();
    }

    private GameServer.Request lastSave() {
        // The newest of the recorded user.jsp requests for on 4; if there are none, get(-1) throws
        // and the test fails.
        List<GameServer.Request> l = GameServer.requests("user.jsp", "4");
        return l.get(l.size() - 1);
    }

    @Test
    public void choosesAnAvatarAndABirthdayAndSavesTheProfile() throws Exception {
        click(setting.findViewById(R.id.im_av));
        DialogFragment avatars = (DialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("AvatarDialogFragment");
        GridView grid = avatars.getView().findViewById(R.id.av_li);
        // Position 1 picks the grid's second avatar; the settings view ph then carries that
        // image's path in its tag, not as text.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Jobs.settle();
        assertEquals("/images/avatar/m2.png", setting.findViewById(R.id.ph).getTag());
        assertNull(drawer.getSupportFragmentManager().findFragmentByTag("AvatarDialogFragment"));
        // Picking an avatar closes AvatarDialogFragment, and the first user.jsp request for on 3
        // is checked for the host it reports.
        assertEquals("203.0.113.7", GameServer.requests("user.jsp", "3").get(0).host());

        click(setting.findViewById(R.id.bi));
        Fragment picker = drawer.getSupportFragmentManager().findFragmentByTag("DatePickerDialogFragment");
        ((DatePicker) picker.getView().findViewById(R.id.da)).updateDate(1990, 4, 7);
        click(picker.getView().findViewById(R.id.bu));
        // DatePicker months count from 0, so updateDate with 4 gives May and the field reads
        // 1990-05-07.
        assertEquals("1990-05-07", ((TextView) setting.findViewById(R.id.bi)).getText().toString());

        ((TextView) setting.findViewById(R.id.un)).setText("zed_one");
        ((TextView) setting.findViewById(R.id.fna)).setText("Zed");
        ((TextView) setting.findViewById(R.id.lna)).setText("One");
        // The avatar path goes out as ph, and no upoload.php request is made for a built-in
        // avatar.
        assertEquals("User", save());
        GameServer.Request saved = lastSave();
        assertEquals("zed_one", saved.get("un"));
        assertEquals("1990-05-07", saved.get("bi"));
        assertEquals("/images/avatar/m2.png", saved.get("ph"));
        assertEquals(0, GameServer.requests("upoload.php").size());
        View user = drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getView();
        // The profile joins the saved first and last names with a space and shows the username
        // after @.
        assertEquals("Zed One", ((TextView) user.findViewById(R.id.una)).getText().toString());
        assertEquals("@zed_one", ((TextView) user.findViewById(R.id.un)).getText().toString());
    }

    @Test
    public void uploadsAPhotoFromTheGallery() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 7 by 7 PNG is registered for the content URI, so the image picked below can be
        // opened from the ContentResolver.
        Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(drawer.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        click(setting.findViewById(R.id.up_im_ga));
        // The gallery button starts an ACTION_PICK activity for a result; receiveResult hands the
        // picked URI back to that same request, as a gallery would.
        Intent gallery = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(drawer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Jobs.settle();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.de_im).getVisibility());
        fill("zed_one", "Zed", "One", "1990-05-07");
        assertEquals("User", save());
        GameServer.Request upload = GameServer.requests("upoload.php").get(0);
        // The uploaded file's name im is what the save sends as ph, and afterwards user.jsp on 2
        // serves it as /images/user/ followed by that name.
        assertEquals(upload.get("im"), lastSave().get("ph"));
        assertEquals("/images/user/" + upload.get("im"), new JSONObject(GameServer.call("user.jsp", "on", "2", "uc", me)).getString("ph"));
    }

    @Test
    public void refusesShortNamesAMissingBirthdayAndNamesTheServerRefuses() throws Exception {
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        // A second user already holds the username taken, for the last case below.
        GameServer.call("user.jsp", "on", "4", "uc", other, "un", "taken");
        fill("z", "Zed", "One", "1990-05-07");
        assertEquals("The username needs at least 2 letters or digits", save());
        fill("zed_one", "Z", "One", "1990-05-07");
        assertEquals("The first name needs at least 2 letters", save());
        fill("zed_one", "Zed", "O", "1990-05-07");
        assertEquals("The last name needs at least 2 letters", save());
        fill("zed_one", "Zed", "One", "");
        assertEquals("Please choose your birthday", save());
        // The first four cases are refused by toast before any request is sent, so user.jsp on 4
        // still has 0 requests.
        assertEquals(0, GameServer.requests("user.jsp", "4").size());
        // zed one gets the same message as z, yet it does reach the server: together with Taken it
        // makes up the 2 requests for on 4 counted at the end.
        fill("zed one", "Zed", "One", "1990-05-07");
        assertEquals("The username needs at least 2 letters or digits", save());
        // Taken differs from the stored taken only in case and is still refused.
        fill("Taken", "Zed", "One", "1990-05-07");
        assertEquals("This username is already taken", save());
        assertEquals(2, GameServer.requests("user.jsp", "4").size());
    }
}
