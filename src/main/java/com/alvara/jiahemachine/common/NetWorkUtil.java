/*
 * Static helpers that read connection, signal and address information from Android system services
 * for a given Context. Connection checks use NetworkInfo up to API 28 and getActiveNetwork with
 * NetworkCapabilities above it. Signal levels reach callers only through
 * OnNetWorkStateListener.levelChange: once per getWifiInfo call, and on every signal change after
 * getMobileNetworkSignal registers. Some methods catch exceptions and return a default value
 * instead of throwing.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具类
 */
public class NetWorkUtil {

    /**
     * 检测网络状态
     */
    public static boolean checkEnable(Context context) {
        // True only when an active network exists and reports isAvailable; unlike isConnect this
        // has no try, so failures throw.
        boolean enabled = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable()) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * 是否连接上网络
     */
    public static boolean isConnect(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Up to API 28 the active network must be CONNECTED; above that, any active network
            // counts without its capabilities being checked. Any exception yields false.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {// 28

                NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
                if (null != activeNetInfo && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }else {
                Network network = connectivity.getActiveNetwork();
                if (network != null) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 1,wifi
     * 2,移动网络
     *
     * @return WIFI类型  -1未连接，2移动网络 1WIFI
     */
    public static int getConnectType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Wi-Fi is checked first, so a connected or connecting Wi-Fi returns 1 even when
            // mobile data is up as well. A null NetworkInfo or NetworkCapabilities throws inside
            // the try and ends at -1, as does an active network with neither Wi-Fi nor cellular
            // transport.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {// 28
                //wifi
                NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                    return 1;
                }

                //mobile 3G Data Network
                NetworkInfo.State mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                //如果2次判断都处于未连接，则判定为未连接
                if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                    return 2;
                }
            }else {
                Network network = manager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities ncs = manager.getNetworkCapabilities(network);
                    if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return 1;
                    } else if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return 2;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return -1;

    }

    /**
     * 获取WIFI信息
     */
    public static void getWifiInfo(Context context, OnNetWorkStateListener listener){
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo  wi = wm.getConnectionInfo();
        if (wi.getBSSID()==null) return;
        //wifi的名称
        wi.getSSID();
        //获取信号强度RSSI
        int rssi = wi.getRssi();
        //根据获得的信号强度计算信号等级
        int level = WifiManager.calculateSignalLevel(rssi, 5);
        //链接速度
        wi.getLinkSpeed();


        if (listener!=null) listener.levelChange(level);
    }

    /**
     * 是否存在sim卡
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephony.getSimState();
        boolean result = true;
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }


    /**
     * Each call registers a new PhoneStateListener. The service-state and data-connection
     * callbacks are empty, so only signal-strength changes reach the listener, as a level from 0
     * to 4.
     */
    public static void getMobileNetworkSignal(Context context,OnNetWorkStateListener onNetWorkStateListener){

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {

            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                int level = signalStrength.getLevel();
                // 0-4
                Log.d("phoneStateListener", "onSignalStrengthsChanged: " + "level " + level);

                if (onNetWorkStateListener!=null) onNetWorkStateListener.levelChange(level);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);

    }

    
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    //获取wifi下ip地址
    public static String getLocalWifiIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return int2ip(wifiInfo.getIpAddress());
        } catch (Exception ex) {
            return " 获取IP出错!!!!请保证是WIFI,或者请重新打开网络!\n" + ex.getMessage();
        }

    }


    /**
     * Scans only the interface whose display name is eth0 and returns its first IPv4 address that
     * is not loopback; it returns null when there is none or when listing interfaces throws
     * SocketException.
     */
    public static String getLocalIpAddress() {
        String ipaddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
                if(nif.getDisplayName().equals("eth0")){
                    Enumeration<InetAddress> inet = nif.getInetAddresses();
                    // 遍历每一个接口绑定的所有ip
                    while (inet.hasMoreElements()) {
                        InetAddress ip = inet.nextElement();
                        if (!ip.isLoopbackAddress() && ip instanceof Inet4Address ) {
                            ipaddress = ip.getHostAddress();
                            Log.i("tag", ip.getHostAddress()+"   ");
                            return ipaddress;
                        }
                    }
                }

            }
        } catch (SocketException e) {
        }
        return ipaddress;
    }

    /**
     * A null number from the service becomes an empty string.
     */
    public static String getPhoneNumber(Context context){
        TelephonyManager tMgr =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tel = tMgr.getLine1Number();
        if (tel == null) return "";
        return tel;
    }

    //网络监听
    public interface OnNetWorkStateListener{
        void levelChange(int level);
    }
}
