/*
 * Keeps the machine record (a MachineBean with its door list) and a device UUID in a lazily
 * created singleton, and derives door views and door-opening commands from them. setMachineBean
 * stores the bean and also saves it as JSON; setupUUID must run before getDeviceUUID returns
 * anything but null. Order methods find doors by code, change the door status in place in the
 * shared list, and return OpenDoorBean objects carrying address, door number, order id and the c
 * and l values. getDoorsBean and the filters built on it return an empty list before
 * setMachineBean runs, while getIsLock and the door-changing methods read mMachineBean with no
 * null check.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;

import com.google.gson.Gson;
import com.alvara.jiahemachine.bean.DoorTypeBean;
import com.alvara.jiahemachine.bean.MachineBean;
import com.alvara.jiahemachine.bean.MachineDoorBean;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.bean.OpenDoorBean;

import java.util.ArrayList;
import java.util.List;

public class MachineDataUtil {
    private MachineBean mMachineBean;
    private String mDeviceUUID;

    private static MachineDataUtil mInstance;
    public static MachineDataUtil getInstance() {
        if (mInstance == null) {
            mInstance = new MachineDataUtil();
        }
        return mInstance;
    }
    /**
     * Each call rebuilds the UUID string from DeviceUuidFactory and replaces the stored one.
     */
    public void setupUUID(Context context){
        DeviceUuidFactory deviceUuidFactory = DeviceUuidFactory.build(context);
        mDeviceUUID = deviceUuidFactory.getUuid().toString();
    }

    /**
     * True only when is_lock is exactly the string "1"; a null is_lock throws.
     */
    public boolean getIsLock() {
        return mMachineBean.getIs_lock().equals("1");
    }

    public int getIs_have_process() {
        return mMachineBean.getIs_have_process();
    }

    public int getIs_have_door_self() {
        return mMachineBean.getIs_have_door_self();
    }

    public String getMerchantName() {
        return mMachineBean.getMerchant_name();
    }

    public String getMerchantKfTel() {
        return mMachineBean.getMerchant_kf_tel();
    }

    /**
     * The in-memory bean is replaced before the whole bean is serialized with Gson and saved; the
     * context is used only for that save.
     */
    public void setMachineBean(Context context, MachineBean bean) {
        mMachineBean = bean;

        // 保存设备数据到硬盘
        Gson gson = new Gson();
        String deviceData = gson.toJson(bean);
        DeviceDataFactory.saveDeviceData(context, deviceData);
    }

    public List<MachineDoorBean> getDoorsBean() {
        if (mMachineBean == null) return new ArrayList<>();
        return mMachineBean.getDoors();
    }

    /**
     * Keeps a door only if display_status is 1, type is 1 and status is neither 0 nor 3. Example:
     * a type-1 displayed door with status 2 passes, while the same door with status 3 is dropped.
     * Result order follows the door list.
     */
    public List<MachineDoorBean> getSalesDoorBean() {
        List<MachineDoorBean> doorBeans = getDoorsBean();

        List<MachineDoorBean> filteredDoorBeans = new ArrayList<>();

        for (MachineDoorBean bean : doorBeans) {
            // 过滤掉display_status不为1的数据
            if (bean.getDisplay_status() != 1) {
                continue;
            }

            // 过滤掉type不为1的数据
            if (bean.getType() != 1) {
                continue;
            }

            // 过滤掉status为0的数据
            if (bean.getStatus() == 0) {
                continue;
            }
            
            // 过滤掉status为3的数据
            if (bean.getStatus() == 3) {
                continue;
            }

            // 如果is_multiple=1，且当前不是主货柜，则过滤掉
            if (bean.getIs_multiple() == 1){
                if (bean.getPid() != bean.getId()){
                    continue;
                }
            }

            // 将所有条件都满足的数据添加到新列表中
            filteredDoorBeans.add(bean);
        }

        return filteredDoorBeans;
    }

    /**
     * Returns one entry per distinct standard among doors with type 2 and status 2, keeping the
     * standard_str of the first such door in list order. Example: standards 3, 1, 3 give entries
     * for 3 and 1.
     */
    public List<DoorTypeBean> getDoorDepositType() {

        List<DoorTypeBean> typeBeans = new ArrayList<>();

        List<MachineDoorBean> doorBeans = getDoorsBean();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getType() != 2) continue;

            if (bean.getStatus() != 2) continue;

            int std = bean.getStandard();
            String standard_str = bean.getStandard_str();

            boolean isHave = false;
            for (DoorTypeBean typeBean : typeBeans) {
                if (typeBean.getStandard() == std) {
                    isHave = true;
                    break;
                }
            }
            if (isHave) continue;
            DoorTypeBean typeBean = new DoorTypeBean();
            typeBean.setStandard(std);
            typeBean.setStandard_str(standard_str);
            typeBeans.add(typeBean);
        }
        return typeBeans;
    }

    public String getDeviceCode() {
        if (mMachineBean == null) return "";
        // The code is turned into text with String.valueOf; an empty string means there is no
        // machine bean yet.
        return String.valueOf(mMachineBean.getCode());
    }

    public String getDevicePsk() {
        if (mMachineBean == null) return "";

        String devicePsk = "";
        // A missing iot_data object raises NullPointerException, which is caught so the method
        // returns "".
        try {
            devicePsk = String.valueOf(mMachineBean.getIot_data().getDevicePsk());
        } catch (NullPointerException ignored) {

        }
        return devicePsk;
    }

    /**
     * Builds a command with order id -1 for the door whose code equals num. If several doors share
     * that code the last one wins, and it returns null when none matches.
     */
    public OpenDoorBean getTestOpenDoorBeanByNum(int num) {
        OpenDoorBean openDoorBean = null;

        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != num) continue;
            openDoorBean = new OpenDoorBean();
            openDoorBean.setCardAddress(bean.getAddress());
            openDoorBean.setDoorNumber(bean.getCode());
            openDoorBean.setOrderId(-1);
            openDoorBean.setC(bean.getC());
            openDoorBean.setL(bean.getL());
        }
        return openDoorBean;
    }

    /**
     * 商品出货拿货（单次多个商品出货时使用这个方法）
     */
    public List<OpenDoorBean> changeDoorStock(int num, int orderId) {

        List<OpenDoorBean> openDoorListBeans = new ArrayList<>();
        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();

        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != num) continue;

            if (bean.getIs_multiple() == 1) {
                for (MachineDoorBean childBean : doorBeans) {
                    if (childBean.getPid() != bean.getId()) continue;
                    childBean.setStatus(MachineDoorBean.STATUS_STOCK);
                    OpenDoorBean openDoorBean = new OpenDoorBean();
                    openDoorBean.setCardAddress(childBean.getAddress());
                    openDoorBean.setDoorNumber(childBean.getCode());
                    openDoorBean.setOrderId(orderId);
                    openDoorBean.setC(childBean.getC());
                    openDoorBean.setL(childBean.getL());
                    openDoorListBeans.add(openDoorBean);
                }
            } else {
                bean.setStatus(MachineDoorBean.STATUS_STOCK);
                OpenDoorBean openDoorBean = new OpenDoorBean();
                openDoorBean.setCardAddress(bean.getAddress());
                openDoorBean.setDoorNumber(bean.getCode());
                openDoorBean.setOrderId(orderId);
                openDoorBean.setC(bean.getC());
                openDoorBean.setL(bean.getL());
                openDoorListBeans.add(openDoorBean);
            }
        }
        return openDoorListBeans;
    }


    /**
     * Sets status 1 on the door with this code and returns its command; the last match wins and an
     * unknown code gives null with nothing changed.
     */
    public OpenDoorBean changeDoorDeposit(int code, int orderId) {
        OpenDoorBean openDoorBean = null;
        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != code) continue;
            bean.setStatus(1);


            openDoorBean = new OpenDoorBean();
            openDoorBean.setCardAddress(bean.getAddress());
            openDoorBean.setDoorNumber(bean.getCode());
            openDoorBean.setOrderId(orderId);
            openDoorBean.setC(bean.getC());
            openDoorBean.setL(bean.getL());
        }
        return openDoorBean;
    }

    /**
     * Same lookup as changeDoorDeposit but sets status 2.
     */
    public OpenDoorBean changeDoorPickup(int code, int orderId) {
        OpenDoorBean openDoorBean = null;
        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != code) continue;
            bean.setStatus(2);

            openDoorBean = new OpenDoorBean();
            openDoorBean.setCardAddress(bean.getAddress());
            openDoorBean.setDoorNumber(bean.getCode());
            openDoorBean.setOrderId(orderId);
            openDoorBean.setC(bean.getC());
            openDoorBean.setL(bean.getL());
        }
        return openDoorBean;

    }

    /**
     * Builds a command with order id 0 straight from the self-door bean, without reading or
     * changing the machine bean.
     */
    public OpenDoorBean openDoorSelf(MachineDoorSelfBean doorSelfBean) {
        OpenDoorBean openDoorBean = new OpenDoorBean();
        openDoorBean.setCardAddress(doorSelfBean.getAddress());
        openDoorBean.setDoorNumber(doorSelfBean.getCode());
        openDoorBean.setOrderId(0);
        openDoorBean.setC(doorSelfBean.getC());
        openDoorBean.setL(doorSelfBean.getL());
        return openDoorBean;
    }

    /**
     * Sets the matching door to STATUS_SALE, then, if its pid is non-zero, every door with that
     * same pid as well. Example: door code 4 with pid 10 puts all doors with pid 10 on sale. A pid
     * of 0 skips the group pass, and with duplicate codes the pid comes from the last match.
     */
    public void changeDoorSalesByReplenish(int doorNum) {
        int pid = 0;
        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != doorNum) continue;
            bean.setStatus(MachineDoorBean.STATUS_SALE);
            pid = bean.getPid();
        }
        if (pid != 0) {
            for (MachineDoorBean bean : doorBeans) {
                if (bean.getPid() != pid) continue;
                bean.setStatus(MachineDoorBean.STATUS_SALE);
            }
        }
    }

    /**
     * Returns the first door with this code, or null.
     */
    public MachineDoorBean findDoorBy(int doorNum) {
        List<MachineDoorBean> doorBeans = mMachineBean.getDoors();
        for (MachineDoorBean bean : doorBeans) {
            if (bean.getCode() != doorNum) continue;
            return bean;
        }
        return null;
    }

    /**
     * An unknown door returns without calling the listener. A matching config tag updates status
     * locally and then calls finished; a different tag changes nothing and calls forceRefresh. A
     * null door tag throws.
     */
    public void refreshDoorReplenish(int num, String currTag, OnMachineDataRefreshDoorReplenishListener listener) {
        MachineDoorBean door = findDoorBy(num);
        if (door == null) return;

        if (door.getDoor_config_tag().equals(currTag)) {
            changeDoorSalesByReplenish(num);
            if (listener != null) listener.finished();
        } else {
            if (listener != null) listener.forceRefresh();
        }


    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public MachineBean getMachineBean() {
        return mMachineBean;
    }

    /**
     * Callback for refreshDoorReplenish: only one of the two methods is called, and only when the
     * door exists.
     */
    public interface OnMachineDataRefreshDoorReplenishListener {
        void finished();

        void forceRefresh();
    }
}
