/*
 * Covers app start and the pet's basic life: MainActivity loading the menu page into a WebView
 * with a MenuBridge registered as "DS", toggling the pet service through that bridge, the boot
 * receiver, pet interactions counted in Prefs, the share content provider, and migration of an old
 * preference store. menu() reaches the WebView through the content view. Its shadow gives the
 * tests the bridge object, the last loaded URL and the last JavaScript pushed into the page.
 * Service starts and stops are read from the application shadow's queues of started and stopped
 * services.
 */
package com.ds.dspet;

import static com.ds.dspet.TestSupport.byText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noPet() {
        // the flag is static: a service another test created is not running here
        PetService.running = false;
    }

    private static ShadowWebView menu(MainActivity act) {
        // Assumes the menu WebView is the first child of android.R.id.content; a layout that wraps
        // it would break this cast.
        return shadowOf((WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void launchLoadsMenuWithBridge() throws Exception {
        TestSupport.stubs();
        // setup() runs the activity through create, start and resume.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = menu(act);
        assertEquals("file:///android_asset/menu.html", web.getLastLoadedUrl());
        // getState returns JSON; a fresh install has the pet off, theme 0, the default name, day
        // 1, level 1, chat off and official false.
        JSONObject st = new JSONObject(((MenuBridge) web.getJavascriptInterface("DS")).getState());
        assertFalse(st.getBoolean("petOn"));
        assertEquals(0, st.getInt("theme"));
        assertEquals("小鲸", st.getString("name"));
        assertEquals(1, st.getInt("days"));
        assertEquals(1, st.getInt("level"));
        assertFalse(st.getBoolean("chatOn"));
        assertFalse(st.getBoolean("official"));
        try (InputStream in = act.getAssets().open("menu.html")) { assertTrue(in.read() > 0); }
    }

    @Test
    public void togglePetAsksForOverlayThenStartsAndStops() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuBridge ds = (MenuBridge) menu(act).getJavascriptInterface("DS");
        // Without overlay permission, togglePet sends the user to the system overlay settings for
        // this package and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        ds.togglePet();
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.ds.dspet", ask.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Set beforehand so the test can see togglePet clear it when starting.
        Prefs.setUserStopped(app, true);
        ds.togglePet();
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(Prefs.isUserStopped(app));
        // After toggling, the bridge pushes the new state into the page by evaluating JavaScript
        // that contains the petOn flag.
        assertTrue(menu(act).getLastEvaluatedJavascript().contains("\"petOn\":true"));

        // Creating a service sets the static running flag, so the next toggle takes the stop path.
        Robolectric.buildService(PetService.class).create();
        ds.togglePet();
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A manual stop sets userStopped, which the boot receiver checks.
        assertTrue(Prefs.isUserStopped(app));
        assertTrue(menu(act).getLastEvaluatedJavascript().contains("\"petOn\":false"));
    }

    @Test
    public void bootStartsPetOnlyWhenEnabledAndNotStopped() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With boot start off by default, the boot broadcast starts nothing.
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.setBootStart(app, true);
        Prefs.setUserStopped(app, true);
        // Boot start is on but the user stopped the pet, so nothing starts.
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.setUserStopped(app, false);
        // With userStopped cleared, a package-replaced broadcast also starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tapFeedAndStrokeCountAndUnlock() {
        ShadowSettings.setCanDrawOverlays(true);
        PetService svc = Robolectric.buildService(PetService.class).create().get();
        assertTrue(PetService.running);
        assertTrue(svc.pet.isAttachedToWindow());

        // The first tap counts as a tap and as an interaction, shows a first-touch line in the
        // bubble, and opens the card, which shows the key hint when no chat key is set.
        svc.pet.performClick();
        assertEquals(1, Prefs.getCounter(app, "tap"));
        assertEquals(1, Prefs.getTotalInteract(app));
        assertTrue(svc.bubble.getText().toString().contains("👆 初次触碰"));
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        assertNotNull(byText(card.getWindow().getDecorView(), "聊天要先在「高级版」里填好 Key"));

        // Feeding sets stat 0 to 100.
        byText(card.getWindow().getDecorView(), "喂食").performClick();
        assertEquals(1, Prefs.getCounter(app, "feed"));
        assertEquals(100, Prefs.getStat(app, 0));
        assertTrue(svc.bubble.getText().toString().contains("🍙 初次投喂"));

        // A long click counts as a stroke, sets stat 1 to 90 and unlocks achievement 2.
        svc.pet.performLongClick();
        assertEquals(1, Prefs.getCounter(app, "stroke"));
        assertEquals(90, Prefs.getStat(app, 1));
        assertTrue(Prefs.isAchvUnlocked(app, 2));

        // The three interactions count toward night_interact only when NetTime's hour is 23; at
        // any other hour the count stays 0.
        int h = NetTime.calendar(app).get(Calendar.HOUR_OF_DAY);
        assertEquals(h == 23 ? 3 : 0, Prefs.getCounter(app, "night_interact"));

        // A second service is built and destroyed; destroying it clears the static flag even
        // though the first service was never destroyed.
        Robolectric.buildService(PetService.class).create().destroy();
        assertFalse(PetService.running);
    }

    @Test
    public void shareProviderServesWrittenPngOnly() throws Exception {
        // Registers the provider under its authority so the content resolver can reach it.
        Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri u = ShareProvider.writePng(app, png, "card.png");
        assertEquals("content://com.ds.dspet.share/card.png", u.toString());
        try (InputStream in = cr.openInputStream(u)) {
            // The 16-byte buffer is larger than the 7 written bytes, so a single read returns
            // exactly their length.
            byte[] got = new byte[16];
            assertEquals(png.length, in.read(got));
            assertArrayEquals(png, Arrays.copyOf(got, png.length));
        }
        assertEquals("image/png", cr.getType(u));
        // The MIME type follows the file extension: .png gives image/png and .mp4 gives video/mp4.
        assertEquals("video/mp4", cr.getType(ShareProvider.uriFor(app, "a.mp4")));
        try {
            // The name decodes to a path outside the share directory, and opening it must throw
            // FileNotFoundException.
            cr.openInputStream(Uri.parse("content://com.ds.dspet.share/..%2Fshared_prefs%2Fds_pet_secret.xml"));
            fail("a name with .. is refused");
        } catch (FileNotFoundException expected) { }
    }

    @Test
    public void launchMigratesAnOldStore() {
        String today = NetTime.ymd(app);
        // The old store holds scale 1.0, today's check-in day, power save on, and the key under
        // the old name pro_ds_key.
        app.getSharedPreferences("ds_pet_prefs", Context.MODE_PRIVATE).edit()
                .putFloat("scale", 1.0f).putString("checkin_day", today).putBoolean("power_save", true)
                .putString("pro_ds_key", "sk-old-key-123").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences sp = app.getSharedPreferences("ds_pet_prefs", Context.MODE_PRIVATE);
        // After migration the scale reads 0.5, last_ver is 6, the check-in day becomes a one-day
        // streak on today's date, power save is off, and the key moves to getDsKey and leaves the
        // old store.
        assertEquals(0.5f, Prefs.getScale(app), 0.001f);
        assertEquals(6, sp.getInt("last_ver", 0));
        assertEquals(1, Prefs.getStreakDays(app));
        Calendar c = NetTime.calendar(app);
        assertTrue(Prefs.hasCheckInOn(app, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        assertFalse(Prefs.getPowerSave(app));
        assertEquals("sk-old-key-123", Prefs.getDsKey(app));
        assertFalse(sp.contains("pro_ds_key"));
    }
}
