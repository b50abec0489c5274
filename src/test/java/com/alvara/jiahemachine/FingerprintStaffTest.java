/*
 * Runs the app under Robolectric from the splash screen onward and checks each fingerprint flow
 * against the sensor object, the backend and the cabinet, all started fresh for every test. Each
 * test clicks real views, then advances the app with host.runUntil until a toast, pop, row or
 * backend record appears, and asserts both what the screen shows and what the backend recorded.
 * The four fields are shared by every helper and are set in setUp and closed in tearDown in a
 * fixed order. Helpers find list rows by their text in main_recycler, read private pop fields by
 * reflection, and read toast texts from Robolectric shadows.
 */
package com.alvara.jiahemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.ProcessMaterialActivity;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.activity.finger.FingerprintAttendanceActivity;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.activity.staff.StaffManageActivity;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.common.FingerprintFileUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.host.Backend;
import com.alvara.jiahemachine.host.Cabinet;
import com.alvara.jiahemachine.host.FingerprintSensorStandIn;
import com.alvara.jiahemachine.host.Host;
import com.alvara.jiahemachine.host.Servers;
import com.alvara.jiahemachine.serial.SerialManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The fingerprint sensor and the staff: enrolment, attendance, fingerprint payment and sign-in,
 * staff management, through the screens as the app joins them, with the sensor, backend, cloud
 * and cabinet stand-ins. In the seed, finger 1 is 张三's (staff 1) and finger 3 王五's (staff 3);
 * 李四 (staff 2) has none; finger 9 is nobody's.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintStaffTest {
    /**
     * Starts activities, and advances the app either for a number of milliseconds (run) or until
     * an activity or condition appears within a time limit (runUntil).
     */
    private Host host;
    private Cabinet cabinet;
    private FingerprintSensorStandIn sensor;
    private Backend backend;

    /**
     * Permissions come first, then the servers. The backend is bound to the UUID that
     * MachineDataUtil reports for this device. The cabinet and sensor are ready before any test
     * starts the splash, whose finger check must find the sensor.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.grantPermissions();
        Servers.start(host.app());
        backend = Backend.get();
        backend.bind(MachineDataUtil.getInstance().getDeviceUUID());
        cabinet = Cabinet.start();
        sensor = FingerprintSensorStandIn.plugIn();
    }

    @After
    public void tearDown() throws Exception {
        // The field is null if setUp failed before plugIn, so the sensor is closed only when it
        // exists.
        if (sensor != null) {
            // the search and enrolment threads still polling end on their next exchange
            sensor.close();
            // Running the host for 500 ms lets those threads make their last exchange before the
            // serial port below is released.
            host.run(500);
        }
        // The serial manager is released only after the sensor threads have ended, and the cabinet
        // is closed last.
        SerialManager.get().release();
        if (cabinet != null) {
            cabinet.close();
        }
    }

    /**
     * The splash's finger check label reads 成功. Once the home screen has run for 500 ms, the staff
     * and attendance buttons must be visible.
     */
    @Test
    public void sensorFoundAtBootShowsTheStaffButtons() throws Exception {
        SplashActivity splash = host.start(SplashActivity.class);
        MainActivity main = host.runUntil(MainActivity.class, 60000);
        assertNotNull("home screen", main);
        assertEquals("成功", text(splash, R.id.tv_finger_check));
        host.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_main_staff).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_main_attendance).getVisibility());
    }

    @Test
    public void staffListAddEditDeleteAndBack() throws Exception {
        // Seeded staff with a finger show "有指纹(" plus the first four Base64 characters of their
        // feature, uppercased (see codeStart). Staff 2 shows 无指纹.
        StaffManageActivity staff = signInToStaffManagement(boot());
        assertEquals("13800000001", text(row(staff, "张三"), R.id.tv_staff_phone));
        assertEquals("有指纹(" + codeStart(1) + ")", text(row(staff, "张三"), R.id.tv_staff_finger_status));
        assertEquals("无指纹", text(row(staff, "李四"), R.id.tv_staff_finger_status));
        assertEquals("有指纹(" + codeStart(3) + ")", text(row(staff, "王五"), R.id.tv_staff_finger_status));

        // add: a phone of 10 characters is refused before anything is sent
        staff.findViewById(R.id.btn_add).performClick();
        host.run(300);
        View form = topFragmentView(staff);
        ((EditText) form.findViewById(R.id.et_staff_name)).setText("赵六");
        ((EditText) form.findViewById(R.id.et_staff_phone)).setText("1390000000");
        // The toast appears and no store request is in the backend log, which shows the
        // ten-character phone is refused on the device.
        form.findViewById(R.id.btn_staff_submit).performClick();
        assertEquals("请输入正确位数的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("POST machine/staff/manage/store"));
        ((EditText) form.findViewById(R.id.et_staff_phone)).setText("13900000004");
        form.findViewById(R.id.btn_staff_submit).performClick();
        confirmLatestDialog();
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Going back from the add form returns to the list, which must now show the new row with
        // no finger.
        staff.findViewById(R.id.btn_navigation_back).performClick();
        waitFor(() -> row(staff, "赵六") != null, 5000);
        assertEquals("13900000004", text(row(staff, "赵六"), R.id.tv_staff_phone));
        assertEquals("无指纹", text(row(staff, "赵六"), R.id.tv_staff_finger_status));

        // edit 李四's name
        row(staff, "李四").findViewById(R.id.btn_staff_update).performClick();
        host.run(300);
        View edit = topFragmentView(staff);
        assertEquals("李四", ((EditText) edit.findViewById(R.id.et_staff_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_staff_name)).setText("李思");
        edit.findViewById(R.id.btn_staff_submit).performClick();
        waitFor(() -> row(staff, "李思") != null, 10000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The rename must reach the backend record for id 2, not only the list row.
        assertEquals("李思", backend.staff(2).get("name").getAsString());

        // delete 王五 after confirming
        row(staff, "王五").findViewById(R.id.btn_staff_delete).performClick();
        // Deleting only proceeds after the dialog's positive button, after which the backend has
        // no record for id 3.
        confirmLatestDialog();
        waitFor(() -> row(staff, "王五") == null, 10000);
        assertNull(backend.staff(3));

        // back to the home screen
        staff.findViewById(R.id.btn_navigation_back).performClick();
        assertNotNull(host.runUntil(MainActivity.class, 30000));
    }

    /**
     * Three accepted presses of finger 2 must enrol it. The backend then stores Base64 NO_WRAP of
     * featureOf(2) as fingerprint_code, the row shows its first four characters uppercased, the
     * pop closes, and the local library gains the template.
     */
    @Test
    public void threePressesEnrolAFingerAndUploadIt() throws Exception {
        StaffManageActivity staff = signInToStaffManagement(boot());
        row(staff, "李四").findViewById(R.id.btn_staff_finger).performClick();
        host.run(200);
        // The registration pop is a private field of the activity, read by its field name.
        BasePopViewLogic reg = pop(staff, "mPopFingerprinterRegViewLogic");
        assertTrue(reg.isShowing());
        for (int i = 0; i < 3; i++) {
            assertTrue("press " + (i + 1), sensor.press(2, 10000));
        }
        String code = Base64.encodeToString(FingerprintSensorStandIn.featureOf(2), Base64.NO_WRAP);
        waitFor(() -> code.equals(backend.staff(2).get("fingerprint_code").getAsString()), 15000);
        waitFor(() -> text(row(staff, "李四"), R.id.tv_staff_finger_status).startsWith("有指纹"), 5000);
        assertEquals("有指纹(" + code.substring(0, 4).toUpperCase() + ")",
                text(row(staff, "李四"), R.id.tv_staff_finger_status));
        assertFalse(reg.isShowing());
        // the local library has the new template next to the downloaded ones
        List<FingerDBInfo> saved = FingerprintFileUtil.loadFile();
        // The library holds three entries: the seeded templates for ids 1 and 3, then the new one
        // at index 2, after them.
        assertEquals(3, saved.size());
        FingerDBInfo li = saved.get(2);
        assertEquals(2, li.getId());
        assertArrayEquals(FingerprintSensorStandIn.featureOf(2), li.getData());
    }

    @Test
    public void attendanceMatchesTheLaidFingerAndRefusesAnUnknownOne() throws Exception {
        MainActivity main = boot();
        BasePopViewLogic check = pop(main, "mPopFingerprinterCheckViewLogic");
        BasePopViewLogic tips = pop(main, "mPopSuccessTipsViewLogic");

        // The finger is laid before the click, so the search started by the button matches at
        // once.
        sensor.layFinger(3);
        main.findViewById(R.id.btn_main_attendance).performClick();
        waitFor(tips::isShowing, 15000);
        sensor.liftFinger();
        assertEquals("王五", popText(tips, R.id.iv_tips_title_sub));
        assertEquals("您的打卡已成功", popText(tips, R.id.iv_tips_text));
        assertEquals(1, backend.attendance().size());
        assertEquals(3, backend.attendance().get(0).get("id").getAsInt());
        assertFalse(check.isShowing());

        // The tips pop is closed before the unknown finger is tried.
        tips.mVPop.findViewById(R.id.btn_pop_back).performClick();
        sensor.layFinger(9);
        main.findViewById(R.id.btn_main_attendance).performClick();
        // showedToast checks every toast shown so far, not only the latest one.
        waitFor(() -> ShadowToast.showedToast("识别失败"), 15000);
        host.run(500);
        assertFalse(check.isShowing());
        assertEquals(1, backend.attendance().size());
        // Only one attendance store request exists after both tries, so the unmatched finger 9
        // sends nothing.
        assertEquals(1, backend.requests().stream().filter(r -> r.endsWith("staff/attendance/store")).count());
    }

    @Test
    public void fingerPaysOnHomeAndProcessScreensAndSignsInOnSelfDoorScreen() throws Exception {
        MainActivity main = boot();
        // Finger 1 stays laid through the home, self-door and process screens. It is lifted only
        // at the end.
        sensor.layFinger(1);

        // home screen: the goods pop's finger search pays
        goodsTile(main, "美工刀").performClick();
        // The wait ends only when the last order is marked paid. str gives "" for a missing
        // status, so the check never throws.
        waitFor(() -> backend.lastOrder() != null && "paid".equals(str(backend.lastOrder(), "status")), 20000);
        JsonObject order = backend.lastOrder();
        assertEquals("finger", str(order, "pay_type"));
        assertEquals(1, order.get("payer_id").getAsInt());
        // This item's order goes out with door_code 1. The process-screen item below goes out with
        // door_code 2.
        assertEquals(1, order.get("door_code").getAsInt());

        // self-door screen: the sign-in pop for 个人取刀 signs 张三 in by finger
        main.findViewById(R.id.btn_main_selfdoor).performClick();
        SelfDoorActivity self = host.runUntil(SelfDoorActivity.class, 30000);
        assertNotNull(self);
        host.run(500);
        self.findViewById(R.id.layout_btn_menu12).performClick();
        waitFor(() -> "个人取刀".equals(text(self, R.id.tv_navigation_title))
                && self.findViewById(R.id.layout_navigation).getVisibility() == View.VISIBLE, 20000);
        // The finger sign-in must have called the doorself finger auth endpoint.
        assertTrue(backend.requests().contains("POST machine/device/doorself/finger/auth"));
        self.findViewById(R.id.btn_navigation_back).performClick();
        host.run(500);
        self.findViewById(R.id.btn_main_back).performClick();
        main = host.runUntil(MainActivity.class, 30000);
        assertNotNull(main);
        host.run(500);

        // process screen: pick the process and the team, then the goods pop's finger search pays
        main.findViewById(R.id.btn_main_ygly).performClick();
        ProcessMaterialActivity process = host.runUntil(ProcessMaterialActivity.class, 30000);
        assertNotNull(process);
        // The process picker is found by its view tag, and only once it exists can pick click it.
        waitFor(() -> process.getWindow().getDecorView().findViewWithTag("process_data") != null, 10000);
        pick(process, "process_data", 0);
        pick(process, "process_page_1", 0);
        process.findViewById(R.id.btn_process_material_submit).performClick();
        waitFor(() -> goodsTile(process, "美工刀") != null, 15000);
        // The home screen's order id is kept, so the wait below ends on a new order, not on the
        // one already paid.
        int before = backend.lastOrder().get("id").getAsInt();
        // The toast count is noted here, so toastsSince reads only toasts shown from this point
        // on.
        int toastsBefore = shadowOf(host.app()).getShownToasts().size();
        goodsTile(process, "螺丝刀套装").performClick();
        waitFor(() -> backend.lastOrder().get("id").getAsInt() != before
                && "paid".equals(str(backend.lastOrder(), "status")), 20000);
        order = backend.lastOrder();
        assertEquals("finger", str(order, "pay_type"));
        assertEquals(1, order.get("payer_id").getAsInt());
        assertEquals(2, order.get("door_code").getAsInt());
        // The order's json field carries the chosen process, whose text includes 组装.
        assertTrue(str(order, "json").contains("组装"));
        // the process screen shows the finger payment's message, once
        waitFor(() -> toastsSince(toastsBefore).contains("支付成功"), 10000);
        // Exactly one 支付成功 toast after the noted count. A second one would fail the test.
        assertEquals(1, toastsSince(toastsBefore).stream().filter("支付成功"::equals).count());
        sensor.liftFinger();
    }

    @Test
    public void attendanceScreenRegistersShowsTheImageAndChecks() throws Exception {
        // On the fingerprint attendance screen, the test covers three things: opening and closing
        // the registration pop, showing a raw image from the sensor, and a check with a known
        // finger.
        MainActivity main = boot();
        main.findViewById(R.id.btn_main_finger).performClick();
        FingerprintAttendanceActivity screen = host.runUntil(FingerprintAttendanceActivity.class, 30000);
        assertNotNull(screen);
        host.run(300);

        BasePopViewLogic reg = pop(screen, "mPopFingerprinterRegViewLogic");
        screen.findViewById(R.id.btn_fingerprint_reg).performClick();
        assertTrue(reg.isShowing());
        reg.mVPop.findViewById(R.id.btn_pop_back).performClick();
        assertFalse(reg.isShowing());

        BasePopViewLogic image = pop(screen, "mPopFingerprinterImageViewLogic");
        sensor.layFinger(3);
        screen.findViewById(R.id.btn_fingerprint_image).performClick();
        // The pop's message becomes GetImageRawData:0 once the raw image has been read. The bitmap
        // is inspected after 300 ms more.
        waitFor(() -> "GetImageRawData:0".equals(popText(image, R.id.tv_message)), 15000);
        host.run(300);
        Drawable shown = ((ImageView) image.mVPop.findViewById(R.id.iv_fpimage)).getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        android.graphics.Bitmap bmp = ((BitmapDrawable) shown).getBitmap();
        assertEquals(FingerprintSensorStandIn.WIDTH, bmp.getWidth());
        assertEquals(FingerprintSensorStandIn.HEIGHT, bmp.getHeight());
        byte[] expected = FingerprintSensorStandIn.imageOf(3);
        int x = 100;
        int y = 50;
        // For pixel (100, 50) the raw byte is at index 50 * WIDTH + 100. The byte is taken as
        // unsigned and compared with the low eight bits of the ARGB pixel, its blue channel.
        assertEquals(expected[y * FingerprintSensorStandIn.WIDTH + x] & 0xFF, bmp.getPixel(x, y) & 0xFF);
        image.mVPop.findViewById(R.id.btn_pop_back).performClick();
        sensor.liftFinger();

        BasePopViewLogic check = pop(screen, "mPopFingerprinterCheckViewLogic");
        sensor.layFinger(1);
        screen.findViewById(R.id.btn_fingerprint_check).performClick();
        assertTrue(check.isShowing());
        waitFor(() -> !check.isShowing(), 15000);
        // Success here means the check pop closed without any 识别失败 toast.
        assertFalse(ShadowToast.showedToast("识别失败"));
        sensor.liftFinger();
    }

    @Test
    public void sensorWorksAgainAfterUnplugAndPlugIn() throws Exception {
        MainActivity main = boot();
        BasePopViewLogic check = pop(main, "mPopFingerprinterCheckViewLogic");
        BasePopViewLogic tips = pop(main, "mPopSuccessTipsViewLogic");

        // While unplugged, the check pop must report 指纹信息获取失败. After plugInAgain, the same
        // attendance flow must match finger 3 again.
        sensor.unplug();
        host.run(500);
        sensor.layFinger(3);
        main.findViewById(R.id.btn_main_attendance).performClick();
        waitFor(() -> "指纹信息获取失败".equals(popText(check, R.id.tv_message)), 10000);
        check.mVPop.findViewById(R.id.btn_pop_back).performClick();

        sensor.plugInAgain();
        host.run(500);
        sensor.layFinger(3);
        main.findViewById(R.id.btn_main_attendance).performClick();
        waitFor(tips::isShowing, 15000);
        assertEquals("王五", popText(tips, R.id.iv_tips_title_sub));
        sensor.liftFinger();
    }

    // ---- helpers ----

    private List<String> toastsSince(int from) {
        // `from` must not exceed the number of shown toasts, or subList throws. The text is read
        // from each toast's shadow field "text". String.valueOf turns a null text into "null".
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(host.app()).getShownToasts();
        for (Toast t : shown.subList(from, shown.size())) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(t), "text")));
        }
        return texts;
    }

    /** From the splash to the home screen, as the app starts. */
    private MainActivity boot() throws Exception {
        // The home screen may take up to 60 s to appear. The extra 500 ms gives it time to settle
        // before the caller clicks.
        host.start(SplashActivity.class);
        MainActivity main = host.runUntil(MainActivity.class, 60000);
        assertNotNull("home screen", main);
        host.run(500);
        return main;
    }

    /** 员工管理 on the home screen, signed in with 张三's finger. */
    private StaffManageActivity signInToStaffManagement(MainActivity main) throws Exception {
        // The finger is laid before the button is pressed and lifted once the management screen
        // has opened. The assertion below checks that the sign-in went through the finger auth
        // endpoint.
        sensor.layFinger(1);
        main.findViewById(R.id.btn_main_staff).performClick();
        StaffManageActivity staff = host.runUntil(StaffManageActivity.class, 30000);
        sensor.liftFinger();
        assertNotNull("staff management", staff);
        assertTrue(backend.requests().contains("POST machine/device/doorself/finger/auth"));
        waitFor(() -> row(staff, "张三") != null, 10000);
        return staff;
    }

    private void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Fails the test with "timed out" if the condition is still false when the limit runs out.
        assertTrue("timed out", host.runUntil(condition, ms));
    }

    private void confirmLatestDialog() throws InterruptedException {
        // Takes the most recent AlertDialog shown, clicks its positive button, and lets the app
        // run 100 ms so the follow-up request can start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    private void pick(Activity a, String tag, int item) throws InterruptedException {
        // Clicks the view with this tag, chooses item `item` of the list dialog it opens, then
        // runs 100 ms.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.run(100);
    }

    private static String codeStart(int staffId) {
        // For a seeded staff id, this is the four-character, uppercased start of its Base64
        // feature that the staff row shows in brackets.
        return Base64.encodeToString(FingerprintSensorStandIn.featureOf(staffId), Base64.NO_WRAP)
                .substring(0, 4).toUpperCase();
    }

    private static View topFragmentView(FragmentActivity a) {
        // The form opened last is the last fragment in the manager's list. An empty list throws.
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** The staff row showing this name, or null. */
    private static View row(Activity a, String name) {
        // Returns the whole row view, so the caller can reach its buttons and other text views.
        return item(a, R.id.tv_staff_name, name);
    }

    /** The goods tile of the grid showing this title, or null. */
    private static View goodsTile(Activity a, String title) {
        View item = item(a, R.id.tv_goods_title, title);
        // Returns the inner layout_goods_item of the row, the view the test clicks to open the
        // goods pop, or null.
        return item == null ? null : item.findViewById(R.id.layout_goods_item);
    }

    private static View item(Activity a, int id, String value) {
        // Only children currently laid out in main_recycler are scanned, so a row scrolled off
        // screen is not found. There is no match, and the result is null, when the activity has no
        // such list.
        RecyclerView list = a.findViewById(R.id.main_recycler);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(id);
            if (t != null && value.equals(t.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String str(JsonObject o, String key) {
        // Returns "" for a missing key or a JSON null, so callers can compare with equals without
        // a null check.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static BasePopViewLogic pop(Object owner, String field) {
        // Reads the owner's private field by name. A wrong name or type fails here, not at the
        // use.
        return ReflectionHelpers.getField(owner, field);
    }

    private static String popText(BasePopViewLogic pop, int id) {
        // Looks the id up inside the pop's own view, mVPop, not in the activity window.
        return ((TextView) pop.mVPop.findViewById(id)).getText().toString();
    }
}
