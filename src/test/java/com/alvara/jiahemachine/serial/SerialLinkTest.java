package com.alvara.jiahemachine.serial;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.DoorBoardStandIn.Opened;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.send.Send01Code;
import com.alvara.jiahemachine.serial.core.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * The app's serial link (App, SerialManager, workers, receivers) against the door-board and
 * card-reader stand-ins behind pseudo-terminals, plugged in as the start does (Cabinet.start).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    /**
     * Shared by setup and tests: it supplies the application for Servers.start, grants
     * permissions, starts activities and pumps work while a test waits.
     */
    private final Host host = new Host();
    /**
     * Set in plugIn; it stays null if Cabinet.start throws, and JUnit still runs unplug then,
     * which is why unplug checks it.
     */
    private Cabinet cabinet;


    @Before
    public void plugIn() throws Exception {
        Servers.start(host.app());
        cabinet = Cabinet.start();
    }

    @After
    public void unplug() {
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }


    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * True only for an exact message match under the App log tag, as captured by Robolectric's
     * ShadowLog.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("App")) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the open request that the app queues: board is the board address, and c and l are the
     * matrix positions that the door number is derived from.
     */
    private static OpenDoorBean door(int board, int c, int l) {
        OpenDoorBean bean = new OpenDoorBean();
        bean.setCardAddress(board);
        bean.setC(c);
        bean.setL(l);
        return bean;
    }

    @Test
    public void openDoorQueue_sendsEachDoorTwiceOneCommandATick() throws Exception {
        App.getInstance().addOpenDoor(door(1, 1, 3));
        App.getInstance().addOpenDoor(door(2, 2, 1));

        // Holds one entry per open the door board has seen, each being the uptime second in which
        // it was first noticed; the inner loop catches up when more than one open arrived within a
        // single run(50).
        List<Long> seconds = new ArrayList<>();
        // The loop is bounded by 12 s of wall-clock nanoTime, so a stalled queue ends the loop and
        // fails the assertions instead of hanging.
        long end = System.nanoTime() + 12000000000L;
        while (seconds.size() < 4 && System.nanoTime() < end) {
            host.run(50);
            while (seconds.size() < cabinet.doorBoard.opened().size()) {
                seconds.add(SystemClock.uptimeMillis() / 1000);
            }
        }
        // board 1 door (1-1)*10+(3-1) = 2, board 2 door (2-1)*10+(1-1) = 10, each twice
        assertEquals(asList(new Opened(1, 2), new Opened(1, 2), new Opened(2, 10), new Opened(2, 10)),
                cabinet.doorBoard.opened());
        // Four opens must fall in four distinct seconds; two commands within one second would
        // leave the set with fewer than four values.
        assertEquals("one command a tick: " + seconds, 4, new HashSet<>(seconds).size());
    }

    @Test
    public void splashSelfCheck_failsWhileDevicesAreSilentAndPassesOnceTheyAnswer() throws Exception {
        cabinet.doorBoard.setSilent(true);
        cabinet.cardReader.setSilent(true);
        host.grantPermissions();
        SplashActivity splash = host.start(SplashActivity.class);
        View card = splash.findViewById(R.id.tv_card_check);
        View door = splash.findViewById(R.id.tv_door_check);
        View settings = splash.findViewById(R.id.tv_enter_setting);
        View settings2 = splash.findViewById(R.id.tv_enter_setting2);

        host.runUntil(() -> "失败".equals(text(door)) && settings.isShown(), 12000);
        assertEquals("失败", text(card));
        assertEquals("失败", text(door));
        assertTrue(settings.isShown());
        assertTrue(settings2.isShown());

        // the splash retries once a tick: card first, then the door
        cabinet.doorBoard.setSilent(false);
        cabinet.cardReader.setSilent(false);
        // The 12 s limit allows several retries after the devices answer again; success must also
        // hide the settings entries.
        host.runUntil(() -> "成功".equals(text(card)) && "成功".equals(text(door)) && !settings.isShown(), 12000);
        assertEquals("成功", text(card));
        assertEquals("成功", text(door));
        assertFalse(settings.isShown());
        assertFalse(settings2.isShown());
    }

    @Test
    public void presentedCard_isReadFromBlock12AndBroadcast() throws Exception {
        final List<Intent> got = new ArrayList<>();
        App.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.alvara.jiahe.action.card_information"));
        // The block content is 0xA0 to 0xAF, so the broadcast body is expected as the lowercase
        // hex run a0 through af.
        byte[] block = new byte[16];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (0xA0 + i);
        }

        cabinet.cardReader.presentCard(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF }, block);
        host.runUntil(() -> !got.isEmpty(), 6000);

        assertEquals(1, got.size());
        // The UID bytes DE AD BE EF come back as the lowercase hex string in extra no.
        assertEquals("deadbeef", got.get(0).getStringExtra("no"));
        assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", got.get(0).getStringExtra("body"));
        // Reading the presented card costs the reader exactly one command, 0x22, and nothing else
        // is sent to it.
        assertEquals(asList(0x22), cabinet.cardReader.commands());
    }

    @Test
    public void findCardAndClosedCard_getTheirReplies() throws Exception {
        App.getInstance().findCard();
        App.getInstance().closedCard();
        // The two requests are issued back to back without waiting, and both replies must still be
        // matched and logged.
        host.runUntil(() -> logged("寻卡命令成功") && logged("关闭读卡器命令成功"), 6000);

        // Commands reach the reader in call order: findCard as 0x27, then closedCard as 0x3A.
        assertEquals(asList(0x27, 0x3A), cabinet.cardReader.commands());
        assertTrue(logged("寻卡命令成功"));
        assertTrue(logged("关闭读卡器命令成功"));
    }

    @Test
    public void start_pointsTheAppAtTheStandInsAndTheSplashChecksPass() throws Exception {
        App app = App.getInstance();
        assertEquals(cabinet.doorBoard.path(), SharePreUtil.getString(app, "sp_door_port", ""));
        assertEquals(cabinet.cardReader.path(), SharePreUtil.getString(app, "sp_card_port", ""));

        host.grantPermissions();
        SplashActivity splash = host.start(SplashActivity.class);
        View card = splash.findViewById(R.id.tv_card_check);
        View door = splash.findViewById(R.id.tv_door_check);
        host.runUntil(() -> "成功".equals(text(card)) && "成功".equals(text(door)), 6000);

        assertEquals("成功", text(card));
        assertEquals("成功", text(door));
        assertFalse(splash.findViewById(R.id.tv_enter_setting).isShown());
        // The splash's card check sends a single command, the same 0x3A that closedCard sends.
        assertEquals(asList(0x3A), cabinet.cardReader.commands());
    }

    @Test
    public void requestWithoutReply_failsWithTimeoutAndTheLineStaysUsable() throws Exception {
        final List<Object> results = new ArrayList<>();
        Callback<Recv01Code> cb = new Callback<Recv01Code>() {
            @Override
            public void onSuccess(Recv01Code r) {
                results.add(r);
            }

            @Override
            public void onFailure(Throwable t) {
                results.add(t);
            }
        };

        // The start time is taken on the wall clock, so the wait can be compared with
        // Protocol.RECEIVE_TIME_OUT in milliseconds.
        long t0 = System.nanoTime();
        SerialManager.get().codeDoor(new Send01Code(5), cb); // no board 5 on the line
        host.runUntil(() -> !results.isEmpty(), 6000);
        long waitedMs = (System.nanoTime() - t0) / 1000000L;
        assertTrue(String.valueOf(results), results.get(0) instanceof TimeoutException);
        // The failure must not come before the full receive timeout has passed.
        assertTrue("waited " + waitedMs + " ms", waitedMs >= Protocol.RECEIVE_TIME_OUT);

        // A second request, this time to an existing board, must still get its reply after the one
        // that timed out.
        SerialManager.get().codeDoor(new Send01Code(2), cb);
        host.runUntil(() -> results.size() > 1, 5000);
        assertTrue(String.valueOf(results), results.get(1) instanceof Recv01Code);
    }
}
