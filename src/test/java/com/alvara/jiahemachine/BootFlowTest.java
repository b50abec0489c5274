/*
 * Drives the app end to end under Robolectric. Each test installs the platform through Servers,
 * optionally binds the seed machine and plugs in devices through Cabinet, starts SplashActivity,
 * and runs the main looper through Host until an expected screen or condition holds. Helpers act
 * as the people at the cabinet: tap and touch send down and up pairs, and ticks advances app time
 * in 30 s steps. dialogMessage and iconOf read what the Robolectric shadows recorded. unplug runs
 * after every test so the next one can open the same ports.
 */
package com.alvara.jiahemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.NetworkErrorActivity;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.activity.settings.DeviceBindActivity;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.common.FingerprintFileUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.Cloud;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lztek.toolkit.Lztek;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The boot flow and the machine's link to the platform, from SplashActivity on, against the
 * backend and cloud stand-ins (and the door board and card reader where the splash needs them).
 */
@RunWith(RobolectricTestRunner.class)
public class BootFlowTest {
    /** The seed machine's device code (its IoT device name) and PSK, from backend.json. */
    private static final String CODE = "20240001";
    /**
     * Compared unchanged with the password sent in the cloud connect.
     */
    private static final String PSK = "SmlhSGVQU0syMDI0MDAwMQ==";

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Stays null unless install is called with devices, which is why unplug checks it.
     */
    private Cabinet cabinet;

    /**
     * Lets tests pass lambdas to waitFor, which hands them to host.runUntil as a method reference.
     */
    private interface Cond {
        boolean holds();
    }

    @After
    public void unplug() {
        // Runs after each test, passed or failed, so the serial ports are free for the next one.
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }

    // ---- the people and the platform around the cabinet ----

    /**
     * The platform is up (bound: with this cabinet bound to the seed machine) and, with devices,
     * the door board and the card reader are plugged in.
     */
    private void install(boolean bound, boolean devices) throws Exception {
        Servers.start(host.app());
        host.grantPermissions();
        // Binding registers this device's UUID with the backend so the device query returns the
        // seed machine; unbound, the empty device list leads to the bind screen.
        if (bound) {
            Backend.get().bind(MachineDataUtil.getInstance().getDeviceUUID());
        }
        if (devices) {
            cabinet = Cabinet.start();
        }
    }

    /** Installs a bound cabinet and runs its boot until the screen cls shows. */
    private <T extends Activity> T boot(Class<T> cls) throws Exception {
        install(true, true);
        host.start(SplashActivity.class);
        // runUntil gives null when cls has not shown within 30 s, so the message names the screen
        // that was current instead.
        T shown = host.runUntil(cls, 30000);
        assertNotNull("boot ends on " + cls.getSimpleName() + ", not " + host.current(), shown);
        return shown;
    }

    /** Runs the main looper in step with real time until cond holds, for at most ms. */
    private void waitFor(Cond cond, long ms) throws InterruptedException {
        // A timeout fails the test here, so callers need no check of their own.
        assertTrue("condition not met in " + ms + " ms", host.runUntil(cond::holds, ms));
    }

    /**
     * Lets seconds of app time pass on the main looper (App's ticker ticks once a second) without
     * waiting them out; the person at the home screen touches it every 30 s, so the screen saver
     * (after 60 s untouched) does not take over.
     */
    private void ticks(int seconds) throws InterruptedException {
        // done steps by 30: 120 seconds make four steps of 30 s, and 100 seconds make 30, 30, 30
        // and a final 10 through the min below.
        for (int done = 0; done < seconds; done += 30) {
            Activity top = host.current();
            // Only the home screen is touched; on any other screen time just passes.
            if (top instanceof MainActivity) {
                View bottom = top.findViewById(R.id.tv_main_bottom);
                int[] at = new int[2];
                bottom.getLocationInWindow(at);
                // The touch lands in the middle of tv_main_bottom, found from its window position
                // and size.
                touch(top, at[0] + bottom.getWidth() / 2f, at[1] + bottom.getHeight() / 2f);
            }
            // idleFor moves the looper clock forward and runs whatever falls due, so the
            // once-a-second ticker fires without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(30, seconds - done)));
        }
        host.run(100);
    }

    private static void touch(Activity a, float x, float y) {
        // Down and up share one down time, with the up 50 ms later, which makes one tap at window
        // point (x, y).
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Quick taps (well within ManyClickUtil's second between taps) on v. */
    private static void tap(View v, int times) {
        // No pause between taps, so five taps fall well within a second of each other.
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            // (1, 1) is in v's own coordinates, so the tap lands inside v wherever it sits on
            // screen.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the latest AlertDialog shown anywhere. If no new dialog has opened, an older one's
        // text comes back, which is why the bind test also checks dialog identity.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static int iconOf(ImageView v) {
        // 0 means no drawable, which the status bar test forces before each tick; otherwise this
        // is the resource id the drawable was created from.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // ---- job 1: boot to the home screen ----

    @Test
    public void bootRunsItsChecksAndOpensTheHomeScreen() throws Exception {
        install(true, true);
        SplashActivity splash = host.start(SplashActivity.class);
        // 30 s covers the whole splash sequence; null here means the home screen never opened.
        MainActivity main = host.runUntil(MainActivity.class, 30000);
        assertNotNull(main);

        assertEquals("成功", text(splash, R.id.tv_network_check));
        assertEquals("成功", text(splash, R.id.tv_service_check));
        assertEquals("成功", text(splash, R.id.tv_card_check));
        assertEquals("成功", text(splash, R.id.tv_door_check));
        assertEquals("成功", text(splash, R.id.tv_lot_check));
        // The splash is gone once the home screen is up.
        assertTrue(splash.isDestroyed());

        // the service row told the platform what runs here, then the device query and the staff
        // fingerprints followed, in that order
        Backend backend = Backend.get();
        JsonObject info = backend.deviceInfo();
        assertEquals("B", info.get("platform_category").getAsString());
        assertEquals("34", info.get("app_version_build").getAsString());
        assertEquals("1.0.34", info.get("app_version_code").getAsString());
        // machine_config is JSON text inside the JSON body, so it is parsed again to read
        // door_port, which must be the path of the board the cabinet plugged in.
        assertEquals(cabinet.doorBoard.path(), JsonParser.parseString(info.get("machine_config").getAsString())
                .getAsJsonObject().get("door_port").getAsString());
        List<String> requests = backend.requests();
        int store = requests.indexOf("POST machine/device/info/store");
        int query = requests.indexOf("GET machine/device/query");
        int fingers = requests.indexOf("GET machine/staff/finger/list");
        // indexOf gives -1 for a missing request, so store >= 0 with the two less-than checks
        // requires all three present and in this order.
        assertTrue(requests.toString(), store >= 0 && store < query && query < fingers);

        // the machine data is stored (as the next start finds it), the IoT link is up
        String stored = host.app().getSharedPreferences("dev_id.xml", Context.MODE_PRIVATE)
                .getString("dev_data", "");
        // The code must appear as a bare JSON number, not a quoted string, in the stored machine
        // data.
        assertTrue(stored, stored.contains("\"code\":" + CODE));
        assertEquals(CODE, MachineDataUtil.getInstance().getDeviceCode());
        assertTrue(App.getInstance().getIotCloudUtil().isConnected());
        assertTrue(Cloud.get().awaitSubscribed(CODE, 5000));

        // the staff with a fingerprint (1 and 3 in the seed) are in the local library
        List<FingerDBInfo> library = FingerprintFileUtil.loadFile();
        // Of the seed staff, 1 and 3 have fingerprints, and the test expects them in that order.
        assertEquals(2, library.size());
        assertEquals(1, library.get(0).getId());
        assertEquals(3, library.get(1).getId());
        // The library keeps raw bytes, so the backend's Base64 text, decoded without line
        // wrapping, must equal the stored data.
        assertArrayEquals(Base64.decode(backend.staff(3).get("fingerprint_code").getAsString(), Base64.NO_WRAP),
                library.get(1).getData());
        assertEquals("设备编号:" + CODE, text(main, R.id.tv_bar_code));
    }

    @Test
    public void bootRetriesTheServiceCheckAfterAShortOutage() throws Exception {
        install(true, true);
        Backend backend = Backend.get();
        // The backend is out of service from the start, so the service row fails on its first try.
        backend.setDown(true);
        SplashActivity splash = host.start(SplashActivity.class);
        waitFor(() -> "失败".equals(text(splash, R.id.tv_service_check)), 10000);
        // The failure stands a moment before the backend returns, so success must come from a
        // retry and not from the first attempt.
        host.run(1500);
        // back in service: the heartbeat post and then the device query go out again
        backend.setDown(false);
        assertNotNull(host.runUntil(MainActivity.class, 30000));
        assertEquals("成功", text(splash, R.id.tv_service_check));
    }

    // ---- job 1 (locked machine) and job 6 (the lock screen's back door) ----

    @Test
    public void lockedMachineBootsToTheLockScreenWhoseBackDoorOpensSettings() throws Exception {
        install(true, true);
        // With the machine reported locked, boot ends on the lock screen instead of the home
        // screen.
        Backend.get().setLocked(true);
        host.start(SplashActivity.class);
        LockActivity lock = host.runUntil(LockActivity.class, 30000);
        assertNotNull(lock);
        assertEquals("设备编号:" + CODE, text(lock, R.id.tv_machine_code));
        // The cloud link stays connected on the lock screen.
        assertTrue(App.getInstance().getIotCloudUtil().isConnected());

        // Five quick taps on the hidden back door view.
        tap(lock.findViewById(R.id.v_backdoor), 5);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 5000);
        assertNotNull(settings);
        assertTrue(lock.isFinishing());
        // Settings opened this way carry none of the extras that the bind and splash routes set.
        assertFalse(settings.getIntent().hasExtra("is_from_bind"));
        assertFalse(settings.getIntent().hasExtra("is_from_splash"));
        assertFalse(settings.getIntent().hasExtra("flag_pwd"));
    }

    // ---- job 2: the splash's escape hatches (no door board or card reader plugged in) ----

    /** Refuses System.exit and records what was asked, and whether the watchdog was off then. */
    private static class ExitGuard extends SecurityManager {
        Integer status;
        boolean watchDogOnAtExit;

        /**
         * Every other permission is allowed, so the manager can be installed and later removed
         * with setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Reads the watchdog flag as it stands at the moment the exit is requested.
            watchDogOnAtExit = Lztek.create(null).watchDogEnabled;
            // Throwing stops System.exit, so the test JVM keeps running and the exception surfaces
            // from the tap.
            throw new SecurityException("exit refused by the test");
        }
    }

    @Test
    public void splashEscapeHatchesExitOpenSettingsOrSkipFailedChecks() throws Exception {
        // Bound but without devices, so the card and door checks fail and the escape buttons
        // appear.
        install(true, false);
        Lztek board = Lztek.create(null);

        // five quick taps on tv_exit: watchdog off, then the process is asked to end
        SplashActivity first = host.start(SplashActivity.class);
        // App enables the watchdog 2 s after it starts
        waitFor(() -> first.findViewById(R.id.tv_enter_setting).isShown()
                && SystemClock.uptimeMillis() > 2500 && board.watchDogEnabled, 10000);
        ExitGuard guard = new ExitGuard();
        // The guard is installed only around the taps and removed in finally, so later code is
        // never left with exit refused.
        System.setSecurityManager(guard);
        try {
            tap(first.findViewById(R.id.tv_exit), 5);
            fail("the app did not ask to exit");
        } catch (SecurityException expected) {
            // System.exit(0) was refused
        } finally {
            System.setSecurityManager(null);
        }
        // The exit asked for status 0, and the watchdog was already off at that moment.
        assertEquals(Integer.valueOf(0), guard.status);
        assertFalse(guard.watchDogOnAtExit);
        assertTrue(first.isFinishing());

        // tv_enter_setting (shown while the card or door check fails) opens the splash's settings
        SplashActivity second = host.start(SplashActivity.class);
        waitFor(() -> second.findViewById(R.id.tv_enter_setting).isShown(), 10000);
        assertEquals("失败", text(second, R.id.tv_card_check));
        second.findViewById(R.id.tv_enter_setting).performClick();
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 5000);
        assertNotNull(settings);
        assertTrue(settings.getIntent().getBooleanExtra("is_from_splash", false));
        assertTrue(second.isFinishing());

        // tv_enter_setting2 passes over the failed checks and goes on with the device query
        SplashActivity third = host.start(SplashActivity.class);
        waitFor(() -> third.findViewById(R.id.tv_enter_setting2).isShown(), 10000);
        View skip = third.findViewById(R.id.tv_enter_setting2);
        skip.performClick();
        // a card check still under way at the tap marks its row failed again and the button shows
        // once more: the person taps it again
        assertTrue(host.runUntil(() -> {
            // Taps again whenever the button reappears, and stops once the home screen is on top.
            if (skip.isShown()) {
                skip.performClick();
            }
            return host.current() instanceof MainActivity;
        }, 20000));
        // The card row stays failed: the button passes over the check without passing it.
        assertEquals("失败", text(third, R.id.tv_card_check));
        assertTrue(Backend.get().requests().contains("GET machine/device/query"));
    }

    // ---- job 3: device binding ----

    @Test
    public void unboundCabinetIsBoundOnTheBindScreen() throws Exception {
        // Unbound, with devices, so boot reaches the bind screen.
        install(false, true);
        host.start(SplashActivity.class);
        DeviceBindActivity bind = host.runUntil(DeviceBindActivity.class, 30000);
        assertNotNull("an empty device list leads to the bind screen", bind);
        assertEquals("设备识别码:" + MachineDataUtil.getInstance().getDeviceUUID(), text(bind, R.id.tv_bind_uuid));
        assertEquals("程序版本:1.0.34", text(bind, R.id.tv_bind_version));
        EditText code = bind.findViewById(R.id.et_bind_code);
        View submit = bind.findViewById(R.id.btn_bind_submit);

        // no code: refused on the spot
        submit.performClick();
        // An empty code is refused at once with a dialog, before any confirmation.
        assertEquals("请输入设备编号", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a code the platform does not know: its msg is shown, the screen stays
        code.setText("20249999");
        submit.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确定绑定此设备号?", dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The identity check waits for a new dialog, because the confirm dialog is still the
        // latest right after the click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && "设备编号不存在".equals(dialogMessage()), 10000);
        // A code the platform does not know leaves the bind screen open.
        assertFalse(bind.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the cabinet's code: bound, machine data stored, the admin settings open
        code.setText(CODE);
        submit.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 10000);
        assertNotNull(settings);
        assertTrue(settings.getIntent().hasExtra("is_from_bind"));
        // The extra is present and false; with default true, false can only come from the extra
        // itself.
        assertFalse(settings.getIntent().getBooleanExtra("is_from_bind", true));
        String stored = host.app().getSharedPreferences("dev_id.xml", Context.MODE_PRIVATE)
                .getString("dev_data", "");
        assertTrue(stored, stored.contains("\"code\":" + CODE));
        // The successful bind went through the initial request.
        assertTrue(Backend.get().requests().contains("POST machine/device/initial"));
    }

    // ---- job 4: the cloud link and its heartbeat ----

    @Test
    public void cloudLinkConnectsResubscribesAnswersAndSendsHeartbeats() throws Exception {
        boot(MainActivity.class);
        Cloud cloud = Cloud.get();
        JsonObject connect = cloud.awaitConnects(1, 5000).get(0);
        // clientId ends with the device code, the username contains it, and the password must be
        // the PSK.
        assertTrue(connect.get("clientId").getAsString().endsWith(CODE));
        assertTrue(connect.get("username").getAsString().contains(CODE));
        assertEquals(PSK, connect.get("password").getAsString());
        assertTrue(cloud.awaitSubscribed(CODE, 5000));

        // the link drops: the client reconnects on its own and subscribes again
        assertTrue(cloud.drop(connect.get("clientId").getAsString()));
        assertEquals(2, cloud.awaitConnects(2, 15000).size());
        assertTrue(cloud.awaitSubscribed(CODE, 5000));
        JsonObject params = new JsonObject();
        params.addProperty("door_num", 1);
        params.addProperty("door_config_tag", "v1");
        // action sends door_goods_refresh to the device and awaitReply waits for the answer. The
        // expected answer has code 0 and response.status "1".
        JsonObject reply = cloud.awaitReply(cloud.action(CODE, "door_goods_refresh", params), 5000);
        assertNotNull("an action after the reconnect gets its reply", reply);
        assertEquals(0, reply.get("code").getAsInt());
        assertEquals("1", reply.getAsJsonObject("response").get("status").getAsString());

        // 120 ticks later the ticker has posted one machine_heart event
        ticks(120);
        JsonObject heart = cloud.awaitEvent("machine_heart", 5000);
        assertNotNull(heart);
        assertEquals("info", heart.get("type").getAsString());
        assertEquals("hello world", heart.getAsJsonObject("params").get("msg").getAsString());
        host.run(300);
        // After a further 300 ms, exactly one event has arrived, so 120 s produced no second
        // heartbeat.
        assertEquals(1, cloud.events().size());
    }

    // ---- job 5: the HTTP heartbeat and the network-error screen ----

    @Test
    public void failedHeartbeatOpensNetworkErrorUntilOneSucceeds() throws Exception {
        boot(MainActivity.class);
        Backend backend = Backend.get();
        // No HTTP heartbeat has reached the backend right after boot.
        assertEquals(0, backend.heartbeats());
        // After 300 s of ticks, exactly one heartbeat has been served and the home screen stays.
        ticks(300);
        waitFor(() -> backend.heartbeats() == 1, 5000);
        assertTrue(host.current() instanceof MainActivity);

        // the platform is out of service at the next heartbeat
        backend.setDown(true);
        // The next heartbeat fails while the backend is down, and the network error screen opens.
        ticks(300);
        NetworkErrorActivity error = host.runUntil(NetworkErrorActivity.class, 5000);
        assertNotNull(error);
        assertEquals("设备编号:" + CODE, text(error, R.id.tv_machine_code));
        ticks(300);
        host.run(500);
        // Another failed heartbeat keeps the same error screen instance on top.
        assertTrue("a failed heartbeat keeps the error screen", host.current() == error);

        // back in service: the next heartbeat returns to the home screen
        backend.setDown(false);
        ticks(300);
        assertNotNull(host.runUntil(MainActivity.class, 5000));
        // Heartbeats go out at 300, 600, 900 and 1200 s, with the middle two during the outage; a
        // count of 2 shows the backend counts only the ones it served.
        assertEquals(2, backend.heartbeats());

        // out again; five taps on the hidden back door open the settings
        backend.setDown(true);
        ticks(300);
        error = host.runUntil(NetworkErrorActivity.class, 5000);
        assertNotNull(error);
        // The error screen has the same hidden five-tap back door as the lock screen.
        tap(error.findViewById(R.id.v_backdoor), 5);
        assertNotNull(host.runUntil(SettingsActivity.class, 5000));
    }

    // ---- job 6: lock, unlock and destroy from the cloud ----

    @Test
    public void cloudLocksUnlocksAndDestroysTheMachine() throws Exception {
        boot(MainActivity.class);
        Backend backend = Backend.get();

        // lock(true) pushes the lock from the platform; code 0 is the expected answer, and the app
        // must show the lock screen within 5 s.
        assertEquals(0, backend.lock(true).get("code").getAsInt());
        LockActivity lock = host.runUntil(LockActivity.class, 5000);
        assertNotNull(lock);
        assertEquals("设备编号:" + CODE, text(lock, R.id.tv_machine_code));
        assertTrue(App.getInstance().getIotCloudUtil().isConnected());

        assertEquals(0, backend.lock(false).get("code").getAsInt());
        // Unlocking returns to the home screen and finishes the lock screen.
        assertNotNull(host.runUntil(MainActivity.class, 5000));
        assertTrue(lock.isFinishing());

        // After a destroy the machine counts as unbound, so the bind screen opens.
        assertEquals(0, backend.destroy().get("code").getAsInt());
        assertNotNull(host.runUntil(DeviceBindActivity.class, 5000));
    }

    // ---- job 7: the status bar ----

    private static SignalStrength signal(int rsrp) {
        // Builds a SignalStrength holding one LTE cell with the given RSRP in dBm.
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
    }

    @Test
    public void statusBarShowsClockCodeAndSignalOnEveryTick() throws Exception {
        MainActivity main = boot(MainActivity.class);
        TelephonyManager phone = (TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE);
        TextView clock = main.findViewById(R.id.tv_bar_time);
        ImageView signal = main.findViewById(R.id.iv_bar_signal);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("设备编号:" + CODE, text(main, R.id.tv_bar_code));

        // each tick sets the clock and listens to the signal, whose level picks the icon
        int[][] levels = {{-100, R.mipmap.icon_navbar_xinhao_02}, {-80, R.mipmap.icon_navbar_xinhao_04}};
        for (int[] level : levels) {
            // Clearing the clock and icon first means whatever shows after the tick was set by
            // that tick.
            clock.setText("");
            signal.setImageDrawable(null);
            // One second of looper time is one tick of the ticker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            long shown = format.parse(clock.getText().toString()).getTime();
            // The clock is shown to the second, so within 2 s of the wall clock it counts as
            // current.
            assertTrue(clock.getText().toString(), Math.abs(System.currentTimeMillis() - shown) < 2000);
            // Setting the signal strength notifies the listener the tick registered, so the icon
            // is checked with no further idle.
            shadowOf(phone).setSignalStrength(signal(level[0]));
            assertEquals(level[1], iconOf(signal));
        }
    }
}
