/*
 * Handles a screen-off gesture: the launching intent's "keyCode" extra picks a gesture animation
 * and a preference key, and wakeLockScreen reads that key from the settings package's shared
 * preferences. If the master switch and the gesture's entry are both set, it wakes the screen with
 * a wake lock and plays a short timer animation. When the animation ends, it releases the lock,
 * runs the stored task in openTask and finishes; otherwise it finishes at once. The wake lock and
 * PowerManager are shared state: both are set in wakeLockScreen and used later by the animation
 * listener, openTask and onDestroy.
 */
package com.melrarex.blackgesturecustom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.List;

/**
 * 双击某个手势后的处理界面
 *
 */
public class MainActivity extends Activity {

    /**
     * The name of the SharedPreferences file.
     */
    public static final String PREFERENCE_NAME = "SaveSet";
    /**
     * Package whose context is opened in wakeLockScreen so its "SaveSet" preferences, where
     * gesture settings are stored, can be read.
     */
    public static final String PREFERENCE_PACKAGE = "com.android.settings";

    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private String TAG = "BlackGestureCustom";

    private ImageView animationIV;                   // 用来播放动画
    /**
     * Zero-distance translate animation built in startByIconAnim; it only serves as a delay before
     * the task runs.
     */
    private Animation anim;
    private AnimationDrawable animationDrawable;     // 动画资源
    private PowerManager pm;                        // 电源管理
    /**
     * Acquired in wakeLockScreen only when the gesture is enabled; released at animation end or,
     * if still held, in onDestroy.
     */
    private WakeLock wakeLock;                       // 唤醒锁的类别


    /**
     * Combined world-readable and world-writable mode bits.
     */
    public static int MODE = Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE; /* mod 可以为 MODE_WORLD_READABLE，MODE_WORLD_WRITEABLE等 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen plus show-when-locked and dismiss-keyguard let the gesture animation appear
        // over the lock screen; wakeLockScreen may later clear the dismiss flag.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_main);

        animationIV = findViewById(R.id.animationIV);

        // Must run after setContentView, because the dispatch writes into animationIV.
        gestureKeyCode();
    }

    @Override
    protected void onDestroy() {
        // The isHeld check avoids releasing a lock that onAnimationEnd already released or that
        // was never acquired.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();//动画结束前关闭时释放唤醒锁
        super.onDestroy();
    }

    /**
     * 用来区分不同手势对应的动画
     */
    private void gestureKeyCode() {
        // A missing extra yields -1, which matches no case, so no animation is set and
        // wakeLockScreen is not called.
        switch (getIntent().getIntExtra("keyCode", -1)) {//keyCode=-1 如果没有成功获取到KEYCODE值就显示为-1
            case KeyEvent.KEYCODE_DPAD_UP://往上拉
                animationIV
                        .setImageResource(R.anim.gesture_animation_dpad_up_large);
                // The string is the preference key for this gesture, e.g. DPAD_UP reads the value
                // stored under "key_DPAD_UP".
                wakeLockScreen("key_DPAD_UP");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN://往下拉
                animationIV
                        .setImageResource(R.anim.gesture_animation_dpad_down_large);
                wakeLockScreen("key_DPAD_DOWN");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT://往左拉
                animationIV
                        .setImageResource(R.anim.gesture_animation_dpad_left_large);
                wakeLockScreen("key_DPAD_LEFT");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT://往右拉
                animationIV
                        .setImageResource(R.anim.gesture_animation_dpad_right_large);
                wakeLockScreen("key_DPAD_RIGHT");
                break;
            case KeyEvent.KEYCODE_C://画C
                animationIV
                        .setImageResource(R.anim.gesture_animation_c_large);
                wakeLockScreen("key_C");
                break;
            case KeyEvent.KEYCODE_E://画E
                animationIV
                        .setImageResource(R.anim.gesture_animation_e_large);
                wakeLockScreen("key_E");
                break;
            case KeyEvent.KEYCODE_M://画M
                animationIV
                        .setImageResource(R.anim.gesture_animation_m_large);
                wakeLockScreen("key_M");
                break;
            case KeyEvent.KEYCODE_O://画O
                animationIV
                        .setImageResource(R.anim.gesture_animation_o_large);
                wakeLockScreen("key_O");
                break;
            case KeyEvent.KEYCODE_S://画S
                animationIV
                        .setImageResource(R.anim.gesture_animation_s_large);
                wakeLockScreen("key_S");
                break;
            case KeyEvent.KEYCODE_V://画V
                animationIV
                        .setImageResource(R.anim.gesture_animation_v_large);
                wakeLockScreen("key_V");
                break;
            case KeyEvent.KEYCODE_W://画W
                animationIV
                        .setImageResource(R.anim.gesture_animation_w_large);
                wakeLockScreen("key_W");
                break;
            default:
                break;
        }
    }

    /**
     * Reads this gesture's setting and either starts the wake-and-run sequence or finishes the
     * activity.
     */
    private void wakeLockScreen(String gestureKey) {
        Context otherPackContext = null;
        try {
            // CONTEXT_IGNORE_SECURITY allows loading the other package's context so its preference
            // file can be opened.
            otherPackContext = createPackageContext(PREFERENCE_PACKAGE,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // MODE_MULTI_PROCESS makes the file be reread, so changes written by the other process are
        // seen.
        SharedPreferences prefs = otherPackContext.getSharedPreferences(PREFERENCE_NAME,
                MODE_WORLD_READABLE | MODE_MULTI_PROCESS);
        Boolean mBlackGestureSwitch = prefs.getBoolean("mBlackGestureSwitch", false);
        // The value is either a plain task name such as "wake_up_screen" or an "@@"-separated
        // record; "" means the gesture is unset.
        String taskOrContent = prefs.getString(gestureKey, "");
        // Both the master switch and a non-empty gesture entry are required; e.g. switch true with
        // "" still finishes.
        if (mBlackGestureSwitch && !"".equals(taskOrContent)) {//双击手势总开关和手势开关都开启的时候才执行对应手势的任务
            //唤醒屏幕
            if ("wake_up_screen".equals(taskOrContent)) {
                // For a plain wake-up, the dismiss-keyguard flag is removed so the screen turns on
                // but the lock screen stays.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on; pm is kept for
            // goToSleep in openTask.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wakeLock.acquire(); //设置保持唤醒

            Log.i(TAG, "alexdoe KEYCODE:" + gestureKey + "  taskOrContent: " + taskOrContent);

            /*
             * 当存储在XML中的内容完全没有办法满足动画的需求时，可以使用此方法在代码中获得动画并使用
             */
            startByIconAnim(taskOrContent);
        } else {
            // Disabled or unset gestures close the activity without waking the screen.
            finish();//结束掉引导页
        }
    }

    /**
     * Runs a 200 ms animation repeated once (about 400 ms in total); its end listener drives the
     * rest of the flow.
     */
    protected void startByIconAnim(final String taskOrContent) {

        /*
         * 可见将代码设置的动画覆盖掉了动画文件中定义的动画
         *
         * 初始化：动画资源
         */
        anim = new TranslateAnimation(1f, 1f, 1f, 1f);
        anim.setDuration(200);//设置动画的时间长度
        anim.setRepeatCount(1);

        // The listener is attached in the same main-thread pass, before the first animation frame,
        // so onAnimationEnd is still delivered.
        animationIV.startAnimation(anim);//开始播放动画

        // 动画播放结束后加动画的监听器
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The lock is released before the task runs, so the music branches can put the
                // device back to sleep.
                if (wakeLock != null)
                    wakeLock.release();
                openTask(taskOrContent);
                finish();//跳转完成后结束
            }
        });

    }

    /**
     * Dispatches on the stored string: prefixed "@@" records carry arguments, plain names pick
     * built-in actions, and unknown values do nothing.
     */
    private void openTask(String taskOrContent) {
        if ("wake_up_screen".equals(taskOrContent)) {
            //唤醒屏幕 已经处理过了

        } else {

            Intent intent = new Intent();
            // Split on "@@" and field 2 is the number, e.g. "no_display_call_someone@@A@@5551234"
            // gives "5551234".
            if (taskOrContent.startsWith("no_display_call_someone@@")) {//在手势设置时写了no_display的前缀
                Log.d(TAG, "alexdoe  " + taskOrContent.split("@@")[2]);
                Uri telUri = Uri.parse("tel:" + taskOrContent.split("@@")[2]);

                intent.setAction(Intent.ACTION_CALL);
                intent.setData(telUri);

                // NEW_TASK puts the call screen in its own task, apart from this activity, which
                // finishes right after.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else if (taskOrContent.startsWith("no_display_send_message_to_someone@@")) {//在手势设置时写了no_display的前缀
                Log.d(TAG, "alexdoe  " + taskOrContent.split("@@")[2]);
                Uri smsToUri = Uri.parse("smsto:" + taskOrContent.split("@@")[2]);

                Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                // Opens the message composer addressed to field 2 with an empty body.
                mIntent.putExtra("sms_body", "");

                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } else if (taskOrContent.startsWith("no_display_go_to_a_website@@")) {//在手势设置时写了no_display的前缀
                // 不做处理
            } else if (taskOrContent.startsWith("no_display_open_applications@@")) {//在手势设置时写了no_display的前缀

                // Field 2 is the package name and field 3 the activity class name.
                openApp(taskOrContent.split("@@")[2], taskOrContent.split("@@")[3]);

            } else if ("unlock".equals(taskOrContent)) {
                //解锁 已经处理过了
            } else if ("turn_on_camera".equals(taskOrContent)) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Launches a fixed camera activity by explicit component, bringing an existing
                // instance to the front if present.
                ComponentName cn = new ComponentName("com.android.gallery3d",
                        "com.android.camera.CameraLauncher");
                intent.setComponent(cn);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(intent);
            } else if ("record_video".equals(taskOrContent)) {
                // Opens whatever app handles the video-camera action.
                intent.setAction(MediaStore.INTENT_ACTION_VIDEO_CAMERA);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(intent);

            } else if ("play_pause_music".equals(taskOrContent)) {
                //暂停/播放 音乐
                pm.goToSleep(SystemClock.uptimeMillis());

                intent.putExtra("command", "togglepause");
                // The command is sent only if the launching intent carried a KeyEvent; its event
                // time goes in the "deltatime" extra.
                KeyEvent event = getIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    long eventtime = event.getEventTime();
                    intent.putExtra("deltatime", eventtime);

                    // The command is delivered to the music playback service by action and
                    // package.
                    intent.setAction("com.android.music.MediaPlaybackService");
                    intent.setPackage("com.android.music");
                    startService(intent);
                }
            } else if ("go_to_previous".equals(taskOrContent)) {
                //上一曲
                pm.goToSleep(SystemClock.uptimeMillis());

                // Same flow as play/pause, with the "previous" command.
                intent.putExtra("command", "previous");
                KeyEvent event = getIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    long eventtime = event.getEventTime();
                    intent.putExtra("deltatime", eventtime);

                    intent.setAction("com.android.music.MediaPlaybackService");
                    intent.setPackage("com.android.music");
                    startService(intent);
                }
            } else if ("go_to_next".equals(taskOrContent)) {
                //下一曲
                pm.goToSleep(SystemClock.uptimeMillis());

                // Same flow as play/pause, with the "next" command.
                intent.putExtra("command", "next");
                KeyEvent event = getIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    long eventtime = event.getEventTime();
                    intent.putExtra("deltatime", eventtime);

                    intent.setAction("com.android.music.MediaPlaybackService");
                    intent.setPackage("com.android.music");
                    startService(intent);
                }
            } else if ("record_audio".equals(taskOrContent)) {

                // Launches the sound recorder through a custom action string.
                intent.setAction("com.android.soundrecorder.SoundRecorder");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            } else if ("turn_on_flashlight".equals(taskOrContent)) {
                //手电开关
                intent.setClassName("com.melrarex.led", "com.melrarex.led.LEDActivity");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent.setData(Uri.parse("info://com.melrarex.led.LEDActivity"));
                intent.putExtra("command", "open");

                startActivity(intent);
            }
        }
    }

    /**
     * Starts the given class only after confirming that the package is installed and has at least
     * one launcher activity.
     */
    private void openApp(String packageName, String className) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            // The resolved activity only confirms that a launcher exists; the launch uses the
            // stored className, not ri.
            ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
            if (ri != null) {

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(packageName, className);
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (NameNotFoundException nnfe) {
            // An uninstalled package ends the activity here; onAnimationEnd then calls finish
            // again.
            finish();//结束掉引导页
        }
    }
}
