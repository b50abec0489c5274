package com.alvara.jiahemachine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.Cloud;
import com.alvara.jiahemachine.host.DoorBoardStandIn.Opened;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The self-service door screen (SelfDoorActivity, its pages and pops) against the backend, cloud,
 * door-board and card-reader stand-ins. Staff 张三 (id 1) holds card a1b2c3d4; the seed's self
 * doors 15..23 sit on board 2, door index (c-1)*10+(l-1).
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDoorTest {
    /**
     * Card number of the seeded staff member with id 1; presenting it signs that member in.
     */
    private static final byte[] CARD_ZHANGSAN = {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4};
    /**
     * A card number the backend has no record of, so sign-in with it is refused.
     */
    private static final byte[] CARD_UNKNOWN = {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};

    /**
     * Shared by every helper: it starts activities and pumps the main looper until a condition
     * holds or a timeout passes.
     */
    private final Host host = new Host();
    private Cabinet cabinet;
    private SelfDoorActivity screen;


    @Before
    public void setUp() throws Exception {
        Servers.start(host.app());
        // Binding to the device uuid lets the queryDevice call below return this machine's record.
        Backend.get().bind(MachineDataUtil.getInstance().getDeviceUUID());
        cabinet = Cabinet.start();
        host.grantPermissions();
        // the machine stored as the splash stores it after machine/device/query
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String time = String.valueOf(System.currentTimeMillis());
        // The activities under test read the stored machine bean, so it must be stored before any
        // screen is started.
        MachineDataUtil.getInstance().setMachineBean(host.app(),
                Api.getInstance().queryDevice(time, ApiService.getZeldaToken(time, uuid), uuid).blockingFirst()
                        .getData().get(0));
    }

    @After
    public void tearDown() {
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }

    // ---- helpers ----


    private static PopupWindow pop() {
        // Only the most recent popup is tracked, so after a new pop opens, checks on an earlier
        // one no longer reach it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of view id in the latest pop, or "" when that pop has no such view. */
    private static String popText(int id) {
        // Calls pop() twice, which is harmless because both calls return the same latest popup.
        View v = pop() == null ? null : pop().getContentView().findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String navTitle() {
        // Returns "" when the navigation bar is hidden. The tests use that "" to mean the screen
        // is back on the action menu rather than on a page.
        View bar = screen.findViewById(R.id.layout_navigation);
        return bar.isShown() ? ((TextView) screen.findViewById(R.id.tv_navigation_title)).getText().toString() : "";
    }

    /** The door tiles (layout_doorself_main) shown on the current page, by door code. */
    private List<View> tiles() {
        List<View> out = new ArrayList<>();
        collectTiles(screen.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Visits the tree depth first in child order, so tiles come back in on-screen order and
     * listed() shows that order. Hidden subtrees are skipped whole, and the walk never descends
     * into a tile once found.
     */
    private static void collectTiles(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == R.id.layout_doorself_main) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTiles(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private List<String> listed() {
        List<String> codes = new ArrayList<>();
        for (View t : tiles()) {
            codes.add(((TextView) t.findViewById(R.id.tv_doorself_code)).getText().toString());
        }
        return codes;
    }

    /**
     * Matches the tile by the text of its code view, so the code must be shown exactly as the
     * decimal number.
     */
    private View tile(int code) {
        for (View t : tiles()) {
            if (String.valueOf(code).equals(((TextView) t.findViewById(R.id.tv_doorself_code)).getText().toString())) {
                return t;
            }
        }
        throw new AssertionError("no door " + code + " listed: " + listed());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private SelfDoorActivity startSelfDoor() throws Exception {
        screen = host.start(SelfDoorActivity.class);
        return screen;
    }

    /** Clicks the tile of action code and waits for the sign-in pop with its QR. */
    private void openAuthPop(int tile, String title) throws InterruptedException {
        // The pop is not assumed to open on the click; the helper waits up to 6 s for it to show
        // with the expected title.
        click(tile);
        host.runUntil(() -> pop() != null && pop().isShowing() && title.equals(popText(R.id.tv_pop_title)), 6000);
        assertEquals(title, popText(R.id.tv_pop_title));
    }

    /**
     * Signs 张三 in with his card on tile (action code) and waits for its page, titled navTitle,
     * to show its doors (or its empty view).
     */
    private void signIn(int tile, String popTitle, String navTitle) throws Exception {
        openAuthPop(tile, popTitle);
        // Presents the card with a 16-byte all-zero sector block.
        cabinet.cardReader.presentCard(CARD_ZHANGSAN, new byte[16]);
        // The helper does not return until the page's title is shown and its door list or empty
        // view is visible.
        awaitPage(navTitle);
    }

    private void awaitPage(String title) throws InterruptedException {
        // Requires both title and content, because the title can show before the door list has
        // loaded.
        host.runUntil(() -> title.equals(navTitle()) && pageLoaded(), 8000);
        assertEquals(title, navTitle());
        assertTrue("page " + title + " loaded", pageLoaded());
        // Signing in must also close the sign-in pop.
        assertFalse(pop().isShowing());
    }

    private boolean pageLoaded() {
        View full = screen.findViewById(R.id.layout_doorself);
        View empty = screen.findViewById(R.id.layout_doorself_empty);
        // Layouts without layout_doorself count as loaded once any tile shows. Otherwise either
        // the full layout or the empty layout being visible counts.
        return full == null ? !tiles().isEmpty() : full.isShown() || (empty != null && empty.isShown());
    }

    /** Picks the staff member's thing at index from the list the page's pick button brings. */
    private String pickThing(int index) throws InterruptedException {
        click(R.id.layout_doorself_goods_pick);
        host.runUntil(() -> dialog() != null && dialog().isShowing(), 6000);
        // The pick list must hold exactly the staff member's two things in this order, so the
        // index argument picks 0 or 1.
        assertEquals(asList("卷尺", "角磨机"), asList(shadowOf(dialog()).getItems()));
        String thing = String.valueOf(shadowOf(dialog()).getItems()[index]);
        // Choosing an item must copy its text into the goods-name field, which the submit step
        // later checks.
        shadowOf(dialog()).clickOnItem(index);
        assertEquals(thing, ((TextView) screen.findViewById(R.id.et_doorself_goods_name)).getText().toString());
        return thing;
    }

    /** Waits until the board has opened door index on board 2 twice (after the ones opened before). */
    private void awaitOpened(int before, int... doors) throws InterruptedException {
        // Each door is expected to be opened twice in a row. For example, awaitOpened(2, 33, 40)
        // expects [33, 33, 40, 40] after the first two entries, waits for at least six entries,
        // and allows 6000 + 2500 × 4 = 16000 ms.
        List<Opened> want = new ArrayList<>();
        for (int d : doors) {
            want.add(new Opened(2, d));
            want.add(new Opened(2, d));
        }
        host.runUntil(() -> cabinet.doorBoard.opened().size() >= before + want.size(), 6000 + 2500L * want.size());
        List<Opened> got = cabinet.doorBoard.opened();
        // Only the entries after 'before' are compared, so opens left by earlier steps of the same
        // test are ignored. Any extra or reordered open fails the test.
        assertEquals(want, got.subList(Math.min(before, got.size()), got.size()));
    }

    /** After a page's action: back on the menu, the success tip naming the door, the door opened. */
    private void assertOpenedAndTipped(int code, int door) throws InterruptedException {
        // The success tip names the door code, while the board is checked by its own index; the
        // two differ, for example code 16 opens index 21.
        host.runUntil(() -> ("已为您开启货道:" + code).equals(popText(R.id.iv_tips_title_sub)), 6000);
        assertEquals("已为您开启货道:" + code, popText(R.id.iv_tips_title_sub));
        assertEquals("开门成功", popText(R.id.iv_tips_title));
        // An empty title here proves the page closed back to the menu after the action.
        assertEquals("", navTitle());
        // A before of 0 means this door's two opens must be the only ones the board has seen in
        // the test.
        awaitOpened(0, door);
    }

    private static JsonObject selfDoor(int code) {
        return Backend.get().selfDoor(code);
    }

    /**
     * Reads the live backend record on each call, so it sees changes the screen has just posted.
     */
    private static int status(int code) {
        return selfDoor(code).get("self_status").getAsInt();
    }

    /**
     * Takes entry 0 of self_door_logs; a door with no log entries would fail this lookup.
     */
    private static String lastThing(int code) {
        return selfDoor(code).getAsJsonArray("self_door_logs").get(0).getAsJsonObject()
                .get("self_thing_title").getAsString();
    }

    /**
     * Waits up to 6 s, then asserts once more so that a timeout fails with a clear assertion.
     */
    private void awaitBackend(BooleanSupplier cond) throws InterruptedException {
        host.runUntil(cond, 6000);
        assertTrue(cond.getAsBoolean());
    }

    private void awaitIotSubscribed() throws InterruptedException {
        String code = Backend.get().machineCode();
        host.runUntil(() -> {
            try {
                // A wait of 0 only polls the subscription state; the 15 s bound comes from
                // runUntil, which keeps pumping the looper in between.
                return Cloud.get().awaitSubscribed(code, 0);
            } catch (InterruptedException e) {
                // An interrupt is counted as "not subscribed yet" instead of ending the wait.
                return false;
            }
        }, 15000);
        assertTrue(Cloud.get().awaitSubscribed(code, 0));
    }

    // ---- 1. sign-in ----

    @Test
    public void signIn_fromHome_refusedCardShowsItsMsg_phoneScanOpensTheTilesPage() throws Exception {
        // Starts from the home screen to show that its self-door button opens SelfDoorActivity.
        MainActivity main = host.start(MainActivity.class);
        View button = main.findViewById(R.id.btn_main_selfdoor);
        assertTrue(button.isShown());
        button.performClick();
        screen = host.runUntil(SelfDoorActivity.class, 6000);
        assertNotNull(screen);
        assertEquals("佳禾五金 | 客服电话:400-800-1234",
                ((TextView) screen.findViewById(R.id.tv_main_bottom)).getText().toString());

        openAuthPop(R.id.layout_btn_menu12, "专柜取刀");
        // The QR the pop shows encodes its page and the tile's action code, here 12 for the
        // personal-withdraw tile.
        JsonObject qr = Backend.get().qr(Backend.get().lastQrUrl());
        assertEquals("selfdoor", qr.get("page").getAsString());
        assertEquals("12", qr.get("action_flag").getAsString());

        // a card the backend does not know: its msg, the pop closed, no page
        cabinet.cardReader.presentCard(CARD_UNKNOWN, new byte[16]);
        // A refused card surfaces the backend's message as a toast.
        host.runUntil(() -> "卡片未登记".equals(ShadowToast.getTextOfLatestToast()), 6000);
        assertEquals("卡片未登记", ShadowToast.getTextOfLatestToast());
        // A refused card closes the pop and leaves the screen on the menu, with no page opened.
        assertFalse(pop().isShowing());
        assertEquals("", navTitle());

        // 张三 scans the QR with his phone: the platform pushes scene door_self
        openAuthPop(R.id.layout_btn_menu12, "专柜取刀");
        // The scan is pushed through the cloud, so the screen must be subscribed before the scan,
        // or the push would be missed.
        awaitIotSubscribed();
        // Staff id 1 scans the most recent QR, which is the one shown by the pop opened just
        // above.
        assertNotNull(Backend.get().scan(Backend.get().lastQrUrl(), 1));
        awaitPage("个人取刀");
        // Only door 17 is listed, the same single door that the card sign-in test for action 12
        // expects.
        assertEquals(asList("17"), listed());
    }

    // ---- 2. door management ----

    @Test
    public void doorManage_setsUpAnUnboundDoor_changesStatusAndOpensABoundOne() throws Exception {
        // Starts the self-door screen directly, skipping home, and signs in through tile 50, door
        // management.
        startSelfDoor();
        signIn(R.id.layout_btn_menu50, "货道管理", "货道管理");
        // Management lists every self door from 15 to 23, whatever their type or owner.
        assertEquals(asList("15", "16", "17", "18", "19", "20", "21", "22", "23"), listed());

        // unbound door 15: the setup pop, type 1 with a staff member from the partner staff list
        tile(15).performClick();
        // Door 15 has no binding, so clicking it opens the setup pop rather than the action pop.
        assertEquals("选择货道【15】类型:", popText(R.id.tv_doorself_title));
        pop().getContentView().findViewById(R.id.layout_staff_pick).performClick();
        host.runUntil(() -> dialog() != null && dialog().isShowing(), 6000);
        // The staff list comes from the backend in this order; item 2 has staff id 4, as the
        // backend check below shows.
        assertEquals(asList("张三", "李四", "赵六"), asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("赵六", popText(R.id.tv_staff_name));
        pop().getContentView().findViewById(R.id.btn_doorself_submit).performClick();
        awaitBackend(() -> selfDoor(15).get("self_type").getAsInt() == 1);
        assertEquals(4, selfDoor(15).get("self_staff_id").getAsInt());
        // The tile is re-rendered after the save, so the test waits for its type text instead of
        // reading it at once.
        host.runUntil(() -> "个人专柜".equals(((TextView) tile(15).findViewById(R.id.tv_doorself_type)).getText().toString()), 6000);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("赵六", ((TextView) tile(15).findViewById(R.id.tv_doorself_name)).getText().toString());

        // bound door 19 (idle): the change pop, set occupied (status 2)
        tile(19).performClick();
        assertEquals("选择货道【19】操作:", popText(R.id.tv_doorself_title));
        // Action 3 in the change pop sets status 2, which the tile then shows as its status text.
        pop().getContentView().findViewById(R.id.tv_pop_action3).performClick();
        pop().getContentView().findViewById(R.id.btn_doorself_submit).performClick();
        awaitBackend(() -> status(19) == 2);
        host.runUntil(() -> "状态: 可借用".equals(((TextView) tile(19).findViewById(R.id.tv_doorself_status)).getText().toString()), 6000);
        assertEquals("状态: 可借用", ((TextView) tile(19).findViewById(R.id.tv_doorself_status)).getText().toString());

        // bound door 18: open now, no server call
        int requests = Backend.get().requests().size();
        // Opening a bound door sends no backend request, which the unchanged request count proves,
        // and only drives the board (index 23).
        tile(18).performClick();
        pop().getContentView().findViewById(R.id.btn_doorself_submit).performClick();
        host.runUntil(() -> "已为您开启货道:18".equals(popText(R.id.iv_tips_title_sub)), 6000);
        assertEquals("已为您开启货道:18", popText(R.id.iv_tips_title_sub));
        awaitOpened(0, 23);
        assertEquals(requests, Backend.get().requests().size());
    }

    // ---- 3. the eight pages ----

    @Test
    public void personalDeposit_11_refusesNoThing_thenDepositsThePickedThingInTheStaffsLocker() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu11, "专柜存入", "个人专柜");
        // Submitting with no goods name is refused with a toast, and the page stays open.
        click(R.id.btn_doorself_submit);
        assertEquals("缺少货道物品名称", ShadowToast.getTextOfLatestToast());
        assertEquals("个人专柜", navTitle());

        String thing = pickThing(0);
        click(R.id.btn_doorself_submit);
        // Deposits go to door 16, the staff member's personal locker; after that it reads status 2
        // and its newest log holds the picked thing.
        assertOpenedAndTipped(16, 21);
        assertEquals(2, status(16));
        assertEquals(thing, lastThing(16));
    }

    @Test
    public void personalWithdraw_12_refusesNoDoor_thenOpensThePickedLocker() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu12, "专柜取刀", "个人取刀");
        assertEquals(asList("17"), listed());
        click(R.id.btn_submit);
        assertEquals("请选择要取刀的货道", ShadowToast.getTextOfLatestToast());

        // Submitting is refused until a tile is selected; selecting door 17 and submitting opens
        // it and sets status 1.
        tile(17).performClick();
        click(R.id.btn_submit);
        assertOpenedAndTipped(17, 22);
        assertEquals(1, status(17));
        assertEquals("美工刀", lastThing(17));
    }

    @Test
    public void toolReturn_21_refusesNoDoorWithItsOwnWords_thenReturnsToTheBorrowedDoor() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu21, "还刀", "还刀");
        assertEquals(asList("19"), listed());
        click(R.id.btn_submit);
        assertEquals("请选择要还刀的货道", ShadowToast.getTextOfLatestToast());

        tile(19).performClick();
        click(R.id.btn_submit);
        // Returning opens door 19 at board index 30 and sets the door back to status 2.
        assertOpenedAndTipped(19, 30);
        assertEquals(2, status(19));
        assertEquals("角磨机", lastThing(19));
    }

    @Test
    public void toolBorrow_22_refusesNoDoor_thenOpensTheBorrowedDoor() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu22, "借刀", "借刀");
        assertEquals(asList("18"), listed());
        click(R.id.btn_submit);
        assertEquals("请选择要借刀的货道", ShadowToast.getTextOfLatestToast());

        tile(18).performClick();
        click(R.id.btn_submit);
        assertOpenedAndTipped(18, 23);
        assertEquals(1, status(18));
        assertEquals("电钻", lastThing(18));
    }

    @Test
    public void tempDeposit_31_refusesNoThing_thenDepositsIntoTheFreeTemporaryDrawer() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu31, "临时柜存入", "临时存刀");
        click(R.id.btn_doorself_submit);
        assertEquals("缺少货道物品名称", ShadowToast.getTextOfLatestToast());

        String thing = pickThing(1);
        click(R.id.btn_doorself_submit);
        // Takes the second thing and places it in door 20, the free temporary drawer.
        assertOpenedAndTipped(20, 31);
        assertEquals(2, status(20));
        assertEquals(thing, lastThing(20));
    }

    @Test
    public void tempWithdraw_32_refusesNoDoor_thenOpensThePickedDrawer() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu32, "临时柜取出", "临时还刀");
        assertEquals(asList("21"), listed());
        click(R.id.btn_submit);
        assertEquals("请选择要取刀的货道", ShadowToast.getTextOfLatestToast());

        tile(21).performClick();
        click(R.id.btn_submit);
        assertOpenedAndTipped(21, 32);
        assertEquals(1, status(21));
        assertEquals("扳手", lastThing(21));
    }

    @Test
    public void tempWithdraw_32_listsAnOccupiedDrawerWithoutLogEntriesByItsOwnTitle() throws Exception {
        // With door 21's log entries cleared, the tile has to fall back to the door's own goods
        // title.
        Backend.get().clearSelfDoorLogs(21);
        startSelfDoor();
        signIn(R.id.layout_btn_menu32, "临时柜取出", "临时还刀");
        assertEquals(asList("21"), listed());
        assertEquals("扳手", ((TextView) tile(21).findViewById(R.id.tv_doorself_goods_title)).getText().toString());
    }

    @Test
    public void scrapDeposit_41_refusesNoThing_thenDepositsIntoTheFreeScrapDoor() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu41, "报废刀具", "报废存刀");
        click(R.id.btn_doorself_submit);
        assertEquals("缺少货道物品名称", ShadowToast.getTextOfLatestToast());

        String thing = pickThing(0);
        click(R.id.btn_doorself_submit);
        assertOpenedAndTipped(22, 33);
        assertEquals(2, status(22));
        assertEquals(thing, lastThing(22));
    }

    @Test
    public void scrapWithdraw_42_refusesNoDoor_thenOpensThePickedScrapDoor() throws Exception {
        startSelfDoor();
        signIn(R.id.layout_btn_menu42, "报废收刀", "报废取刀");
        assertEquals(asList("23"), listed());
        click(R.id.btn_submit);
        assertEquals("请选择要取刀的货道", ShadowToast.getTextOfLatestToast());

        tile(23).performClick();
        click(R.id.btn_submit);
        // Collecting from door 23 opens board index 40 and sets status 1.
        assertOpenedAndTipped(23, 40);
        assertEquals(1, status(23));
    }

    // ---- 4. scrap batch collect ----

    @Test
    public void scrapBatch_collectsEveryListedScrapDoorAndOpensEachOne() throws Exception {
        startSelfDoor();
        // a second scrap door filled first: 张三 scraps a tool into door 22
        signIn(R.id.layout_btn_menu41, "报废刀具", "报废存刀");
        // This deposit fills door 22 first, so the collect page then lists two scrap doors.
        pickThing(0);
        click(R.id.btn_doorself_submit);
        // The deposit leaves two board entries, which is why the batch check below starts after 2.
        awaitOpened(0, 33);

        signIn(R.id.layout_btn_menu42, "报废收刀", "报废取刀");
        assertEquals(asList("22", "23"), listed());
        // The batch button collects every listed door without any tile being selected.
        click(R.id.btn_submit_batch);
        host.runUntil(() -> "已为您开启货道:[22/23]".equals(popText(R.id.iv_tips_title_sub)), 6000);
        assertEquals("已为您开启货道:[22/23]", popText(R.id.iv_tips_title_sub));
        assertEquals("", navTitle());
        // Doors 22 and 23 open in list order, each twice, after the deposit's two entries.
        awaitOpened(2, 33, 40);
        assertEquals(1, status(22));
        assertEquals(1, status(23));
    }

    // ---- 5. remote lock ----

    @Test
    public void remoteLock_leavesForTheLockScreen() throws Exception {
        startSelfDoor();
        // The lock command arrives as a cloud push, so the screen has to be subscribed before it
        // is sent.
        awaitIotSubscribed();
        assertNotNull(Backend.get().lock(true));
        assertNotNull(host.runUntil(LockActivity.class, 6000));
        // Reaching the lock screen finishes the self-door screen, and the machine bean then
        // records the lock as "1".
        assertTrue(screen.isFinishing());
        assertEquals("1", MachineDataUtil.getInstance().getMachineBean().getIs_lock());
    }
}
