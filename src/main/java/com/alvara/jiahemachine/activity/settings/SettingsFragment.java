/*
 * Builds the settings home screen as up to six menu slots whose content depends on how the hosting
 * SettingsActivity was opened, and forwards taps to that activity. onCreateView picks one menu
 * list and fills the fixed slot views in order from each entry's text, icon and tag. It stores the
 * tag on the slot, and onClick later reads that tag to choose which SettingsActivity page or
 * action to run. Both methods cast getActivity() to SettingsActivity, so the fragment must be
 * hosted by it. Three fixed buttons (ad log upload, logout, exit) are handled by id before the
 * menu slots.
 */
package com.alvara.jiahemachine.activity.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置主页
 */
public class SettingsFragment  extends Fragment implements View.OnClickListener {

    //2-用户端 其他-管理员端
    private int flagPwd = 1;

    /**
     * The flag is kept in the arguments bundle rather than only in a field so that it survives the
     * system re-creating the fragment; onCreate reads it back under the same "flag_pwd" key.
     */
    public static SettingsFragment newInstance(int flagPwd) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("flag_pwd", flagPwd);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built with the plain constructor, flagPwd keeps its
        // default 1, which selects the admin menu unless a splash or bind launch takes priority.
        if (getArguments() != null) {
            flagPwd = getArguments().getInt("flag_pwd", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // 退出登录
        view.findViewById(R.id.btn_settings_logout).setOnClickListener(this::onClick);
        // 退出程序
        view.findViewById(R.id.btn_settings_exit).setOnClickListener(this::onClick);

        //上传广告播放日志
        view.findViewById(R.id.btn_upload_ad_log).setOnClickListener(this::onClick);

        // The checks run in priority order: a splash launch wins over a bind launch, and only when
        // neither applies does flagPwd decide. For example, flagPwd 2 with neither flag gives the
        // two-entry operator list, and any other value gives the six-entry admin list.
        List<Map<String, Object>> mapList;
        if (((SettingsActivity) getActivity()).getIsFromSplash()) {
            mapList = getFromSplashMenu();
        } else if (((SettingsActivity) getActivity()).getIsFromBind()) {
            mapList = getFromBindMenu();
        } else if (flagPwd == 2) {
            mapList = getUserMenu();
        } else {
            mapList = getAdminMenu();
        }
        // Entry i goes into slot mMenuViews[i]. Every list built here has at most six entries (3,
        // 5, 6 or 2), matching the six slots. Slots past the list length are not touched here, so
        // they keep whatever visibility the layout gives them.
        int len = mapList.size();
        for (int i = 0; i < len; i++) {
            final int resId = mMenuViews[i];
            final Map<String, Object> dataMap = mapList.get(i);
            View menuView = view.findViewById(resId);
            menuView.setVisibility(View.VISIBLE);

            // A slot's children are found by tag rather than by id, so a slot without a "text" or
            // "image" child simply skips that part.
            TextView tvMenuText = menuView.findViewWithTag("text");
            if (null != tvMenuText) {
                tvMenuText.setText(dataMap.get("text").toString());
            }
            ImageView ivMenuImage = menuView.findViewWithTag("image");
            if (null != ivMenuImage) {
                // The cast relies on "icon" holding an Integer resource id, which every menu
                // factory below puts.
                ivMenuImage.setImageResource((int) dataMap.get("icon"));
            }
            // The slot's own tag becomes the menu key string that onClick compares against, so
            // dispatch depends on the key and not on which slot the entry landed in.
            menuView.setTag(dataMap.get("tag"));
            menuView.setOnClickListener(this::onClick);
        }
        return view;
    }

    @Override
    public void onClick(View view) {

        // The fixed buttons are matched by id first and each one returns, so only the slot views
        // reach the tag dispatch below.
        if (view.getId() == R.id.btn_upload_ad_log) {
            App.getInstance().uploadAdPlayLog();
            // The toast appears as soon as uploadAdPlayLog returns; nothing here waits for or
            // checks the upload result.
            Toast.makeText(getContext(), "广告播放日志已上传...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 退出登录
        if (view.getId() == R.id.btn_settings_logout) {
            ((SettingsActivity) getActivity()).logout();
            return;
        }

        // 退出程序
        if (view.getId() == R.id.btn_settings_exit) {
            ((SettingsActivity) getActivity()).exit();
            return;
        }

        // Only the six slot ids are dispatched by tag; any other view that routes its clicks here
        // falls through with no effect.
        if (view.getId() == R.id.layout_menu1 || view.getId() == R.id.layout_menu2
                || view.getId() == R.id.layout_menu3 || view.getId() == R.id.layout_menu4
                || view.getId() == R.id.layout_menu5 || view.getId() == R.id.layout_menu6) {
            Object tag = view.getTag();
            // A null tag ends the click with no action, and a non-null tag that matches none of
            // the keys below also does nothing.
            if (tag == null)
                return;
            if (tag.toString().equals("menuInfoSettings")) {
                ((SettingsActivity) getActivity()).changePageToInfoFragment();
                return;
            }

            if (tag.toString().equals("menuFunctionalTest")) {
                ((SettingsActivity) getActivity()).changePageToDoorTestFragment();
                return;
            }
            // Unlike the other keys, this one starts the activity's versionUpdate action instead
            // of switching to a page.
            if (tag.toString().equals("menuSoftUpgrade")){
                ((SettingsActivity) getActivity()).versionUpdate();
                return;
            }
            if (tag.toString().equals("menuStockUpdate")){
                ((SettingsActivity) getActivity()).changePageToStockUpdateFragment();
                return;
            }
            if (tag.toString().equals("menuDoorManage")){
                ((SettingsActivity) getActivity()).changePageToDoorManageFragment();
                return;
            }
            if (tag.toString().equals("menuDoorInit")){
                ((SettingsActivity) getActivity()).changePageToDoorInitFragment();
                return;
            }
            if (tag.toString().equals("menuCardManage")){
                ((SettingsActivity) getActivity()).changePageToCardManageFragment();
                return;
            }
        }
    }

    /**
     * 是否从开机界面跳转过来的
     *
     * @return 菜单列表
     */
    private List<Map<String, Object>> getFromSplashMenu() {
        // Each factory call returns a new map, so the lists never share entries, and the order of
        // the add calls is the slot order on screen.
        List<Map<String, Object>> mapList = new ArrayList<>();
        final Map<String, Object> menuInfoSettings = menuInfoSettings();//信息配置
        final Map<String, Object> menuCardManage = menuCardManage();//驱动板配置
        final Map<String, Object> menuSoftUpgrade = menuSoftUpgrade();//程序更新

        mapList.add(menuInfoSettings);
        mapList.add(menuCardManage);
        mapList.add(menuSoftUpgrade);
        return mapList;
    }

    /**
     * 是否从绑定界面跳转过来的
     *
     * @return 菜单列表
     */
    private List<Map<String, Object>> getFromBindMenu() {
        List<Map<String, Object>> mapList = new ArrayList<>();
        final Map<String, Object> menuInfoSettings = menuInfoSettings();//信息配置
        final Map<String, Object> menuCardManage = menuCardManage();//驱动板配置
        final Map<String, Object> menuDoorInit = menuDoorInit();//设备配置
        final Map<String, Object> menuFunctionalTest = menuFunctionalTest();//功能测试
        final Map<String, Object> menuSoftUpgrade = menuSoftUpgrade();//程序更新
        mapList.add(menuInfoSettings);
        mapList.add(menuCardManage);
        mapList.add(menuDoorInit);
        mapList.add(menuFunctionalTest);
        mapList.add(menuSoftUpgrade);

        return mapList;
    }

    /**
     * 是否是管理员主页
     *
     * @return 菜单列表
     */
    private List<Map<String, Object>> getAdminMenu() {
        List<Map<String, Object>> mapList = new ArrayList<>();
        final Map<String, Object> menuInfoSettings = menuInfoSettings();//信息配置
        final Map<String, Object> menuCardManage = menuCardManage();//驱动板配置
        final Map<String, Object> menuDoorManage = menuDoorManage();//货道配置
        final Map<String, Object> menuFunctionalTest = menuFunctionalTest();//功能测试
        final Map<String, Object> menuStockUpdate = menuStockUpdate();//货道补货
        final Map<String, Object> menuSoftUpgrade = menuSoftUpgrade();//程序更新
        mapList.add(menuInfoSettings);
        mapList.add(menuCardManage);
        mapList.add(menuDoorManage);
        mapList.add(menuFunctionalTest);
        mapList.add(menuStockUpdate);
        mapList.add(menuSoftUpgrade);

        return mapList;
    }

    /**
     * 运营人员主页菜单
     *
     * @return 菜单列表
     */
    private List<Map<String, Object>> getUserMenu() {
        List<Map<String, Object>> mapList = new ArrayList<>();
        final Map<String, Object> menuStockUpdate = menuStockUpdate();//货道补货
        final Map<String, Object> menuSoftUpgrade = menuSoftUpgrade();//程序更新
        mapList.add(menuStockUpdate);
        mapList.add(menuSoftUpgrade);

        return mapList;
    }

    /**
     * These are the slot view ids in display order, and index i of a menu list maps to element i,
     * so no menu list may hold more than six entries.
     */
    private int[] mMenuViews = new int[]{R.id.layout_menu1, R.id.layout_menu2, R.id.layout_menu3,
            R.id.layout_menu4, R.id.layout_menu5, R.id.layout_menu6};

    /**
     * 信息配置
     */
    private Map<String, Object> menuInfoSettings() {
        // Each menu map carries three keys read by onCreateView: "text" is the label, "icon" is
        // the drawable id, and "tag" is the dispatch key, which must equal one of the strings
        // onClick checks.
        Map<String, Object> map = new HashMap<>();
        map.put("text", "信息配置");
        map.put("icon", R.mipmap.icon_guanli_xinxi_peizhi);
        map.put("tag", "menuInfoSettings");
        return map;
    }

    /**
     * 驱动板配置
     */
    private Map<String, Object> menuCardManage() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "驱动板配置");
        map.put("icon", R.mipmap.icon_guanli_gongneng_shezhi);
        map.put("tag", "menuCardManage");
        return map;
    }

    /**
     * 设备配置
     */
    private Map<String, Object> menuDoorInit() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "设备配置");
        map.put("icon", R.mipmap.icon_guanli_gongneng_shezhi);
        map.put("tag", "menuDoorInit");
        return map;
    }

    /**
     * 货道配置
     */
    private Map<String, Object> menuDoorManage() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "货道配置");
        map.put("icon", R.mipmap.icon_guanli_gongneng_shezhi);
        map.put("tag", "menuDoorManage");
        return map;
    }


    /**
     * 功能测试
     */
    private Map<String, Object> menuFunctionalTest() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "功能测试");
        map.put("icon", R.mipmap.icon_guanli_gongneng_shezhi);
        map.put("tag", "menuFunctionalTest");
        return map;
    }

    /**
     * 程序更新
     */
    private Map<String, Object> menuSoftUpgrade() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "程序更新");
        map.put("icon", R.mipmap.icon_guanli_chengxu_gengxin);
        map.put("tag", "menuSoftUpgrade");
        return map;
    }

    /**
     * 货道补货
     */
    private Map<String, Object> menuStockUpdate() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "货道补货");
        map.put("icon", R.mipmap.icon_guanli_caidan_shezhi);
        map.put("tag", "menuStockUpdate");
        return map;
    }
}
