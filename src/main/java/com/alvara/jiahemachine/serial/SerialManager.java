/*
 * Process-wide singleton that drives two serial ports, a door controller and a card reader, each
 * through its own worker. Both workers are built with a Handler on one shared dispatch thread
 * started in the constructor. Ports are opened only in initDevice, which reads their device paths
 * from shared preferences. The command methods then hand each request, its reply class and the
 * callback to the matching worker. release shuts down both workers and the thread and clears the
 * singleton, so the next get builds a fresh manager.
 */
package com.alvara.jiahemachine.serial;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.recv.Recv04CheckDoor;
import com.alvara.jiahemachine.serial.command.recv.Recv05OpenDoor;
import com.alvara.jiahemachine.serial.command.recv.RecvClosedCard;
import com.alvara.jiahemachine.serial.command.recv.RecvFFChangeAddressDoor;
import com.alvara.jiahemachine.serial.command.recv.RecvFindCard;
import com.alvara.jiahemachine.serial.command.recv.RecvReadCard;
import com.alvara.jiahemachine.serial.command.send.Send01Code;
import com.alvara.jiahemachine.serial.command.send.Send04CheckDoor;
import com.alvara.jiahemachine.serial.command.send.Send05OpenDoor;
import com.alvara.jiahemachine.serial.command.send.Send22ReadSectorCard;
import com.alvara.jiahemachine.serial.command.send.Send27FindCard;
import com.alvara.jiahemachine.serial.command.send.Send3AClosedCard;
import com.alvara.jiahemachine.serial.command.send.SendFFChangeAddressDoor;
import com.alvara.jiahemachine.serial.core.Callback;

import tp.xmaihh.serialport.SerialHelper;

public class SerialManager {

    private static final String TAG = "SerialManager";
    /**
     * Started in the constructor and shared by both workers through mDispatchThreadHandler.
     */
    private final HandlerThread mDispatchThread = new HandlerThread("serial-dispatch-thread");
    private final Handler mDispatchThreadHandler;
    private final DoorSerialWorker mDoorSerialWorker;
    private final CardReaderWorker mCardReaderWorker;
    /**
     * volatile so a thread that sees a non-null reference in get also sees the fully built
     * manager.
     */
    private static volatile SerialManager sManager;

    public static SerialManager get() {
        // Double-checked locking: the lock is taken only while no instance exists, and the field
        // is re-read inside it so two racing callers build only one manager.
        SerialManager mgr = sManager;
        if (mgr == null) {
            synchronized (SerialManager.class) {
                mgr = sManager;
                if (mgr == null) {
                    mgr = new SerialManager();
                    sManager = mgr;
                }
            }
        }
        return mgr;
    }

    private SerialManager() {
        // Must start first, because getLooper returns null for a thread that is not running.
        mDispatchThread.start();
        mDispatchThreadHandler = new Handler(mDispatchThread.getLooper());

        mDoorSerialWorker = new DoorSerialWorker(mDispatchThreadHandler);
        mCardReaderWorker = new CardReaderWorker(mDispatchThreadHandler);

    }

    /**
     * Both ports default to an empty path when the preference is unset. Door frames are cut into
     * fixed 20-byte packets (MIN_PACK_LEN + DATA_LEN), while the card reader uses its own packet
     * helper.
     */
    public void initDevice() {
        //read from config
        String cardPort = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_card_port", "");
        String doorPort = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_door_port", "");
        Log.e(TAG, "cardPort:" + cardPort);
        Log.e(TAG, "doorPort:" + doorPort);

        //init doorSerialWorker
        mDoorSerialWorker.setDevice(doorPort, Protocol.SERIAL_DOOR_BAUD_RATE);
        mDoorSerialWorker.setParams(8, 0, 1);
        mDoorSerialWorker.setTimeout(Protocol.RECEIVE_TIME_OUT);
        // The open result is only logged; callers are not told whether the port opened.
        mDoorSerialWorker.openSerial(new Callback<SerialHelper>() {
            @Override
            public void onSuccess(SerialHelper result) {
                Log.e(TAG, "DoorSerialWorker open success");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "DoorSerialWorker open failure");
            }
        }, new StaticLenStickPackageHelper(Protocol.MIN_PACK_LEN + Protocol.DATA_LEN));

        //init cardReaderWorker
        mCardReaderWorker.setDevice(cardPort, CardProtocol.SERIAL_CARD_BAUD_RATE);
        mCardReaderWorker.setParams(8, 0, 1);
        mCardReaderWorker.setTimeout(Protocol.RECEIVE_TIME_OUT);
        mCardReaderWorker.openSerial(new Callback<SerialHelper>() {
            @Override
            public void onSuccess(SerialHelper result) {
                Log.e(TAG, "CardReaderWorker open success");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "CardReaderWorker open failure");
            }
        }, new CardReaderStickPackageHelper());
    }


    /**
     * Door commands go to the door worker, and the card commands below go to the card reader
     * worker; the reply class passed with each request matches the callback's type.
     */
    public void openDoor(Send05OpenDoor send, Callback<Recv05OpenDoor> callback) {
        mDoorSerialWorker.send(send, Recv05OpenDoor.class, callback);
    }

    public void checkDoor(Send04CheckDoor send04CheckDoor, Callback<Recv04CheckDoor> callback) {
        mDoorSerialWorker.send(send04CheckDoor, Recv04CheckDoor.class, callback);
    }

    public void codeDoor(Send01Code send, Callback<Recv01Code> callback) {
        mDoorSerialWorker.send(send, Recv01Code.class, callback);
    }

    public void changeAddress(SendFFChangeAddressDoor send, Callback<RecvFFChangeAddressDoor> callback) {
        mDoorSerialWorker.send(send, RecvFFChangeAddressDoor.class, callback);
    }

    public void readCardSector(Send22ReadSectorCard send, Callback<RecvReadCard> callback) {
        mCardReaderWorker.send(send, RecvReadCard.class, callback);
    }

    public void closedCard(Send3AClosedCard send, Callback<RecvClosedCard> callback) {
        mCardReaderWorker.send(send, RecvClosedCard.class, callback);
    }

    public void findCard(Send27FindCard send, Callback<RecvFindCard> callback) {
        mCardReaderWorker.send(send, RecvFindCard.class, callback);
    }

    public synchronized void release() {
        mDoorSerialWorker.release();
        mCardReaderWorker.release();
        // Workers are released before the thread stops; quitSafely still runs messages already
        // due, then ends the looper.
        mDispatchThread.quitSafely();
        // Clearing the instance lets get create a new manager with a new thread.
        sManager = null;
    }


    public CardReaderWorker getCardReaderWorker() {
        return mCardReaderWorker;
    }
}
