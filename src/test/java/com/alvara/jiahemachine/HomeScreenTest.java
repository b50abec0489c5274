/*
 * Drives the home screen end to end under Robolectric. Each test binds the device UUID in Backend,
 * starts a Cabinet, stores the queried machine and starts MainActivity (startHome). It then acts
 * through views, card reads, cloud commands or Backend scan and pay calls, and checks the requests
 * Backend recorded, the door-board opens and the pops shown. Pops are private MainActivity fields
 * read by reflection, so `main` must always point at the activity in front. runUntil polls the app
 * in 50 ms steps against a real-time limit. Two tests move the default time zone to reach a clock
 * boundary, and tearDown restores it.
 */
package com.alvara.jiahemachine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.activity.AdvertisementActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.activity.staff.StaffManageActivity;
import com.alvara.jiahemachine.api.Api;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.common.AppFileUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.Cloud;
import com.alvara.jiahemachine.host.DoorBoardStandIn.Opened;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sjl.screensaver.AdvModel;
import com.sjl.screensaver.ScreenSaverView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The home screen (MainActivity and its pops, the ad logic, AdvertisementActivity) against the
 * stand-ins: backend and cloud (Servers), door board and card reader (Cabinet). Each test stores
 * the bound machine as the splash does (queryDevice) and starts the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Card UID that pays an order and opens staff management in these tests; UNKNOWN_CARD gets the
     * unregistered-card toast instead.
     */
    private static final byte[] STAFF_CARD = {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4};
    private static final byte[] UNKNOWN_CARD = {0x12, 0x34, 0x56, 0x78};
    /**
     * Keypad buttons indexed by digit, so type() maps a character c to KEYS[c - '0'].
     */
    private static final int[] KEYS = {R.id.tv_pop_admin_0, R.id.tv_pop_admin_1, R.id.tv_pop_admin_2,
            R.id.tv_pop_admin_3, R.id.tv_pop_admin_4, R.id.tv_pop_admin_5, R.id.tv_pop_admin_6,
            R.id.tv_pop_admin_7, R.id.tv_pop_admin_8, R.id.tv_pop_admin_9};
    /**
     * Request key as Backend.requests() records it (method, space, path); count(QUERY) rising by
     * exactly one shows the machine was reloaded.
     */
    private static final String QUERY = "GET machine/device/query";
    /** Upper bound of every wait for the app and the stand-ins. */
    private static final long WAIT_MS = 15000;

    private final Host host = new Host();
    /**
     * Zone at construction, before any test moves it. wallClockAt always offsets from this zone,
     * so two calls never add up, and tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * One shared Backend; each setUp rebinds it to this device's UUID.
     */
    private final Backend backend = Backend.get();
    /**
     * Started in setUp and closed in tearDown; its doorBoard records every open command in order.
     */
    private Cabinet cabinet;
    /**
     * Reassigned whenever a test starts a new MainActivity, since pop() and the grid helpers read
     * from this instance.
     */
    private MainActivity main;

    /**
     * Condition polled by runUntil; it may throw so checks can call methods with checked
     * exceptions such as Cloud.awaitSubscribed.
     */
    private interface Cond {
        boolean holds() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // The servers start with the application before the device is bound and the cabinet
        // started.
        Servers.start(host.app());
        host.grantPermissions();
        backend.bind(MachineDataUtil.getInstance().getDeviceUUID());
        cabinet = Cabinet.start();
    }

    @After
    public void tearDown() {
        // Undoes wallClockAt so later tests read the real local time.
        TimeZone.setDefault(zone);
        // The app's serial side is released first, then the cabinet; cabinet is null only if setUp
        // failed before Cabinet.start.
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }

    @Test
    public void buyWithWechatOpensEveryDoorOfTheOrder() throws Exception {
        startHome();
        // sellable doors only: 6 is the child of group 5, 7 unset, 8 not displayed, 9-12 deposit
        assertEquals(asList("货道 1", "货道 2", "货道 3", "货道 4", "货道 5", "货道 13", "货道 14"), gridDoors());
        // Door 5 is in stock, so its stock label is hidden while door 3's shows.
        View item = goodsItem(5);
        assertEquals("扳手套装", text(item, R.id.tv_goods_title));
        assertEquals("¥60.00", text(item, R.id.tv_goods_price));
        assertEquals("规格:8件套", text(item, R.id.tv_goods_standard));
        assertEquals("型号:BS-8", text(item, R.id.tv_goods_model));
        assertNotNull(((ImageView) item.findViewById(R.id.iv_goods_photo)).getDrawable());
        assertFalse(item.findViewById(R.id.tv_goods_stock).isShown());
        assertTrue(goodsItem(3).findViewById(R.id.tv_goods_stock).isShown());

        // a door without stock does nothing
        goodsItem(3).performClick();
        // A fixed 300 ms run, since the check is that no order request goes out.
        host.run(300);
        assertEquals(0, count("POST machine/order/create"));

        goodsItem(5).performClick();
        // The pop object exists before it shows; once it shows, both the order and its QR have
        // been requested and the QR carries that order's id.
        BasePopViewLogic goods = pop("mPopGoodsViewLogic");
        runUntil(goods::isShowing);
        assertTrue(backend.requests().containsAll(asList("POST machine/order/create", "POST machine/device/qrcode/create")));
        JsonObject order = backend.lastOrder();
        String qr = backend.lastQrUrl();
        assertEquals(5, order.get("door_code").getAsInt());
        assertEquals(order.get("id").getAsInt(), backend.qr(qr).get("order_id").getAsInt());
        assertEquals("货道5", text(goods.mVPop, R.id.tv_pop_goods_door));
        assertEquals("扳手套装", text(goods.mVPop, R.id.tv_pop_goods_title));

        // the phone scans: the mask; tapping it renews the order and its QR
        backend.scan(qr);
        View mask = goods.mVPop.findViewById(R.id.layout_pop_mask);
        runUntil(mask::isShown);
        assertEquals("扫码成功，请在小程序上完成支付", text(goods.mVPop, R.id.tv_pop_mask_tips));
        mask.performClick();
        // Renewal is seen as a new QR URL with the mask gone; the order id changes too.
        runUntil(() -> !qr.equals(backend.lastQrUrl()) && !mask.isShown());
        String renewed = backend.lastQrUrl();
        assertNotEquals(order.get("id"), backend.lastOrder().get("id"));
        assertEquals(backend.lastOrder().get("id").getAsInt(), backend.qr(renewed).get("order_id").getAsInt());

        // the phone pays: the pop closes, the door is sold out, both doors of group 5 open
        backend.pay(renewed);
        // Four opens: indices 10 and 11 on board 1, both doors of group 5, each command sent
        // twice.
        runUntil(() -> cabinet.doorBoard.opened().size() == 4);
        assertEquals(asList(new Opened(1, 10), new Opened(1, 10), new Opened(1, 11), new Opened(1, 11)),
                cabinet.doorBoard.opened());
        assertFalse(goods.isShowing());
        assertTrue(goodsItem(5).findViewById(R.id.tv_goods_stock).isShown());
        assertSuccess("支付成功", "已为您开启货道:5");
    }

    @Test
    public void buyWithCardAndBackClosesThePop() throws Exception {
        // Door 1's goods get an empty photo, so its pop must fall back to the default image.
        backend.setDoorPhoto(1, "");
        startHome();
        BasePopViewLogic goods = pop("mPopGoodsViewLogic");
        goodsItem(2).performClick();
        runUntil(goods::isShowing);
        ImageView photo = goods.mVPop.findViewById(R.id.iv_pop_goods_photo);
        // Waits until door 2's own photo has loaded, so the later check proves the pop replaced it
        // rather than keeping it.
        runUntil(() -> photo.getDrawable() != null && iconOf(photo) != R.mipmap.img_shangpin_list_morentu);
        goods.mVPop.findViewById(R.id.btn_pop_back).performClick();
        assertFalse(goods.isShowing());

        // door 1's goods have no photo: the pop shows the default one, not door 2's
        goodsItem(1).performClick();
        // Waits for the new order to be for door 1, not just for the pop to show again.
        runUntil(() -> goods.isShowing() && backend.lastOrder().get("door_code").getAsInt() == 1);
        assertEquals(R.mipmap.img_shangpin_list_morentu, iconOf(photo));
        int orderId = backend.lastOrder().get("id").getAsInt();
        cabinet.cardReader.presentCard(STAFF_CARD, new byte[16]);
        runUntil(() -> cabinet.doorBoard.opened().size() == 2);
        assertEquals(asList(new Opened(1, 0), new Opened(1, 0)), cabinet.doorBoard.opened());
        // The mask is still VISIBLE after the pop has closed, so its visibility is checked, not
        // isShown.
        assertEquals(View.VISIBLE, goods.mVPop.findViewById(R.id.layout_pop_mask).getVisibility());
        assertEquals("刷卡成功，请在等待返回支付结果", text(goods.mVPop, R.id.tv_pop_mask_tips));
        assertTrue(backend.requests().contains("POST machine/order/card/paid"));
        assertEquals("card", backend.order(orderId).get("pay_type").getAsString());
        assertFalse(goods.isShowing());
        assertTrue(goodsItem(1).findViewById(R.id.tv_goods_stock).isShown());
        assertSuccess("支付成功", "已为您开启货道:1");
    }

    @Test
    public void doorSearchFindsTheDoorByItsCode() throws Exception {
        startHome();
        main.findViewById(R.id.btn_main_search).performClick();
        BasePopViewLogic search = pop("mPopDoorSearchViewLogic");
        assertTrue(search.isShowing());
        // An empty entry only presses submit.
        type(search, "");
        assertEquals("请输入货道号", ShadowToast.getTextOfLatestToast());
        type(search, "99");
        assertEquals("没有找到货道信息", ShadowToast.getTextOfLatestToast());
        // Two deletes clear "99"; one later clears "3".
        search.mVPop.findViewById(R.id.tv_pop_admin_del).performClick();
        search.mVPop.findViewById(R.id.tv_pop_admin_del).performClick();
        type(search, "3");
        assertEquals("货道无货", ShadowToast.getTextOfLatestToast());
        search.mVPop.findViewById(R.id.tv_pop_admin_del).performClick();
        type(search, "13");

        BasePopViewLogic goods = pop("mPopGoodsViewLogic");
        runUntil(goods::isShowing);
        // Finding an in-stock door closes the search pop and creates an order for it, as a tap on
        // the grid would.
        assertFalse(search.isShowing());
        assertEquals(13, backend.lastOrder().get("door_code").getAsInt());
        assertEquals("货道13", text(goods.mVPop, R.id.tv_pop_goods_door));
        assertEquals("护目镜", text(goods.mVPop, R.id.tv_pop_goods_title));
    }

    @Test
    public void depositOffersTheFreeStandardsAndOpensTheDoor() throws Exception {
        startHome();
        main.findViewById(R.id.btn_main_deposit).performClick();
        BasePopViewLogic deposit = pop("mPopDepositViewLogic");
        // The pop shows with a QR for standard 1 before any size is chosen.
        runUntil(() -> deposit.isShowing() && backend.lastQrUrl() != null);
        assertEquals(asList("小格", "中格", "大格"), asList(text(deposit.mVPop, R.id.tv_pop_deposit_1),
                text(deposit.mVPop, R.id.tv_pop_deposit_2), text(deposit.mVPop, R.id.tv_pop_deposit_3)));
        assertEquals(1, backend.qr(backend.lastQrUrl()).get("standard").getAsInt());

        String small = backend.lastQrUrl();
        // Choosing the second size requests a new QR for standard 2.
        deposit.mVPop.findViewById(R.id.tv_pop_deposit_2).performClick();
        runUntil(() -> !small.equals(backend.lastQrUrl()));
        String qr = backend.lastQrUrl();
        assertEquals(2, backend.qr(qr).get("standard").getAsInt());

        // scanned: the mask; tapping it renews the QR of the same standard
        backend.scan(qr);
        View mask = deposit.mVPop.findViewById(R.id.layout_pop_mask);
        runUntil(mask::isShown);
        mask.performClick();
        runUntil(() -> !qr.equals(backend.lastQrUrl()) && !mask.isShown());
        String renewed = backend.lastQrUrl();
        assertEquals(2, backend.qr(renewed).get("standard").getAsInt());

        // the phone deposits: the free door of standard 2 (11, board 2, c1 l3) opens
        backend.pay(renewed);
        runUntil(() -> cabinet.doorBoard.opened().size() == 2);
        // Index 2 on board 2: (column 1 - 1) * 10 + (layer 3 - 1), the rule stated in
        // ProcessMaterialTest.
        assertEquals(asList(new Opened(2, 2), new Opened(2, 2)), cabinet.doorBoard.opened());
        assertFalse(deposit.isShowing());
        assertSuccess("存件成功", "已为您开启货道:11");
    }

    @Test
    public void depositWithoutFreeDoorsIsRefused() throws Exception {
        // Gives doors 9, 11 and 12 status 3; with door 10 holding a deposit, the app finds no free
        // deposit door.
        for (int code : new int[]{9, 11, 12}) {
            backend.setDoorStatus(code, 3);
        }
        startHome();
        main.findViewById(R.id.btn_main_deposit).performClick();
        // A fixed wait, since the pop is expected never to show.
        host.run(300);
        assertEquals("当前没有可用的寄存货道", ShadowToast.getTextOfLatestToast());
        assertFalse(pop("mPopDepositViewLogic").isShowing());
    }

    @Test
    public void pickupOpensTheDoorOfTheDeposit() throws Exception {
        startHome();
        main.findViewById(R.id.btn_main_pickup).performClick();
        BasePopViewLogic pickup = pop("mPopPickupViewLogic");
        runUntil(() -> pickup.isShowing() && backend.lastQrUrl() != null);
        String qr = backend.lastQrUrl();
        // The page field tells the pickup QR apart from buy and admin ones.
        assertEquals("pickup", backend.qr(qr).get("page").getAsString());

        backend.scan(qr);
        runUntil(pickup.mVPop.findViewById(R.id.layout_pop_mask)::isShown);
        // the seed's deposit is in door 10 (board 2, c1 l2)
        backend.pay(qr);
        runUntil(() -> cabinet.doorBoard.opened().size() == 2);
        assertEquals(asList(new Opened(2, 1), new Opened(2, 1)), cabinet.doorBoard.opened());
        assertFalse(pickup.isShowing());
        assertSuccess("取件成功", "已为您开启货道:10");
    }

    @Test
    public void adminEntryByPasswordOrByQr() throws Exception {
        startHome();
        BasePopViewLogic admin = openAdminPop();
        // The admin pop also carries a QR, whose page field is admin.
        assertEquals("admin", backend.qr(backend.lastQrUrl()).get("page").getAsString());
        type(admin, "999");
        runUntil(() -> "密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(admin.isShowing());
        // Three deletes clear the wrong "999" before the right password is typed.
        for (int i = 0; i < 3; i++) {
            admin.mVPop.findViewById(R.id.tv_pop_admin_del).performClick();
        }
        type(admin, "666666");
        SettingsActivity settings = host.runUntil(SettingsActivity.class, WAIT_MS);
        // flag_pwd is 2 after entry by password; below it is 1 after entry through the cloud.
        assertEquals(2, settings.getIntent().getIntExtra("flag_pwd", 0));

        // the cloud's enter_admin_settings while the pop shows (the admin confirmed on the phone)
        main = host.start(MainActivity.class);
        openAdminPop();
        backend.pay(backend.lastQrUrl());
        settings = host.runUntil(SettingsActivity.class, WAIT_MS);
        assertEquals(1, settings.getIntent().getIntExtra("flag_pwd", 0));
    }

    @Test
    public void staffEntryByCardOrByQr() throws Exception {
        startHome();
        // btn_main_staff shows only with a fingerprint sensor; its click does this
        main.showSelfDoorAuthPop("60");
        BasePopViewLogic auth = pop("mSelfDoorAuthViewLogic");
        runUntil(auth::isShowing);
        assertEquals("员工管理", text(auth.mVPop, R.id.tv_pop_title));
        cabinet.cardReader.presentCard(UNKNOWN_CARD, new byte[16]);
        runUntil(() -> "卡片未登记".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown card shows the toast and also closes the auth pop.
        assertFalse(auth.isShowing());

        main.showSelfDoorAuthPop("60");
        runUntil(auth::isShowing);
        // reads within a second of the last one are dropped
        host.run(1100);
        cabinet.cardReader.presentCard(STAFF_CARD, new byte[16]);
        assertNotNull(host.runUntil(StaffManageActivity.class, WAIT_MS));

        // the staff member scans the QR with the phone (scene door_self)
        main = host.start(MainActivity.class);
        main.showSelfDoorAuthPop("60");
        BasePopViewLogic qrAuth = pop("mSelfDoorAuthViewLogic");
        runUntil(qrAuth::isShowing);
        // A scan alone, with no pay call, is enough for the door_self scene.
        backend.scan(backend.lastQrUrl());
        assertNotNull(host.runUntil(StaffManageActivity.class, WAIT_MS));
    }

    @Test
    public void adsFillTheBannerAndTheirPlaysAreUploadedOnTheHour() throws Exception {
        // Taken before the app starts, in the same yyyy-M-d form (no zero padding) as the play
        // log's file name.
        String today = new SimpleDateFormat("yyyy-M-d").format(new Date());
        startHome();
        ScreenSaverView banner = main.findViewById(R.id.view_main_screen);
        File video = new File(AppFileUtil.getVideoDir(), "ad_home_video.mp4");
        // the home ads; the video once downloaded
        runUntil(() -> banner.getAdvModels().size() == 3);
        assertTrue(backend.requests().contains("GET machine/device/adv/list"));
        assertEquals("stand-in video", new String(Files.readAllBytes(video.toPath()), StandardCharsets.UTF_8));
        List<String> ads = new ArrayList<>();
        for (AdvModel m : banner.getAdvModels()) {
            ads.add(m.getPlayId() + ":" + m.getType());
        }
        // playId:type of each banner model, in banner order.
        assertEquals(asList("3:0", "4:0", "6:1"), ads);

        // the first ad has a photo: a tap shows it
        banner.performClick();
        assertTrue(pop("mPopAdvPhotoViewLogic").isShowing());

        // a play finishes after 4 s: a line in the day's log
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        File log = new File(AppFileUtil.getAppFile(), "ad_play_log/" + today + ".log");
        String line = null;
        // Keeps the last line whose second field is play id 3; its fourth field must be 4, the
        // seconds played.
        for (String l : Files.readAllLines(log.toPath())) {
            line = l.split(",")[1].equals("3") ? l : line;
        }
        assertNotNull(line);
        assertEquals("4", line.split(",")[3]);

        // on the hour the App uploads the day's log
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Moves the wall clock to 3 s before the next full hour, e.g. 14:59:57 during hour 14; at
        // hour 23 the target is 23:00, still an hour boundary 3 s ahead, and the day, hence the
        // log file name, stays the same.
        wallClockAt((hour < 23 ? hour + 1 : 23) * 3600 - 3);
        // At most six ticks plus 200 ms pauses, stopping as soon as Backend holds the line.
        for (int s = 0; s < 6 && !backend.adLog().contains(line); s++) {
            tickWithWallClock();
            Thread.sleep(200);
        }
        assertTrue(backend.adLog().contains(line));
    }

    @Test
    public void homeAdsOfOnlyAVideoNotOnTheCabinetKeepThePlaceholder() throws Exception {
        JsonArray ads = new JsonArray();
        // A single video whose file Backend cannot serve.
        ads.add(params("id", 7, "material_type", 102, "media_type", 2,
                "file_url", backend.baseUrl() + "/files/ad_home_gone.avi", "url_photo_url", ""));
        backend.setAdvertisements(ads);
        startHome();
        ScreenSaverView banner = main.findViewById(R.id.view_main_screen);
        // the video cannot be fetched: the refresh after its download keeps the placeholder
        runUntil(() -> refreshes() == 1);
        // A short extra run so a late banner change would show.
        host.run(200);
        assertEquals(1, banner.getAdvModels().size());
        assertEquals(0, banner.getAdvModels().get(0).getType());
        banner.performClick();
        // The placeholder has no photo, so a tap opens no photo pop.
        assertFalse(pop("mPopAdvPhotoViewLogic").isShowing());
    }

    @Test
    public void homeVideoAdsRefreshTheBannerOnceAllAreOnTheCabinet() throws Exception {
        JsonArray ads = new JsonArray();
        for (String name : asList("ad_home_a.mp4", "ad_home_b.mp4", "ad_home_c.mp4")) {
            // ids 7, 8 and 9, as ads grows by one each pass.
            ads.add(params("id", 7 + ads.size(), "material_type", 102, "media_type", 2,
                    "file_url", backend.baseUrl() + "/files/" + name, "url_photo_url", ""));
            // Deletes any file left by an earlier run, so only b is local once it is written
            // below.
            new File(AppFileUtil.getVideoDir(), name).delete();
        }
        backend.setAdvertisements(ads);
        // b is on the cabinet already, a and c are fetched
        Files.write(new File(AppFileUtil.getVideoDir(), "ad_home_b.mp4").toPath(),
                "local video".getBytes(StandardCharsets.UTF_8));
        startHome();
        ScreenSaverView banner = main.findViewById(R.id.view_main_screen);
        runUntil(() -> banner.getAdvModels().size() == 3);
        // Runs on for a second so a second refresh, if sent, would be counted.
        host.run(1000);
        assertEquals(1, refreshes());
    }

    @Test
    public void idleHomeShowsTheScreenSaverUnlessAPopShows() throws Exception {
        startHome();
        main.findViewById(R.id.btn_main_search).performClick();
        BasePopViewLogic search = pop("mPopDoorSearchViewLogic");
        // 61 s passes the 60 s idle limit; with the search pop up, the home screen stays in front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run(100);
        assertEquals(main, host.current());

        search.mVPop.findViewById(R.id.btn_pop_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AdvertisementActivity saver = host.runUntil(AdvertisementActivity.class, WAIT_MS);
        List<Integer> ads = new ArrayList<>();
        for (AdvModel m : ((ScreenSaverView) saver.findViewById(R.id.view_main_screen)).getAdvModels()) {
            ads.add(m.getPlayId());
        }
        // The saver shows play ids 1 and 2, a list apart from the banner's 3, 4 and 6.
        assertEquals(asList(1, 2), ads);

        // a tap returns home, which reloads the machine
        int queries = count(QUERY);
        saver.findViewById(R.id.adv_layout_mask).performClick();
        MainActivity home = host.runUntil(MainActivity.class, WAIT_MS);
        assertEquals(1, home.getIntent().getIntExtra("need_refresh", 0));
        runUntil(() -> count(QUERY) == queries + 1);
    }

    @Test
    public void cloudDoorPushesRestockReloadAndOpenDoors() throws Exception {
        startHome();
        int queries = count(QUERY);
        // same config tag: the door is in stock again from local data
        backend.replenish(3);
        runUntil(() -> !goodsItem(3).findViewById(R.id.tv_goods_stock).isShown());
        assertEquals(queries, count(QUERY));
        // another config tag: the machine is reloaded
        backend.command("door_replenish", params("door_num", 4, "door_config_tag", "v2"));
        runUntil(() -> count(QUERY) == queries + 1);

        // door_goods_refresh reloads the machine and redraws the grid
        backend.setDoorStatus(14, 3);
        backend.command("door_goods_refresh", params("door_num", 14, "door_config_tag", "v1"));
        runUntil(() -> goodsItem(14) == null);
        // Two reloads so far: door 4's new config tag and this refresh; door 3's replenish made
        // none.
        assertEquals(queries + 2, count(QUERY));

        backend.command("admin_open_door_batch", params("door_start", 1, "door_end", 3));
        // Doors 1 to 3 are indices 0, 1 and 2 on board 1, each opened twice, in door order.
        runUntil(() -> cabinet.doorBoard.opened().size() == 6);
        assertEquals(asList(new Opened(1, 0), new Opened(1, 0), new Opened(1, 1), new Opened(1, 1),
                new Opened(1, 2), new Opened(1, 2)), cabinet.doorBoard.opened());
    }

    @Test
    public void versionPushAndNightCheckDownloadTheNewerApp() throws Exception {
        startHome();
        backend.publishVersion("35");
        backend.command("version_update", params("version", "35"));
        runUntil(() -> installs() == 1);
        // The last dialog shown is the download progress, dismissed once the APK is saved.
        Dialog dialog = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        // The most recently started intent is the install request.
        Intent install = host.started().get(host.started().size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.alvara.jiahemachine.fileprovider/jiahe_machine/app.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("SILENT_INSTALL", install.getStringExtra("IMPLUS_INSTALL"));
        assertEquals("stand-in APK", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "JiaHeMachine/app.apk").toPath()),
                StandardCharsets.UTF_8));

        // at 20:00:00 a platform-B board (the Lztek SDK is there) checks again on its own
        int asked = count("GET machine/device/version/update");
        // The cabinet's clock now reads 19:59:57.
        wallClockAt(20 * 3600 - 3);
        // One wall-clock second per tick, at most six, until the version check goes out.
        for (int s = 0; s < 6 && count("GET machine/device/version/update") == asked; s++) {
            tickWithWallClock();
        }
        // The second check finds the same newer version and starts a second install.
        runUntil(() -> installs() == 2);
        assertEquals(asked + 1, count("GET machine/device/version/update"));
    }

    // ---- helpers ----

    /** Stores the bound machine as the splash does and starts the home screen, linked to the cloud. */
    private void startHome() throws Exception {
        // The same query the splash makes: a millisecond timestamp and a token from
        // ApiService.getZeldaToken over it and the UUID; the first machine of the reply is stored.
        String uuid = MachineDataUtil.getInstance().getDeviceUUID();
        String ts = String.valueOf(System.currentTimeMillis());
        MachineQueryResponse r = Api.getInstance().queryDevice(ts, ApiService.getZeldaToken(ts, uuid), uuid)
                .blockingFirst();
        MachineDataUtil.getInstance().setMachineBean(host.app(), r.getData().get(0));
        main = host.start(MainActivity.class);
        // Waits until the app has subscribed to the cloud under the machine code, so later pushes
        // reach it.
        runUntil(() -> Cloud.get().awaitSubscribed(backend.machineCode(), 0));
    }

    /** Runs the app in step with real time until cond holds, for at most WAIT_MS. */
    private void runUntil(Cond cond) throws Exception {
        // Deadline on System.nanoTime, so it bounds the real time spent: WAIT_MS 15000 gives
        // 15,000,000,000 ns.
        long end = System.nanoTime() + WAIT_MS * 1000000L;
        while (!cond.holds()) {
            if (System.nanoTime() > end) {
                // The deadline is checked only after a failed check, so a condition that already
                // holds never times out.
                throw new AssertionError("timed out");
            }
            host.run(50);
        }
    }

    /**
     * Sets the cabinet's time zone so that its wall clock now reads secondOfDay (in whole seconds,
     * as the real clock's seconds turn), as staff setting the clock would.
     */
    private void wallClockAt(int secondOfDay) {
        Calendar now = Calendar.getInstance();
        // Milliseconds since local midnight under the current default zone, e.g. 14:30:00.400
        // gives 52,200,400.
        long ms = ((now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)) * 60
                + now.get(Calendar.SECOND)) * 1000 + now.get(Calendar.MILLISECOND);
        // Shift rounded to whole seconds so the clock's millisecond part, and with it each
        // second's turn, stays in step with the real clock: target 71,997 s gives 71,997,000 -
        // 52,200,400 = 19,796,600, rounded to 19,797,000, and the clock reads 19:59:57.400.
        long shift = Math.round((secondOfDay * 1000L - ms) / 1000.0) * 1000;
        // A fixed-offset zone: the original zone's current offset plus the shift, so
        // daylight-saving rules no longer apply until tearDown restores the zone.
        TimeZone.setDefault(new SimpleTimeZone((int) (zone.getOffset(System.currentTimeMillis()) + shift), "cabinet"));
    }

    /** Waits for the next wall-clock second, then runs the looper to its next one-second tick. */
    private void tickWithWallClock() throws InterruptedException {
        // E.g. at .300 past a second it sleeps 800 ms and wakes 100 ms into the next second, so
        // the wall clock has surely turned.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000);
        // Then moves the main looper's clock to its next whole second (uptime ending .400 idles
        // 600 ms), so a task on a one-second tick runs after that turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - SystemClock.uptimeMillis() % 1000));
    }

    /**
     * Reads a private pop field from the current `main`; a wrong name throws NoSuchFieldException.
     */
    private BasePopViewLogic pop(String field) throws Exception {
        Field f = MainActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (BasePopViewLogic) f.get(main);
    }

    private BasePopViewLogic openAdminPop() throws Exception {
        View clock = main.findViewById(R.id.tv_bar_time);
        // Five ACTION_DOWN touches on the bar clock, 100 ms apart, open the admin pop.
        for (int i = 0; i < 5; i++) {
            long t = SystemClock.uptimeMillis();
            clock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            host.run(100);
        }
        BasePopViewLogic admin = pop("mPopAdminSettingViewLogic");
        runUntil(admin::isShowing);
        return admin;
    }

    /** Types digits on a pop's keypad, then submits. */
    private static void type(BasePopViewLogic pop, String digits) {
        // Digits only: any other character gives an index outside KEYS and throws.
        for (char c : digits.toCharArray()) {
            pop.mVPop.findViewById(KEYS[c - '0']).performClick();
        }
        pop.mVPop.findViewById(R.id.tv_pop_admin_submit).performClick();
    }

    private void assertSuccess(String title, String sub) throws Exception {
        BasePopViewLogic success = pop("mPopSuccessTipsViewLogic");
        // Checked at once, not awaited: callers come here after the door opens.
        assertTrue(success.isShowing());
        assertEquals(title, text(success.mVPop, R.id.iv_tips_title));
        assertEquals(sub, text(success.mVPop, R.id.iv_tips_title_sub));
    }

    private List<String> gridDoors() {
        List<String> out = new ArrayList<>();
        RecyclerView grid = main.findViewById(R.id.main_recycler);
        // Reads only the grid's attached children, in layout order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(text(grid.getChildAt(i), R.id.tv_goods_door));
        }
        return out;
    }

    /** The grid item of door code, or null. */
    private View goodsItem(int code) {
        RecyclerView grid = main.findViewById(R.id.main_recycler);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matches the whole label, so door 1 never matches 13 or 14.
            if (("货道 " + code).equals(text(grid.getChildAt(i), R.id.tv_goods_door))) {
                return grid.getChildAt(i).findViewById(R.id.layout_goods_item);
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int count(String request) {
        int n = 0;
        // Exact matches among every recorded request, including those from setUp and startHome.
        for (String r : backend.requests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    /** How many times the ad refresh event has gone out. */
    private int refreshes() {
        int n = 0;
        // Robolectric keeps every broadcast the app sent, so this counts all refreshes since the
        // test began.
        for (Intent i : shadowOf(host.app()).getBroadcastIntents()) {
            n += "com.alvara.jiahe.action.refresh_advertisement".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static int iconOf(ImageView v) {
        // 0 when no drawable is set; otherwise the resource id Robolectric recorded for it.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private int installs() {
        int n = 0;
        // Installs are started as ACTION_VIEW intents; other started intents are ignored.
        for (Intent i : host.started()) {
            n += Intent.ACTION_VIEW.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static JsonObject params(Object... kv) {
        JsonObject p = new JsonObject();
        // Key and value pairs: Integer values become JSON numbers and any other value is cast to
        // String, so another type throws ClassCastException and an odd count throws on the missing
        // value.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) {
                p.addProperty((String) kv[i], (Integer) kv[i + 1]);
            } else {
                p.addProperty((String) kv[i], (String) kv[i + 1]);
            }
        }
        return p;
    }
}
