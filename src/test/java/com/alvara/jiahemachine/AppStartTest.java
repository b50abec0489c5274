/*
 * Checks a first start without devices. App startup must produce the device UUID and default
 * settings. The splash started through Host must then show the UUID, the version, a working
 * network and a failed card check. With that failure it offers the settings entry instead of
 * finishing.
 */
package com.alvara.jiahemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndSplashShowsItsChecks() throws Exception {
        // Host is created before App.getInstance() is read, so the application the test inspects
        // is the one the host set up.
        Host host = new Host();
        App app = App.getInstance();
        // App.onCreate: device identity and the default settings of a platform-B board
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        // 36 characters is the length of a UUID in its hyphenated text form.
        assertEquals(36, uuid.length());
        assertEquals("server.example", SharePreUtil.getString(app, "sp_ip", ""));
        assertEquals("/dev/ttyS1", SharePreUtil.getString(app, "sp_door_port", ""));
        assertEquals("B", app.getPlatformCategory());

        // The servers are up and permissions granted before the splash starts, since its network
        // check runs as soon as it opens.
        Servers.start(app);
        host.grantPermissions();
        SplashActivity splash = host.start(SplashActivity.class);
        // 1.5 s of looper time lets the splash run its checks before the rows are read.
        host.run(1500);

        assertEquals(uuid, ((TextView) splash.findViewById(R.id.tv_device_uuid)).getText().toString());
        assertEquals("1.0.34", ((TextView) splash.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("成功", ((TextView) splash.findViewById(R.id.tv_network_check)).getText().toString());
        // no door board or card reader behind the default ports: both rows fail, settings offered
        assertEquals("失败", ((TextView) splash.findViewById(R.id.tv_card_check)).getText().toString());
        // The settings entry shows and the splash stays open because a check failed.
        assertTrue(splash.findViewById(R.id.tv_enter_setting).isShown());
        assertFalse(splash.isFinishing());
    }
}
