/*
 * Robolectric tests that drive MainActivity as a screen-off gesture would. Each test writes the
 * master switch and one gesture's task into the preferences of a separately installed preference
 * package. It then builds the activity from an intent that carries the gesture's key code, and
 * sometimes a KeyEvent. Afterwards it checks the animation, the wake lock, the keyguard flag,
 * whether the activity is finishing, and what activity or service was started. Tests that inspect
 * the running animation stop at create(), and tests that need the task's outcome use setup().
 */
package com.melrarex.blackgesturecustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Plays the screen-off gesture handler that starts MainActivity, and the Settings app that saved the task.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set before every test; save() and gesture() both read it.
     */
    private Application app;

    @Before
    public void installSettingsApp() {
        // The preference package must be registered with the shadow package manager before save()
        // can open its context with createPackageContext.
        app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = MainActivity.PREFERENCE_PACKAGE;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // Places the package's data next to this app's own, so if this app's data dir is
        // /data/data/x, the other package gets /data/data/PREFERENCE_PACKAGE and its own
        // preference files.
        pi.applicationInfo.dataDir = app.getDataDir().getParent() + "/" + pi.packageName;
        pi.applicationInfo.targetSdkVersion = 19;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** The Settings app saves the master switch and the task of one gesture. */
    private void save(boolean switchOn, String key, String task) throws Exception {
        // commit() writes synchronously, so the activity built right after sees the values. Each
        // call rewrites the switch and only the one given key, and any other key keeps what an
        // earlier call stored.
        app.createPackageContext(MainActivity.PREFERENCE_PACKAGE, Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences(MainActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("mBlackGestureSwitch", switchOn).putString(key, task).commit();
    }

    /**
     * Returns the controller without driving any lifecycle step, so the caller picks create() or
     * setup(). With a null event the intent carries no EXTRA_KEY_EVENT, which the music test
     * relies on.
     */
    private ActivityController<MainActivity> gesture(int keyCode, KeyEvent event) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("keyCode", keyCode);
        if (event != null) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        }
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Starts the C gesture with its task saved, and lets the animation end. */
    private MainActivity run(String task) throws Exception {
        save(true, "key_C", task);
        // Always uses the C gesture, so one helper covers every task kind.
        return gesture(KeyEvent.KEYCODE_C, null).setup().get();
    }

    @Test
    public void eachGestureShowsItsAnimationAndRunsTheTaskSavedUnderItsKey() throws Exception {
        // Each row holds the key code sent, the preference key the task is saved under, and the
        // animation resource expected for that gesture.
        Object[][] gestures = {
                {KeyEvent.KEYCODE_DPAD_UP, "key_DPAD_UP", R.anim.gesture_animation_dpad_up_large},
                {KeyEvent.KEYCODE_DPAD_DOWN, "key_DPAD_DOWN", R.anim.gesture_animation_dpad_down_large},
                {KeyEvent.KEYCODE_DPAD_LEFT, "key_DPAD_LEFT", R.anim.gesture_animation_dpad_left_large},
                {KeyEvent.KEYCODE_DPAD_RIGHT, "key_DPAD_RIGHT", R.anim.gesture_animation_dpad_right_large},
                {KeyEvent.KEYCODE_C, "key_C", R.anim.gesture_animation_c_large},
                {KeyEvent.KEYCODE_E, "key_E", R.anim.gesture_animation_e_large},
                {KeyEvent.KEYCODE_M, "key_M", R.anim.gesture_animation_m_large},
                {KeyEvent.KEYCODE_O, "key_O", R.anim.gesture_animation_o_large},
                {KeyEvent.KEYCODE_S, "key_S", R.anim.gesture_animation_s_large},
                {KeyEvent.KEYCODE_V, "key_V", R.anim.gesture_animation_v_large},
                {KeyEvent.KEYCODE_W, "key_W", R.anim.gesture_animation_w_large},
        };
        for (Object[] g : gestures) {
            String key = (String) g[1];
            save(true, key, "unlock");
            // Only create() runs, so the animation is still playing and the activity must not be
            // finishing yet.
            MainActivity activity = gesture((int) g[0], null).create().get();
            ImageView iv = activity.findViewById(R.id.animationIV);
            assertTrue(iv.getDrawable() instanceof AnimationDrawable);
            // Compares the resource the drawable was inflated from, not merely its type.
            assertEquals(key, g[2], shadowOf(iv.getDrawable()).getCreatedFromResId());
            assertFalse(key, activity.isFinishing());
            // Empties the key again so only one gesture has a task at a time.
            save(true, key, "");
        }
    }

    @Test
    public void switchOffOrNoTaskFinishesAtOnce() throws Exception {
        // With the switch off, the activity finishes during create() without taking a wake lock,
        // even though a task is saved.
        save(false, "key_C", "turn_on_camera");
        MainActivity off = gesture(KeyEvent.KEYCODE_C, null).create().get();
        assertTrue(off.isFinishing());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // With the switch on but an empty task, it likewise finishes with no wake lock and no
        // started activity.
        save(true, "key_C", "");
        MainActivity empty = gesture(KeyEvent.KEYCODE_C, null).setup().get();
        assertTrue(empty.isFinishing());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(off).getNextStartedActivity());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void wakeLockIsHeldWhileTheAnimationPlays() throws Exception {
        save(true, "key_C", "wake_up_screen");
        MainActivity activity = gesture(KeyEvent.KEYCODE_C, null).create().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertFalse(activity.isFinishing());
        // Waking the screen must not dismiss the keyguard.
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Idling the main looper runs the posted end of the animation, which releases the lock and
        // finishes without starting anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isHeld());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The unlock task starts no activity and instead sets FLAG_DISMISS_KEYGUARD on the window.
        MainActivity unlock = run("unlock");
        assertTrue(unlock.isFinishing());
        assertNull(shadowOf(unlock).getNextStartedActivity());
        assertTrue((unlock.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
    }

    @Test
    public void callSomeoneDialsTheSavedNumber() throws Exception {
        // Fields of a task are joined by "@@". Here the last field, 5551234, becomes the tel: URI,
        // and the middle field does not appear in the resulting intent.
        Intent call = shadowOf(run("no_display_call_someone@@Ann@@5551234")).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void sendMessageWritesToTheSavedNumber() throws Exception {
        Intent sms = shadowOf(run("no_display_send_message_to_someone@@Ann@@5551234")).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
    }

    @Test
    public void openApplicationStartsItsActivityWhenInstalled() throws Exception {
        // Registering the component with a MAIN/LAUNCHER filter makes the package resolvable as
        // installed.
        ComponentName cn = new ComponentName("com.example.notes", "com.example.notes.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        Intent open = shadowOf(run("no_display_open_applications@@Notes@@com.example.notes@@com.example.notes.Home"))
                .getNextStartedActivity();
        assertEquals(cn, open.getComponent());

        // For a package that is not installed, the activity finishes quietly and starts nothing.
        MainActivity missing = run("no_display_open_applications@@Gone@@com.example.gone@@com.example.gone.Home");
        assertTrue(missing.isFinishing());
        assertNull(shadowOf(missing).getNextStartedActivity());
    }

    @Test
    public void cameraVideoAudioAndFlashlightStartTheirApps() throws Exception {
        Intent camera = shadowOf(run("turn_on_camera")).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.gallery3d", "com.android.camera.CameraLauncher"),
                camera.getComponent());

        Intent video = shadowOf(run("record_video")).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_VIDEO_CAMERA, video.getAction());

        Intent audio = shadowOf(run("record_audio")).getNextStartedActivity();
        // The sound recorder is reached through an action string equal to its class name.
        assertEquals("com.android.soundrecorder.SoundRecorder", audio.getAction());

        Intent light = shadowOf(run("turn_on_flashlight")).getNextStartedActivity();
        assertEquals(new ComponentName("com.melrarex.led", "com.melrarex.led.LEDActivity"), light.getComponent());
        assertEquals("info://com.melrarex.led.LEDActivity", light.getDataString());
        assertEquals("open", light.getStringExtra("command"));
    }

    @Test
    public void musicKeysReachTheMusicServiceWhenAKeyEventCameWithTheGesture() throws Exception {
        // The arguments are downTime 1234 and eventTime 5678. The deltatime extra must equal the
        // eventTime, 5678, not the downTime.
        KeyEvent event = new KeyEvent(1234L, 5678L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        // Each pair holds a saved task and the command string the music service should receive.
        String[][] keys = {{"play_pause_music", "togglepause"}, {"go_to_previous", "previous"}, {"go_to_next", "next"}};
        for (String[] key : keys) {
            save(true, "key_C", key[0]);
            gesture(KeyEvent.KEYCODE_C, event).setup();
            // getNextStartedService consumes the intent, so the null check below only sees what
            // the run without an event started.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals("com.android.music.MediaPlaybackService", service.getAction());
            assertEquals(key[1], service.getStringExtra("command"));
            assertEquals(5678L, service.getLongExtra("deltatime", 0));

            // The same task without a KeyEvent finishes and starts no service.
            MainActivity noEvent = run(key[0]);
            assertTrue(noEvent.isFinishing());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
