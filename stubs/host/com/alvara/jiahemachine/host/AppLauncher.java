/*
 * main() runs launch() and turns its JUnit result into the exit status, 0 or 1 with failure traces
 * on stderr; launch() prepares the platform and devices before SplashActivity starts, then steps
 * the host 20 ms at a time, reporting each newly topmost activity, until none remains, home shows,
 * or time runs out, closing cabinet and sensor after.
 */
package com.alvara.jiahemachine.host;

import android.app.Activity;
import android.os.SystemClock;

import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.common.MachineDataUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (its host here) from a plain main(). Robolectric only
 * starts through its JUnit runner, so main() runs launch() through JUnitCore. It does what the
 * people around the cabinet do (grants the permissions; plugs in the door board and the card reader
 * and points the app at them, see {@link Cabinet}; plugs in the fingerprint sensor, see
 * {@link FingerprintSensorStandIn}), then lets the app's own code run from
 * SplashActivity, printing each screen that shows with its texts and writing a PNG of it under
 * target/screens/.
 * It runs until the home screen shows; -Dlaunch.seconds=N runs it N seconds instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println("launch " + (r.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        host.grantPermissions();
        Servers.start(host.app());
        // the technician has bound this cabinet on the platform (-Dlaunch.unbound=true leaves it
        // unbound: the splash then opens the bind screen)
        if (!Boolean.getBoolean("launch.unbound")) {
            Backend.get().bind(MachineDataUtil.getInstance().getDeviceUUID());
        }
        try (Cabinet cabinet = Cabinet.start();
             FingerprintSensorStandIn sensor = FingerprintSensorStandIn.plugIn()) {
            System.out.println("door board at " + cabinet.doorBoard.path() + ", card reader at "
                    + cabinet.cardReader.path() + ", fingerprint sensor on USB");
            // -Dlaunch.finger=N lays finger N on the sensor (1 is staff 1's, 3 staff 3's)
            if (Integer.getInteger("launch.finger", 0) > 0) {
                sensor.layFinger(Integer.getInteger("launch.finger"));
            }
            host.start(SplashActivity.class);
            // without -Dlaunch.seconds it runs until the home screen shows (at most 60 s)
            long seconds = Long.getLong("launch.seconds", 60);
            boolean untilHome = System.getProperty("launch.seconds") == null;
            // each screen is printed at the host step (20 ms) in which it comes to the top
            long start = SystemClock.uptimeMillis();
            Activity shown = null;
            while (host.current() != null) {
                Activity top = host.current();
                if (top != shown) {
                    shown = top;
                    String name = top.getClass().getSimpleName();
                    System.out.println("screen " + name + " at " + (SystemClock.uptimeMillis() - start) / 1000.0
                            + " s: " + host.texts());
                    System.out.println("  png: " + host.screenshot(name));
                    if (untilHome && top instanceof MainActivity) {
                        break;
                    }
                }
                if (SystemClock.uptimeMillis() - start >= seconds * 1000) {
                    break;
                }
                host.run(20);
            }
        }
    }
}
