package com.alvara.jiahemachine.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.MainActivity2;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.activity.settings.DeviceBindActivity;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.common.AppFileUtil;
import com.alvara.jiahemachine.common.DeviceDataFactory;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.Cloud;
import com.alvara.jiahemachine.host.DoorBoardStandIn.Opened;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lztek.toolkit.Lztek;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The settings screen and its pages, reached as the cabinet's people reach them (admin and operator
 * passwords on the home clock, the splash and bind flows, the lock screen's back door), against the
 * backend, cloud, door-board and card-reader stand-ins; and the door test screen MainActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();
    private final Backend backend = Backend.get();
    private Cabinet cabinet;


    /**
     * Lets exitAskedBy take a lambda that throws checked exceptions, which Runnable cannot do.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** The host refusing the process exit the app asks for, so the JVM running the tests lives on. */
    private static final class ExitRefused extends SecurityException {
        /**
         * The status passed to System.exit, which exitAskedBy hands back to the test.
         */
        final int status;

        ExitRefused(int status) {
            super("exit(" + status + ") refused");
            this.status = status;
        }
    }

    @Before
    public void plugIn() throws Exception {
        Servers.start(host.app());
        cabinet = Cabinet.start();
        // Granted for every test before any screen starts.
        host.grantPermissions();
    }

    @After
    public void unplug() {
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }

    // ---- 1. info config ----

    @Test
    public void infoConfig_fromSplash_refusesOnePortForBothAndSavesThenRestartsTheSplash() throws Exception {
        // Entered from the splash, the menu shows only three entries.
        SettingsActivity settings = fromSplash();
        assertEquals(asList("信息配置", "驱动板配置", "程序更新"), menu(settings));

        View page = openMenu(settings, "信息配置");
        assertEquals(MachineDataUtil.getInstance().getDeviceUUID(), text(page, R.id.tv_uuid));
        assertEquals("1.0.34", text(page, R.id.tv_version));
        assertEquals("127.0.0.1", text(page, R.id.et_net_ip));
        assertEquals(String.valueOf(backend.port()), text(page, R.id.et_net_port));
        assertEquals(cabinet.doorBoard.path(), text(page, R.id.tv_door_port));

        // Picking item 3 in both port lists chooses the same port, so submit must be refused with
        // a toast and the saved door port left unchanged.
        pick(page.findViewById(R.id.tv_card_port), 3);
        pick(page.findViewById(R.id.tv_door_port), 3);
        click(page.findViewById(R.id.btn_net_submit));
        assertEquals("不能使用同一串口号", ShadowToast.getTextOfLatestToast());
        assertEquals(cabinet.doorBoard.path(), SharePreUtil.getString(host.app(), "sp_door_port", ""));

        // Item i in a port list is /dev/ttySi: item 3 for the card and item 4 for the door are
        // saved below as /dev/ttyS3 and /dev/ttyS4.
        pick(page.findViewById(R.id.tv_door_port), 4);
        ((EditText) page.findViewById(R.id.et_net_ip)).setText("192.168.1.20");
        ((EditText) page.findViewById(R.id.et_net_port)).setText("8080");
        click(page.findViewById(R.id.btn_net_submit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The refused exit aborts whatever the app would run after it, so the saved values and the
        // restart intent checked below were all produced before exit was asked for.
        int status = exitAskedBy(() -> clickButton(confirm, DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, status);

        assertEquals("192.168.1.20", SharePreUtil.getString(host.app(), "sp_ip", ""));
        assertEquals("8080", SharePreUtil.getString(host.app(), "sp_port", ""));
        assertEquals("/dev/ttyS3", SharePreUtil.getString(host.app(), "sp_card_port", ""));
        assertEquals("/dev/ttyS4", SharePreUtil.getString(host.app(), "sp_door_port", ""));
        Intent restart = shadowOf(host.app()).peekNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK means the restarted splash does not sit on top of the settings screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // the splash starts again and reports the new settings to the platform
        assertNotNull(host.runUntil(SplashActivity.class, 5000));
        // Waits for a second store request, so the machine_config read next is the one sent after
        // the restart rather than an earlier report.
        host.runUntil(() -> Collections.frequency(backend.requests(), "POST machine/device/info/store") == 2, 8000);
        // machine_config is itself a JSON string inside the device info, so it is parsed a second
        // time.
        JsonObject config = JsonParser.parseString(backend.deviceInfo().get("machine_config").getAsString())
                .getAsJsonObject();
        assertEquals("192.168.1.20", config.get("ip").getAsString());
        assertEquals("8080", config.get("ip_port").getAsString());
        assertEquals("/dev/ttyS3", config.get("card_port").getAsString());
        assertEquals("/dev/ttyS4", config.get("door_port").getAsString());
    }

    // ---- 2. driver board ----

    @Test
    public void driverBoard_pulseTestAnswersOnlyWhenTheBoardDoes_andAnAddressChangeIsTaken() throws Exception {
        SettingsActivity settings = fromSplash(); // the board is silent: the splash check failed
        View page = openMenu(settings, "驱动板配置");
        TextView testResult = page.findViewById(R.id.tv_test_result);

        pick(page.findViewById(R.id.tv_test_address), 0);
        click(page.findViewById(R.id.btn_test));
        host.runUntil(() -> "回应失败".contentEquals(testResult.getText()), 6000);
        assertEquals("回应失败", testResult.getText().toString());

        cabinet.doorBoard.setSilent(false);
        click(page.findViewById(R.id.btn_test));
        host.runUntil(() -> "回应成功".contentEquals(testResult.getText()), 6000);
        assertEquals("回应成功", testResult.getText().toString());

        TextView addressResult = page.findViewById(R.id.tv_address_result);
        pick(page.findViewById(R.id.tv_address_new), 2);
        click(page.findViewById(R.id.btn_address_setting));
        host.runUntil(() -> addressResult.getText().length() > 0, 6000);
        assertEquals("设置成功", addressResult.getText().toString());
        assertEquals(asList(3), cabinet.doorBoard.newAddresses());
        assertEquals(asList(2, 3), new ArrayList<>(cabinet.doorBoard.boards()));

        // logout returns to the flow's start: the splash
        click(settings.findViewById(R.id.btn_navigation_back));
        logout(settings);
        assertNotNull(host.runUntil(SplashActivity.class, 3000));
        assertTrue(settings.isFinishing());
    }

    // ---- 3. door configuration ----

    @Test
    public void doorConfig_refusesABadMatrix_savesBoards_andDeletesAllDoors() throws Exception {
        // Password 123456 on the home clock opens the full six-entry menu.
        SettingsActivity settings = fromHome("123456");
        assertEquals(asList("信息配置", "驱动板配置", "货道配置", "功能测试", "货道补货", "程序更新"), menu(settings));

        View page = openMenu(settings, "货道配置");
        View manage = page.findViewById(R.id.layout_door_manage);
        View init = page.findViewById(R.id.layout_door_init);
        // The page chooses between the manage and init layouts from the backend's door list, so
        // the test waits for that request and for the manage layout.
        host.runUntil(() -> backend.requests().contains("GET machine/device/door/list") && manage.isShown(), 5000);
        assertTrue(manage.isShown());
        assertFalse(init.isShown());

        click(page.findViewById(R.id.layout_address1)); // board 1 left out
        click(page.findViewById(R.id.btn_door_submit));
        assertEquals("主板地址1，必须配置信息", ShadowToast.getTextOfLatestToast());
        click(page.findViewById(R.id.layout_address1));
        // C 15 and then L 11 each fall one past their allowed range, 1 to 14 and 1 to 10; neither
        // submit reaches the backend.
        type(page, R.id.et_c1, "15");
        type(page, R.id.et_l1, "4");
        click(page.findViewById(R.id.btn_door_submit));
        assertEquals("主板地址:1, 请输入正确的矩阵C值(1~14)", ShadowToast.getTextOfLatestToast());
        type(page, R.id.et_c1, "2");
        type(page, R.id.et_l1, "11");
        click(page.findViewById(R.id.btn_door_submit));
        assertEquals("主板地址:1, 请输入正确的矩阵L值(1~10)", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("POST machine/device/door/store1"));

        // board 1: 2 rows x 3; board 2 by columns: C 1, L 2
        type(page, R.id.et_l1, "3");
        click(page.findViewById(R.id.layout_address2));
        type(page, R.id.et_c2, "1");
        type(page, R.id.et_l2, "2");
        click(page.findViewById(R.id.btn_c_column2));
        click(page.findViewById(R.id.btn_door_submit));
        host.runUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Door numbers run on across boards. Board 1's 2 x 3 = 6 doors are 15 to 20, and board 2's
        // 1 x 2 = 2 doors are 21 and 22, so door 23 does not exist.
        assertDoor(backend.door(15), 1, 1, 1);
        assertDoor(backend.door(20), 1, 2, 3);
        assertDoor(backend.door(22), 2, 1, 2);
        assertNull(backend.door(23));

        click(page.findViewById(R.id.btn_door_delete));
        // In this dialog the neutral button is the one that confirms deletion.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        host.runUntil(init::isShown, 5000);
        assertTrue(init.isShown());
        assertFalse(manage.isShown());
        // After deletion the page falls back to the init layout, and the backend holds no doors,
        // checked through door 1.
        assertNull(backend.door(1));

        // logout returns home, asking it to reload the machine
        click(settings.findViewById(R.id.btn_navigation_back));
        logout(settings);
        MainActivity home = host.runUntil(MainActivity.class, 3000);
        assertNotNull(home);
        // need_refresh set to 1 is how the returning home screen is told to reload.
        assertEquals(1, home.getIntent().getIntExtra("need_refresh", 0));
    }

    // ---- 4. device configuration ----

    @Test
    public void deviceConfig_fromBind_postsTheCAndLPositionsOfEachBoard() throws Exception {
        host.start(SplashActivity.class); // the cabinet is not bound on the platform
        DeviceBindActivity bind = host.runUntil(DeviceBindActivity.class, 15000);
        assertNotNull(bind);
        click(bind.findViewById(R.id.btn_bind_settings));
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 3000);
        // Reached from binding, the menu offers device configuration in place of door
        // configuration and has no restock entry.
        assertEquals(asList("信息配置", "驱动板配置", "设备配置", "功能测试", "程序更新"), menu(settings));

        View page = openMenu(settings, "设备配置");
        // Board 1 gets C 1 and 2 and L 1 to 3; then board 2 is selected, switched to columns, and
        // given C 1 and L 1.
        for (int id : new int[] { R.id.btn_c_1_1, R.id.btn_c_2_1, R.id.btn_l_1_1, R.id.btn_l_2_1, R.id.btn_l_3_1,
                R.id.layout_address2, R.id.btn_c_column2, R.id.btn_c_1_2, R.id.btn_l_1_2 }) {
            click(page.findViewById(id));
        }
        click(page.findViewById(R.id.btn_door_submit));
        host.runUntil(() -> backend.doorConfig() != null && "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // The posted config is a JSON array with one object per selected board, in address order.
        JsonArray boards = JsonParser.parseString(backend.doorConfig()).getAsJsonArray();
        assertEquals(2, boards.size());
        assertPositions(boards.get(0).getAsJsonObject(), "1", "1", asList(1, 2), asList(1, 2, 3));
        // Direction comes back as 2 for the board switched to columns and as 1 for the other.
        assertPositions(boards.get(1).getAsJsonObject(), "2", "2", asList(1), asList(1));

        // logout returns to the bind screen
        click(settings.findViewById(R.id.btn_navigation_back));
        logout(settings);
        assertNotNull(host.runUntil(DeviceBindActivity.class, 3000));
    }

    // ---- 5. function tests ----

    @Test
    public void functionTest_opensCellsGridsAndDoorRanges_andShowsAPresentedCard() throws Exception {
        SettingsActivity settings = fromHome("123456");
        View page = openMenu(settings, "功能测试");
        // The single-cell panel is the one shown first.
        assertTrue(page.findViewById(R.id.layout_test_1).isShown());

        // one cell: board 1, C 2, L 3 = door (2-1)*10+(3-1) = 12, sent twice by the queue
        type(page, R.id.et_c, "2");
        type(page, R.id.et_l, "3");
        click(page.findViewById(R.id.btn_doortest_open1));
        host.runUntil(() -> cabinet.doorBoard.opened().size() == 2, 5000);
        assertEquals(asList(new Opened(1, 12), new Opened(1, 12)), cabinet.doorBoard.opened());

        // board 2 grid by rows, C 1 x L 3: one cell every 2 s, highlighted; back stops the run
        pick(page.findViewById(R.id.tv_card_address), 1);
        type(page, R.id.et_c1, "1");
        type(page, R.id.et_l1, "3");
        click(page.findViewById(R.id.btn_doortest_open21));
        // The grid lives in a private pop held by SettingsActivity, reached by reflection through
        // field.
        Object pop = field(settings, "mPopDoorTestViewLogic");
        ViewGroup grid = ((View) field(pop, "mVPop")).findViewById(R.id.layout_door_container);
        assertEquals(3, grid.getChildCount());
        // The first cell, C 1 L 1, is door (1-1)*10+(1-1) = 0 on board 2.
        host.runUntil(() -> cabinet.doorBoard.opened().contains(new Opened(2, 0)), 4000);
        assertEquals(R.drawable.shape_btn_blue_selected, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
        assertFalse(R.drawable.shape_btn_blue_selected == shadowOf(grid.getChildAt(1).getBackground()).getCreatedFromResId());
        click(((View) field(pop, "mVPop")).findViewById(R.id.btn_pop_back));
        assertFalse((Boolean) pop.getClass().getMethod("isShowing").invoke(pop));
        // Back is pressed, then 2.5 s pass, which is longer than one 2 s step. No further opens
        // may follow: only the first cell's two sends are on record, 4 in all.
        host.run(2500);
        assertEquals(asList(new Opened(2, 0), new Opened(2, 0)), cabinet.doorBoard.opened().subList(2, 4));
        assertEquals(4, cabinet.doorBoard.opened().size());

        // door numbers 22..25: 24 and 25 are no doors and are skipped
        type(page, R.id.et_doortest_start, "22");
        type(page, R.id.et_doortest_end, "25");
        click(page.findViewById(R.id.btn_doortest_open));
        // Only doors 22 and 23 get cells; the two numbers without a door add none.
        assertEquals(2, grid.getChildCount());
        host.runUntil(() -> cabinet.doorBoard.opened().size() == 8, 8000);
        // door 22 is board 2 C4 L4, door 23 board 2 C5 L1
        assertEquals(asList(new Opened(2, 33), new Opened(2, 33), new Opened(2, 40), new Opened(2, 40)),
                cabinet.doorBoard.opened().subList(4, 8));
        click(((View) field(pop, "mVPop")).findViewById(R.id.btn_pop_back));

        // With no door in 30 to 31 a toast appears, and the grid is emptied rather than left
        // holding the last run's cells.
        type(page, R.id.et_doortest_start, "30");
        type(page, R.id.et_doortest_end, "31");
        click(page.findViewById(R.id.btn_doortest_open));
        assertEquals("没有在货道中找到对应的信息", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getChildCount());
        click(((View) field(pop, "mVPop")).findViewById(R.id.btn_pop_back));

        // the system closes the window mid-run; the range again lights a cell every 2 s, not faster
        type(page, R.id.et_doortest_start, "22");
        type(page, R.id.et_doortest_end, "23");
        click(page.findViewById(R.id.btn_doortest_open));
        // Cell 0 lit means the run has started before the window is closed from outside the pop's
        // own back button.
        host.runUntil(() -> lit(grid, 0), 4000);
        ((PopupWindow) field(pop, "mPopupWindow")).dismiss();
        click(page.findViewById(R.id.btn_doortest_open));
        host.runUntil(() -> lit(grid, 0), 4000);
        // 1.5 s after cell 0 is seen lit, cell 1 must still be dark; a run left over from the
        // dismissed window would light it sooner.
        host.run(1500);
        assertFalse(lit(grid, 1));
        host.runUntil(() -> lit(grid, 1), 4000);
        click(((View) field(pop, "mVPop")).findViewById(R.id.btn_pop_back));

        // card reader off, then on; a card held to it is read and shown
        int before = cabinet.cardReader.commands().size();
        click(page.findViewById(R.id.btn_card_closed));
        click(page.findViewById(R.id.btn_card_open));
        host.runUntil(() -> cabinet.cardReader.commands().size() == before + 2, 5000);
        // Close goes out as 0x3A and open as 0x27, in click order.
        assertEquals(asList(0x3A, 0x27), cabinet.cardReader.commands().subList(before, before + 2));
        byte[] block = new byte[16];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (0x10 + i);
        }
        // The block bytes 0x10 to 0x1F show up as the hex run 10 through 1f, and the UID shows up
        // as a1b2c3d4.
        cabinet.cardReader.presentCard(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 }, block);
        TextView number = page.findViewById(R.id.tv_card_number);
        host.runUntil(() -> number.getText().length() > 0, 5000);
        assertEquals("a1b2c3d4", number.getText().toString());
        assertEquals("101112131415161718191a1b1c1d1e1f", text(page, R.id.tv_card_body));
    }

    // ---- 6. restock ----

    @Test
    public void restock_opensOutOfStockDoorsAndConfirmsThemRefilled() throws Exception {
        // Password 666666 opens a restock-only menu of two entries.
        SettingsActivity settings = fromHome("666666");
        assertEquals(asList("货道补货", "程序更新"), menu(settings));
        backend.setDoorStatus(4, 1); // door 3 is sold out in the seed, door 4 now too

        View page = openMenu(settings, "货道补货");
        RecyclerView list = page.findViewById(R.id.main_recycler);
        // rows counts only attached list children, so the test waits for both sold-out doors to be
        // laid out.
        host.runUntil(() -> rows(list).size() == 2, 5000);
        assertEquals(asList("货道:3", "货道:4"), rows(list));

        // Opening a single row sends its door twice, as the queue does for every door.
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_door_open));
        host.runUntil(() -> cabinet.doorBoard.opened().size() == 2, 5000);
        click(page.findViewById(R.id.btn_batch_open));
        // Batch open covers every listed door, door 3 again and then door 4, with two sends each,
        // bringing the total from 2 to 6.
        host.runUntil(() -> cabinet.doorBoard.opened().size() == 6, 8000);
        // door 3 is board 1 C1 L3, door 4 board 1 C1 L4
        assertEquals(asList(new Opened(1, 2), new Opened(1, 2), new Opened(1, 2), new Opened(1, 2),
                new Opened(1, 3), new Opened(1, 3)), cabinet.doorBoard.opened());

        // Confirming row 0 sets door 3's status to 2 and drops it from the list; door 4 keeps
        // status 1.
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_door_update));
        host.runUntil(() -> rows(list).equals(asList("货道:4")), 5000);
        assertEquals(asList("货道:4"), rows(list));
        assertEquals(2, backend.door(3).get("status").getAsInt());
        assertEquals(1, backend.door(4).get("status").getAsInt());

        // Batch confirm empties the list; the adapter count is checked too, because rows only sees
        // attached children.
        click(page.findViewById(R.id.btn_batch_update));
        host.runUntil(() -> rows(list).isEmpty(), 5000);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(2, backend.door(4).get("status").getAsInt());
    }

    // ---- 7. update, ad log, logout ----

    @Test
    public void update_adLog_andLogout_fromTheLockScreensBackDoor() throws Exception {
        startHome();
        // Locking on the backend sends the running home screen to LockActivity.
        backend.lock(true);
        LockActivity lock = host.runUntil(LockActivity.class, 5000);
        assertNotNull(lock);
        View backdoor = lock.findViewById(R.id.v_backdoor);
        // Five taps on the back-door view open settings with the full menu and no password.
        for (int i = 0; i < 5; i++) {
            tap(backdoor);
        }
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 3000);
        assertNotNull(settings);
        assertEquals(asList("信息配置", "驱动板配置", "货道配置", "功能测试", "货道补货", "程序更新"), menu(settings));

        // program update: none published, the installed one, then a newer build
        backend.setVersions(new JsonArray());
        openMenu(settings, "程序更新");
        host.runUntil(() -> "暂无更新版本".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("暂无更新版本", ShadowToast.getTextOfLatestToast());
        backend.setVersions(versions("34", "1.0.34"));
        openMenu(settings, "程序更新");
        host.runUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // a newer build whose APK the server has lost: the download fails and nothing is installed
        JsonArray lost = versions("35", "1.0.35 修复开门重发");
        // The same build 35 as the working offer below, but pointing at a file the backend does
        // not serve.
        lost.get(0).getAsJsonObject().addProperty("path", backend.baseUrl() + "/files/app_lost.bin");
        backend.setVersions(lost);
        openMenu(settings, "程序更新");
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        host.runUntil(() -> !progress.isShowing(), 8000);
        // A short run after the progress dialog closes gives any install start time to appear;
        // none of what appears may be ACTION_VIEW.
        host.run(300);
        Intent none = shadowOf(host.app()).peekNextStartedActivity();
        assertTrue(none == null || !Intent.ACTION_VIEW.equals(none.getAction()));

        backend.setVersions(versions("35", "1.0.35 修复开门重发"));
        openMenu(settings, "程序更新");
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.0.35 修复开门重发", shadowOf(offer).getMessage().toString());
        clickButton(offer, DialogInterface.BUTTON_NEUTRAL);
        Intent install = null;
        // Polls for 8 s of uptime. Each pass sleeps in real time so the download thread can run,
        // then idles the main looper by 20 ms so the download's posted results are handled.
        long end = SystemClock.uptimeMillis() + 8000;
        while (install == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The test peeks first and takes the intent only when it is the installer, so other
            // started activities stay queued.
            Intent next = shadowOf(host.app()).peekNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install = shadowOf(host.app()).getNextStartedActivity();
            }
        }
        assertNotNull("the installer is started", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.alvara.jiahemachine.fileprovider", install.getData().getAuthority());
        assertEquals("SILENT_INSTALL", install.getStringExtra("IMPLUS_INSTALL"));
        File apk = new File(Environment.getExternalStorageDirectory(), "JiaHeMachine/app.apk");
        assertEquals("stand-in APK", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // today's ad play log goes up
        DeviceDataFactory.saveAdPlayLog(3, 15);
        File log = new File(AppFileUtil.getAppFile(), "ad_play_log/"
                + new SimpleDateFormat("yyyy-M-d", Locale.getDefault()).format(new Date()) + ".log");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // The line just written, with 3 and 15 as its second and fourth fields, must be the file's
        // last.
        assertTrue(lines.get(lines.size() - 1).matches(".+,3,\\d+,15"));
        click(settings.findViewById(R.id.btn_upload_ad_log));
        assertEquals("广告播放日志已上传...", ShadowToast.getTextOfLatestToast());
        // The backend must end up with every line of today's file, not only the new one, in file
        // order.
        host.runUntil(() -> backend.adLog().size() >= lines.size(), 5000);
        assertEquals(lines, backend.adLog());

        // the machine is still locked: logout returns to the lock screen
        logout(settings);
        assertNotNull(host.runUntil(LockActivity.class, 3000));
        assertTrue(settings.isFinishing());
    }

    // ---- 7. quit ----

    @Test
    public void quit_disablesTheWatchdogAndEndsTheApp() throws Exception {
        // fromSplash waits past the watchdog's start, so the board's watchdog flag is already on
        // here.
        SettingsActivity settings = fromSplash();
        Lztek board = Lztek.create(host.app());
        assertTrue(board.watchDogEnabled);

        click(settings.findViewById(R.id.btn_settings_exit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确认关闭程序?", shadowOf(confirm).getMessage().toString());
        // The refused exit aborts whatever the app would run after it, so the watchdog being off
        // shows it was disabled before exit was asked for.
        int status = exitAskedBy(() -> clickButton(confirm, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(0, status);
        assertFalse(board.watchDogEnabled);
    }

    // ---- 8. door test screen ----

    @Test
    public void doorTestScreen_opensBoard1Door0OnTheCloudsOpenDoor() throws Exception {
        startHome();
        // The open-door command reaches the app through the cloud subscription for this device
        // code, so the test waits until that subscription is in place.
        String device = MachineDataUtil.getInstance().getDeviceCode();
        assertTrue(Cloud.get().awaitSubscribed(device, 5000));
        // a technician starts the test screen (am start -n .../.activity.MainActivity2)
        Intent intent = new Intent();
        intent.setClassName(host.app(), MainActivity2.class.getName());
        host.start(MainActivity2.class, intent);
        int before = cabinet.doorBoard.opened().size();

        JsonObject params = new JsonObject();
        params.addProperty("scene", "test");
        params.addProperty("door_num", 7);
        // The backend relays an open_door command with scene test and door 7.
        JsonObject reply = backend.command("open_door", params);
        assertNotNull(reply);
        host.runUntil(() -> cabinet.doorBoard.opened().size() > before, 5000);
        // Extra run time lets any further open or broadcast show up before the checks.
        host.run(1500);
        Intent sent = null;
        // Keeps the last broadcast carrying the open-door action.
        for (Intent i : shadowOf(host.app()).getBroadcastIntents()) {
            sent = "com.alvara.opendoor".equals(i.getAction()) ? i : sent;
        }
        assertEquals(7, sent.getIntExtra("door_num", 0));
        // With door_num 7 this screen opens board 1 door 0 exactly once, not twice as the open
        // queue does.
        assertEquals(asList(new Opened(1, 0)), cabinet.doorBoard.opened().subList(before,
                cabinet.doorBoard.opened().size()));
    }

    // ---- the ways in ----

    /** The cabinet bound on the platform: the splash runs to the home screen. */
    private MainActivity startHome() throws Exception {
        // Binding the UUID lets the splash continue to home instead of the bind screen; 20 s
        // allows for its device checks and requests.
        backend.bind(MachineDataUtil.getInstance().getDeviceUUID());
        host.start(SplashActivity.class);
        MainActivity home = host.runUntil(MainActivity.class, 20000);
        assertNotNull("home screen", home);
        // An extra half second lets the home screen settle before any taps.
        host.run(500);
        return home;
    }

    /** Five quick taps on the home clock, then the password on the admin pop's keypad. */
    private SettingsActivity fromHome(String password) throws Exception {
        MainActivity home = startHome();
        View clock = home.findViewById(R.id.tv_bar_time);
        for (int i = 0; i < 5; i++) {
            tap(clock);
        }
        // The admin pop is a private field of MainActivity, and its isShowing is read by
        // reflection.
        Object pop = field(home, "mPopAdminSettingViewLogic");
        host.runUntil(() -> isShowing(pop), 5000);
        View keypad = (View) field(pop, "mVPop");
        // The array is indexed by digit value, so password must contain digits only; any other
        // character goes outside the array's bounds.
        int[] digits = { R.id.tv_pop_admin_0, R.id.tv_pop_admin_1, R.id.tv_pop_admin_2, R.id.tv_pop_admin_3,
                R.id.tv_pop_admin_4, R.id.tv_pop_admin_5, R.id.tv_pop_admin_6, R.id.tv_pop_admin_7,
                R.id.tv_pop_admin_8, R.id.tv_pop_admin_9 };
        for (char c : password.toCharArray()) {
            click(keypad.findViewById(digits[c - '0']));
        }
        click(keypad.findViewById(R.id.tv_pop_admin_submit));
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 5000);
        assertNotNull("settings", settings);
        return settings;
    }

    /** The door board silent: the splash check fails and offers 进入设置. */
    private SettingsActivity fromSplash() throws Exception {
        // The cabinet is bound but the door board is silent, so the splash stops at its failed
        // check instead of going home.
        backend.bind(MachineDataUtil.getInstance().getDeviceUUID());
        cabinet.doorBoard.setSilent(true);
        SplashActivity splash = host.start(SplashActivity.class);
        View enter = splash.findViewById(R.id.tv_enter_setting);
        host.runUntil(enter::isShown, 10000);
        host.run(500); // past the watchdog's start
        click(enter);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 3000);
        assertNotNull("settings", settings);
        return settings;
    }

    // ---- the pages ----

    /** The texts of the shown menu slots, in order. */
    private static List<String> menu(SettingsActivity settings) {
        List<String> out = new ArrayList<>();
        for (int id : new int[] { R.id.layout_menu1, R.id.layout_menu2, R.id.layout_menu3, R.id.layout_menu4,
                R.id.layout_menu5, R.id.layout_menu6 }) {
            View slot = settings.findViewById(id);
            // Hidden slots are skipped; each slot's label is its child tagged text.
            if (slot.getVisibility() == View.VISIBLE) {
                out.add(((TextView) slot.findViewWithTag("text")).getText().toString());
            }
        }
        return out;
    }

    /** Taps the menu entry; returns the page it puts on top. */
    private View openMenu(SettingsActivity settings, String entry) throws Exception {
        for (int id : new int[] { R.id.layout_menu1, R.id.layout_menu2, R.id.layout_menu3, R.id.layout_menu4,
                R.id.layout_menu5, R.id.layout_menu6 }) {
            View slot = settings.findViewById(id);
            if (entry.contentEquals(((TextView) slot.findViewWithTag("text")).getText())) {
                click(slot);
                host.run(300);
                // The page just opened is taken to be the last fragment the manager lists after
                // the 300 ms run. All slots are scanned by label, hidden or not.
                List<Fragment> pages = settings.getSupportFragmentManager().getFragments();
                return pages.get(pages.size() - 1).getView();
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private void logout(SettingsActivity settings) throws Exception {
        click(settings.findViewById(R.id.btn_settings_logout));
        // In this dialog the neutral button confirms logout.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
    }

    /** Picks item i of the list dialog the view opens. */
    private void pick(View picker, int i) throws Exception {
        click(picker);
        // Acts on the newest alert dialog, which is the list the click just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        host.run(50);
    }

    private void clickButton(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        // Clicks the button view directly, then idles the main looper, as click does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View v) throws Exception {
        // performClick returns false when no click listener is set, so a view without a listener
        // fails here.
        assertTrue(v.performClick());
        // Idling the main looper runs the work the click posted, so the next assertion sees its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        // Sends a down and an up at the same instant and point as touches rather than a click; the
        // home clock and the lock back door are tapped this way.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only the children currently attached to the RecyclerView are read, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_door_num)).getText().toString());
        }
        return out;
    }

    private static void assertDoor(JsonObject door, int board, int c, int l) {
        assertNotNull(door);
        assertEquals(board, door.get("address").getAsInt());
        assertEquals(c, door.get("c").getAsInt());
        assertEquals(l, door.get("l").getAsInt());
    }

    private static void assertPositions(JsonObject board, String address, String direction, List<Integer> cs,
            List<Integer> ls) {
        assertEquals(address, board.get("address").getAsString());
        assertEquals(direction, board.get("direction").getAsString());
        // Every flag must be present: 1 for a listed position and 0 for the rest, over C 1 to 14
        // and L 1 to 10.
        for (int k = 1; k <= 14; k++) {
            assertEquals("C_" + k, cs.contains(k) ? 1 : 0, board.get("C_" + k).getAsInt());
        }
        for (int k = 1; k <= 10; k++) {
            assertEquals("L_" + k, ls.contains(k) ? 1 : 0, board.get("L_" + k).getAsInt());
        }
    }

    private JsonArray versions(String build, String body) {
        JsonObject v = new JsonObject();
        v.addProperty("build", build);
        // The path points at the file the backend serves as app.apk.
        v.addProperty("path", backend.baseUrl() + "/files/app.apk");
        v.addProperty("body", body);
        JsonArray list = new JsonArray();
        list.add(v);
        return list;
    }

    // ---- plumbing ----


    /**
     * Runs step with a SecurityManager that refuses System.exit; returns the status the app asked
     * to exit with (the step fails if it asks for none).
     */
    private static int exitAskedBy(Step step) throws Exception {
        // All permission checks are allowed, so only exit is refused; the manager is removed in
        // finally whatever happens.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitRefused(status);
            }
        });
        try {
            step.run();
        } catch (RuntimeException e) {
            // The refusal may arrive wrapped in other exceptions, so the whole cause chain is
            // searched.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitRefused) {
                    return ((ExitRefused) t).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
        // Reached only if step returns without asking to exit.
        throw new AssertionError("no exit asked for");
    }

    private static boolean isShowing(Object pop) {
        try {
            return (Boolean) pop.getClass().getMethod("isShowing").invoke(pop);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the door test grid's cell is lit as the one being opened. */
    private static boolean lit(ViewGroup grid, int cell) {
        // Compares the drawable resource the cell's background was made from; returns false while
        // the grid has fewer cells than asked for.
        return grid.getChildCount() > cell
                && shadowOf(grid.getChildAt(cell).getBackground()).getCreatedFromResId() == R.drawable.shape_btn_blue_selected;
    }

    /** A private field of the app's own objects (a screen's pop logic, a pop's view). */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Walks up the class chain, because the field may be declared in a superclass.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
