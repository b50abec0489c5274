/*
 * Runs the process requisition flow under Robolectric. setUp binds the device in Backend and
 * stores the queried machine, and each test starts ProcessMaterialActivity directly or from
 * MainActivity. Form fields are found by view tag and filled through their list dialogs (pick),
 * and the goods grid is read tile by tile. orderAtDoor1 chains these into an order for door 1,
 * whose payment is then driven by Backend.pay or the Cabinet card reader. Pops are found as the
 * latest PopupWindow holding a given view, and toasts are counted from an index so earlier ones
 * are skipped.
 */
package com.alvara.jiahemachine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.ProcessMaterialActivity;
import com.alvara.jiahemachine.activity.sales.view.PopGoodsViewLogic;
import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.Cloud;
import com.alvara.jiahemachine.host.DoorBoardStandIn.Opened;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process requisition screen (工序领用): its form from the processes, the goods with the
 * process's doors recommended, the order and its payment by phone and card (the finger payment runs
 * with the fingerprint sensor in FingerprintStaffTest), the idle return and the remote lock, against the backend, cloud and cabinet stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessMaterialTest {
    private final Host host = new Host();
    /**
     * Set only by orderAtDoor1; while it is null, tearDown skips both the serial release and the
     * close.
     */
    private Cabinet cabinet;


    @Before
    public void setUp() {
        Servers.start(host.app());
        host.grantPermissions();
        // the cabinet bound and its machine stored, as the splash leaves them for the home screen
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        Backend.get().bind(uuid);
        // The token is derived from this millisecond timestamp and the UUID, and both go with the
        // query.
        String time = String.valueOf(System.currentTimeMillis());
        MachineQueryResponse machine = Api.getInstance()
                .queryDevice(time, ApiService.getZeldaToken(time, uuid), uuid).blockingFirst();
        MachineDataUtil.getInstance().setMachineBean(host.app(), machine.getData().get(0));
    }

    @After
    public void tearDown() {
        if (cabinet != null) {
            SerialManager.get().release();
            cabinet.close();
        }
    }

    @Test
    public void homeButton_opensTheProcessForm_andSubmitShowsTheGoodsWithTheProcessDoorsRecommended()
            throws Exception {
        MainActivity main = host.start(MainActivity.class);
        View button = main.findViewById(R.id.btn_main_ygly);
        assertTrue("工序领用 is shown for a machine with processes", button.isShown());
        button.performClick();
        // The home screen finishes once the process screen starts.
        ProcessMaterialActivity screen = host.runUntil(ProcessMaterialActivity.class, 5000);
        assertNotNull(screen);
        assertTrue(main.isFinishing());

        // The form is built after the process list arrives; the first field's appearance marks it
        // ready.
        host.runUntil(() -> input(screen, "process_data") != null, 8000);
        // one 工序 picker, then one picker per page (班组 required, 工位 optional)
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(asList("工序 *", "班组 *", "工位")));
        // pick returns the options its dialog offered, so the lists are checked as shown.
        assertEquals(asList("组装", "打磨"), asList(pick(screen, "process_data", 0)));
        assertEquals(asList("一班", "二班"), asList(pick(screen, "process_page_1", 0)));
        // The chosen option is written back into the field.
        assertEquals("组装", input(screen, "process_data").getText().toString());

        screen.findViewById(R.id.btn_process_material_submit).performClick();
        // Seven tiles, the sellable doors; tiles() stays empty until the grid shows.
        host.runUntil(() -> tiles(screen).size() == 7, 8000);

        assertEquals("工序领用", text(screen.findViewById(R.id.tv_navigation_title)));
        // Only doors 1 and 2 expect the recommend label; Map.equals ignores order, so grid order
        // is not checked.
        Map<String, Boolean> recommended = new LinkedHashMap<>();
        for (String door : asList("1", "2", "3", "4", "5", "13", "14")) {
            recommended.put(door, door.equals("1") || door.equals("2"));
        }
        assertEquals("组装 recommends doors 1 and 2", recommended, tiles(screen));
    }

    @Test
    public void incompleteForm_isRefusedWithItsMessage() throws Exception {
        ProcessMaterialActivity screen = host.start(ProcessMaterialActivity.class);
        host.runUntil(() -> input(screen, "process_data") != null, 8000);
        pick(screen, "process_data", 0); // 班组 (required) left empty

        screen.findViewById(R.id.btn_process_material_submit).performClick();
        // A fixed wait, since the check is that the screen does not move on.
        host.run(300);

        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        // The navigation bar stays hidden and the form stays, with no goods grid.
        assertFalse(screen.findViewById(R.id.layout_navigation).isShown());
        assertNotNull(input(screen, "process_data"));
        assertNull("no goods grid", screen.findViewById(R.id.main_recycler));
    }

    @Test
    public void goodsTile_createsTheOrderWithTheForm_andThePhonePaymentOpensItsDoor() throws Exception {
        ProcessMaterialActivity screen = orderAtDoor1();

        JsonObject order = Backend.get().lastOrder();
        // The order's json field holds the form as a JSON string, parsed here.
        JsonObject form = JsonParser.parseString(order.get("json").getAsString()).getAsJsonObject();
        assertEquals("1", form.get("process_data_id").getAsString());
        assertEquals("组装", form.get("process_data_name").getAsString());
        Map<String, String> pages = new LinkedHashMap<>();
        // Pages keyed by pid, each value as pName:id:name.
        for (JsonElement e : form.getAsJsonArray("pages")) {
            JsonObject p = e.getAsJsonObject();
            pages.put(p.get("pid").getAsString(), p.get("pName").getAsString() + ":" + p.get("id").getAsString()
                    + ":" + p.get("name").getAsString());
        }
        assertEquals("班组:11:一班", pages.get("1"));
        // The optional field left empty sends an empty id and name.
        assertEquals("工位::", pages.get("2"));
        String qrUrl = Backend.get().lastQrUrl();
        assertEquals("buy", Backend.get().qr(qrUrl).get("page").getAsString());
        assertEquals(order.get("id").getAsInt(), Backend.get().qr(qrUrl).get("order_id").getAsInt());

        assertNotNull("the cabinet answers the paid push", Backend.get().pay(qrUrl));
        assertDoor1OpenedWithSuccessPop(screen);
        assertEquals("wechat", Backend.get().lastOrder().get("pay_type").getAsString());
    }

    @Test
    public void cardPayment_refusedShowsTheBackendsMessage_thenShowsItsMessageOnce_andOpensTheDoor()
            throws Exception {
        ProcessMaterialActivity screen = orderAtDoor1();
        // Toasts shown so far are skipped by toasts().
        int before = ShadowToast.shownToastCount();

        // a card the backend does not know is refused with its msg
        cabinet.cardReader.presentCard(new byte[] { 0x11, 0x22, 0x33, 0x44 }, new byte[16]);
        assertTrue(host.runUntil(() -> toasts(before, "卡片未登记,无法支付") > 0, 10000));
        assertTrue(cabinet.doorBoard.opened().isEmpty());
        host.run(1100); // a card within 1 s of the last one is not read

        // 张三's card
        cabinet.cardReader.presentCard(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 },
                new byte[16]);

        host.runUntil(() -> toasts(before, "支付成功") > 0 && successPop() != null, 10000);
        // Exactly one success toast, though the wait ended on the first.
        assertEquals(1, toasts(before, "支付成功"));
        assertEquals("card", Backend.get().lastOrder().get("pay_type").getAsString());
        assertDoor1OpenedWithSuccessPop(screen);
    }

    @Test
    public void sixtySecondsWithoutATouch_returnToTheHomeScreen() throws Exception {
        ProcessMaterialActivity screen = host.start(ProcessMaterialActivity.class);
        // 40 s idle, then a touch that restarts the 60 s count.
        idle(40);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // 59 s after the touch (99 s after start): still open.
        idle(59);
        assertFalse("a touch restarts the 60 s", screen.isFinishing());

        // 61 s after the touch the screen finishes and returns home with need_refresh 1.
        idle(2);
        assertTrue(screen.isFinishing());
        MainActivity main = host.runUntil(MainActivity.class, 3000);
        assertNotNull(main);
        assertEquals(1, main.getIntent().getIntExtra("need_refresh", 0));
    }

    @Test
    public void remoteLock_leavesForTheLockScreen() throws Exception {
        ProcessMaterialActivity screen = host.start(ProcessMaterialActivity.class);
        // The lock push only reaches the app once its cloud link is subscribed.
        awaitSubscribed();

        assertNotNull(Backend.get().lock(true));

        assertNotNull(host.runUntil(LockActivity.class, 5000));
        assertTrue(screen.isFinishing());
    }

    // ---- the steps ----

    /** The form filled (组装, 一班) and submitted, door 1 tapped: returns once the goods pop shows. */
    private ProcessMaterialActivity orderAtDoor1() throws Exception {
        // The cabinet is started before the screen, for the card reads and door checks that
        // follow.
        cabinet = Cabinet.start();
        ProcessMaterialActivity screen = host.start(ProcessMaterialActivity.class);
        host.runUntil(() -> input(screen, "process_data") != null, 8000);
        pick(screen, "process_data", 0);
        pick(screen, "process_page_1", 0);
        screen.findViewById(R.id.btn_process_material_submit).performClick();
        host.runUntil(() -> tiles(screen).size() == 7, 8000);
        // Subscribed before the tile tap so the paid push can reach the app.
        awaitSubscribed();

        tile(screen, "1").performClick();
        host.runUntil(() -> goodsPop() != null, 8000);
        PopupWindow pop = goodsPop();
        assertNotNull("the goods pop shows", pop);
        assertEquals("美工刀", text(pop.getContentView().findViewById(R.id.tv_pop_goods_title)));
        assertEquals("货道1", text(pop.getContentView().findViewById(R.id.tv_pop_goods_door)));
        return screen;
    }

    private void assertDoor1OpenedWithSuccessPop(Activity screen) throws Exception {
        // Waits for the success pop and at least two opens, then requires exactly two.
        host.runUntil(() -> successPop() != null && cabinet.doorBoard.opened().size() >= 2, 10000);
        // board 1, door (1-1)*10+(1-1) = 0, sent twice through App's queue
        assertEquals(asList(new Opened(1, 0), new Opened(1, 0)), cabinet.doorBoard.opened());
        View tips = successPop().getContentView();
        assertEquals("支付成功", text(tips.findViewById(R.id.iv_tips_title)));
        assertEquals("已为您开启货道:1", text(tips.findViewById(R.id.iv_tips_title_sub)));
        // The goods pop is read by reflection and must have closed.
        assertFalse(ReflectionHelpers.<PopGoodsViewLogic>getField(screen, "mPopGoodsViewLogic").isShowing());
    }

    /** Picks option i of the field tagged tag from its list dialog; returns the options offered. */
    private String[] pick(Activity screen, String tag, int i) throws InterruptedException {
        // Tapping the field opens an AlertDialog list; the latest dialog is taken, so it must be
        // this field's.
        input(screen, tag).performClick();
        host.run(100);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        dialog.clickOnItem(i);
        host.run(100);
        String[] out = new String[items.length];
        for (int k = 0; k < items.length; k++) {
            out[k] = items[k].toString();
        }
        return out;
    }

    private static TextView input(Activity screen, String tag) {
        // Searches the whole decor view by tag; null while no view has it, which callers use to
        // wait for the form.
        return (TextView) screen.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The goods grid: door number → its 推荐 label shown. */
    private static Map<String, Boolean> tiles(Activity screen) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        View grid = screen.findViewById(R.id.main_recycler);
        // Empty while the grid is missing or hidden, so waits on its size keep polling.
        if (!(grid instanceof RecyclerView) || !grid.isShown()) {
            return out;
        }
        for (int k = 0; k < ((ViewGroup) grid).getChildCount(); k++) {
            View tile = ((ViewGroup) grid).getChildAt(k);
            // Key is the door number with the label prefix stripped.
            out.put(text(tile.findViewById(R.id.tv_goods_door)).replace("货道 ", ""),
                    tile.findViewById(R.id.tv_goods_process_recommend).getVisibility() == View.VISIBLE);
        }
        return out;
    }

    private static View tile(Activity screen, String door) {
        ViewGroup grid = screen.findViewById(R.id.main_recycler);
        for (int k = 0; k < grid.getChildCount(); k++) {
            View tile = grid.getChildAt(k);
            if (text(tile.findViewById(R.id.tv_goods_door)).equals("货道 " + door)) {
                return tile.findViewById(R.id.layout_goods_item);
            }
        }
        // Fails the test at once instead of returning null.
        throw new AssertionError("no tile for door " + door);
    }

    private PopupWindow goodsPop() {
        return shownPop(R.id.tv_pop_goods_title);
    }

    private PopupWindow successPop() {
        return shownPop(R.id.iv_tips_title);
    }

    private PopupWindow shownPop(int id) {
        // Only the latest popup window is looked at, so an older one still showing is not found.
        PopupWindow pop = shadowOf(host.app()).getLatestPopupWindow();
        return pop != null && pop.isShowing() && pop.getContentView().findViewById(id) != null ? pop : null;
    }

    /** How many toasts saying text were shown after the first `from`. */
    private int toasts(int from, String text) {
        List<Toast> shown = shadowOf(host.app()).getShownToasts();
        int n = 0;
        for (Toast t : shown.subList(from, shown.size())) {
            // The text is read by reflection from the toast's Robolectric shadow.
            if (text.equals(ReflectionHelpers.getField(Shadow.extract(t), "text"))) {
                n++;
            }
        }
        return n;
    }

    private void awaitSubscribed() throws InterruptedException {
        String device = Backend.get().machineCode();
        host.runUntil(() -> {
            try {
                // An InterruptedException is rethrown unchecked from inside the condition.
                return Cloud.get().awaitSubscribed(device, 0);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        // Checked once more after the wait, so a timeout fails with this message.
        assertTrue("the app's IoT link is up", Cloud.get().awaitSubscribed(device, 0));
    }

    /** App time jumps by seconds on the main looper (no other thread awaited). */
    private static void idle(int seconds) {
        // Only the main looper's clock moves; no real time passes for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }


    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
