/*
 * Sends a door-open command over the serial port whenever the com.alvara.opendoor broadcast
 * arrives. The receiver is registered in onCreate as not exported and removed in onDestroy, and it
 * only posts a message to a main-looper Handler. The handler builds Send05OpenDoor(1, 0) and
 * passes it to SerialManager, whose callback logs success or failure.
 */
package com.alvara.jiahemachine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.serial.SerialManager;
import com.alvara.jiahemachine.serial.command.recv.Recv05OpenDoor;
import com.alvara.jiahemachine.serial.command.send.Send05OpenDoor;
import com.alvara.jiahemachine.serial.core.Callback;

public class MainActivity2 extends AppCompatActivity {

    private MyBroadcastReceiver myBroadcastReceiver;

    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The message's what value is never read, so every message produces one open command
            // with the same arguments.
            Send05OpenDoor openDoor = new Send05OpenDoor(1, 0);
            SerialManager.get().openDoor(openDoor, new com.alvara.jiahemachine.serial.core.Callback<Recv05OpenDoor>() {
                @Override
                public void onSuccess(Recv05OpenDoor result) {
                    Log.e(MainActivity2.class.getName(), "onSuccess");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(MainActivity2.class.getName(), "onFailure");
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        IntentFilter intentFilter = new IntentFilter();//创建IntentFilter对象
        intentFilter.addAction("com.alvara.opendoor");//添加接收的Action
        myBroadcastReceiver = new MyBroadcastReceiver();//创建BroadcastReceiver对象
        //注册Receiver
        ContextCompat.registerReceiver(this, myBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        //解注册自定义的广播接收器
        unregisterReceiver(myBroadcastReceiver);
        super.onDestroy();
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only hands the work to myHandler, so the serial call is made from the
            // main looper.
            myHandler.sendEmptyMessage(1);
        }
    }
}
