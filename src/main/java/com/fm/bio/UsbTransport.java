/*
 * Talks to the fingerprint module over USB bulk endpoints, with each exchange made of a 31-byte
 * command, a data phase and a 13-byte status read. The constructor registers a receiver for attach
 * and detach broadcasts. open finds the first connected device that matches one of two
 * vendor/product pairs and exposes a suitable interface, requesting permission if needed, then
 * claims that interface and picks its endpoints. readData and writeData need a successful open,
 * retry failed transfers up to three times in a row and end with readStatus, which advances the
 * tag the next command carries.
 */
package com.fm.bio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public final class UsbTransport {

    // 消息处理
    private Handler handler;
    // 广播接收器
    private BroadcastReceiver permissionReceiver;
    private BroadcastReceiver attachReceiver;

    private boolean receiverRegistered = false;
    /**
     * Set when open registers permissionReceiver and cleared by close, so repeated open calls
     * register it once and close unregisters only what was registered.
     */
    private boolean permissionRegistered = false;
    private Context context;
    private UsbManager usbManager;
    /**
     * Null until open claims the interface, and null again after close; readData, writeData and
     * readStatus use it directly.
     */
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    /**
     * Written little-endian into bytes 4..7 of each command and incremented after each status
     * read, so consecutive exchanges carry consecutive tags.
     */
    private int tag = 0x0097985D;

    private int vendorIdPrimary = 0;
    private int productIdPrimary = 0;
    private int vendorIdSecondary = 0;
    private int productIdSecondary = 0;

    public UsbTransport(Context context, Handler handler) {
        int kind = InterfaceKind.DEFAULT;

        this.permissionReceiver = new PermissionReceiver(this);
        this.attachReceiver = new AttachReceiver(this);

        this.context = context;
        this.handler = handler;
    
		// 支持的指纹模块VID/PID
        vendorIdPrimary = 0x2109;
		productIdPrimary = 0x7638;
        vendorIdSecondary = 0x4612;
        productIdSecondary = 0x04B4;
        // Attach and detach broadcasts share one receiver. It stays registered after close, so a
        // module plugged in again is reported.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            IntentFilter detachedFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
            this.context.registerReceiver(attachReceiver, filter);
            this.context.registerReceiver(attachReceiver, detachedFilter);
            receiverRegistered = true;
        }
    }

    private int sendCommand(byte command, int dataLength, byte[] commandBlock) {
        // Bytes 8..11 carry the data length little-endian, and byte 12 the command (0x80 read,
        // 0x00 write). Ten bytes of commandBlock fill 15..24, so commandBlock must hold at least
        // 10 bytes. Bytes 25..30 stay zero.
        byte[] bulkRequest = new byte[31];
        // Bytes 0..3 are a fixed signature.
        bulkRequest[0] = 0x55;
        bulkRequest[1] = 0x53;
        bulkRequest[2] = 0x42;
        bulkRequest[3] = 0x43;
        bulkRequest[4] = (byte) tag;
        bulkRequest[5] = (byte) (tag >> 8);
        bulkRequest[6] = (byte) (tag >> 16);
        bulkRequest[7] = (byte) (tag >> 24);
        bulkRequest[8] = (byte) dataLength;
        bulkRequest[9] = (byte) (dataLength >> 8);
        bulkRequest[10] = (byte) (dataLength >> 16);
        bulkRequest[11] = (byte) (dataLength >> 24);
        bulkRequest[12] = command;
        bulkRequest[13] = 0x00;
        bulkRequest[14] = 0x10;
        System.arraycopy(commandBlock, 0, bulkRequest, 15, 10);

        // Succeeds only if all 31 bytes go out within 2000 ms; a short or failed transfer becomes
        // -5.
        int ret = this.connection.bulkTransfer(this.outEndpoint, bulkRequest, bulkRequest.length, 2000);
        if (ret == bulkRequest.length) {
            ret = 0;
        } else {
            ret = -5;
        }

        return ret;

    }

    /**
     * Returns the first interface, in index order, that matches either of two fixed class,
     * subclass and protocol triples, or null when none does.
     */
    private static UsbInterface findInterface(UsbDevice device) {
        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 0x08
                    && intf.getInterfaceSubclass() == 0x06
                    && intf.getInterfaceProtocol() == 0x50) {
                int kind = InterfaceKind.MASS_STORAGE;
                return intf;
            }
            if (intf.getInterfaceClass() == 0x03
                    && intf.getInterfaceSubclass() == 0x00
                    && intf.getInterfaceProtocol() == 0x00) {
                int kind = InterfaceKind.HID;
                return intf;
            }
        }
        return null;
    }

    private void findEndpoints(UsbInterface intf) {
        UsbEndpoint output = null;
        UsbEndpoint input = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            // Direction 0x00 is UsbConstants.USB_DIR_OUT. Every other endpoint counts as input,
            // and with several endpoints in one direction the last one seen wins.
            if (endpoint.getDirection() == 0x00) // Bulk OUT
            {
                output = endpoint;
            } else // Bulk IN
            {
                input = endpoint;
            }
        }

        // The fields change only when both directions were found; otherwise the earlier endpoints,
        // or null, stay in place.
        if (output != null && input != null) {
            this.outEndpoint = output;
            this.inEndpoint = input;       

            int bulkRequestLength = output.getMaxPacketSize();
        }
    }

    /**
     * Returns -1 without a USB service, -2 when no device or no matching device with a suitable
     * interface is found, -4 after asking for permission, -3 if opening or claiming fails, and 0
     * on success.
     */
    public final int open() {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (this.usbManager == null) {
            return -1;
        }

        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0) {
            return -2;
        }

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        boolean found = false;
        UsbDevice device = null;

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        while (iterator.hasNext()) {
            device = iterator.next();
            device.getVendorId();
            device.getProductId();
            if ((device.getVendorId() == vendorIdPrimary && device.getProductId() == productIdPrimary)
                    || (device.getVendorId() == vendorIdSecondary && device.getProductId() == productIdSecondary)) {
               
                // Registered before the permission request so the grant broadcast reaches
                // PermissionReceiver.
                if (!permissionRegistered) {
                    IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
                    context.registerReceiver(permissionReceiver, filter);
                    permissionRegistered = true;
                }

                if (!this.usbManager.hasPermission(device)) {
                    this.usbManager.requestPermission(device, permissionIntent);
                    // Returns right after asking. The user's answer arrives later as
                    // FPM_PERMISSION through notifyEvent, and open has to be called again then.
                    return -4;
                }

                // A matching device without a suitable interface is skipped and the search goes
                // on.
                usbInterface = findInterface(device);
                if (usbInterface != null) {
                    found = true;
                    break;
                }
            }
        }

        if (found == false) {
            return -2;
        }    
        
        boolean ret;        
        // The loop runs once; each break leaves with ret already set.
        do {                   
            if (device == null)
            {
                ret = false;
                break;
            }

            if (usbInterface == null)
            {
                ret = false;
                break;
            }

            UsbDeviceConnection connection = this.usbManager.openDevice(device);
            if (connection == null) {
                ret = false;
                break;
            }

            // force is true, so a kernel driver holding the interface may be detached.
            if (connection.claimInterface(this.usbInterface, true)) {
                this.connection = connection;
                ret = true;
                break;
            }

            // failed to claim interface
            connection.close();
            ret = false;

        } while (false);
    
        if (!ret) {
            return -3;
        }

        findEndpoints(usbInterface);

        return 0;
    }

    /**
     * inData must hold at least inDataLength bytes, because each chunk is appended at the running
     * offset.
     */
    public final int readData(byte[] commandBlock, byte[] inData, int inDataLength) {
        int ret = -6;
        byte[] buffer = null;
        int transferredLength = 0;
        int totalTransferred = 0;
        int lastError = 0;

        buffer = new byte[inDataLength];
        transferredLength = 0;
        totalTransferred = 0;
        lastError = 0;
        ret = this.sendCommand((byte) 0x80, inDataLength, commandBlock);
        if (ret != 0) {
            return ret;
        }

        ret = -6;
        while (lastError < 3) {
            // Each transfer asks only for the bytes still missing: after 500 of 512 bytes, the
            // next call requests 12.
            transferredLength = this.connection.bulkTransfer(this.inEndpoint, buffer, inDataLength, 2000);
            if (transferredLength < 0) {
                lastError++;
            } else {
                System.arraycopy(buffer, 0, inData, totalTransferred, transferredLength);
                totalTransferred += transferredLength;
                inDataLength -= transferredLength;
                lastError = 0;
            }
            if (inDataLength == 0) {
                break;
            } else if (lastError >= 3) {
                break;
            }
        }
        // The status is still read after a failed data phase so the exchange completes and the tag
        // advances, but -6 is returned regardless.
        if (inDataLength != 0x00 || lastError >= 3) {
            this.readStatus();
            return -6;
        }
        // The status bytes are not inspected: 13 received bytes give 0, anything else -6.
        return this.readStatus();
    }

    public final int writeData(byte[] commandBlock, byte[] outData, int outDataLength) {
        int ret = -5;

        int transferredLength = 0;
        int totalTransferred = 0;
        int lastError = 0;

        ret = this.sendCommand((byte) 0x00, outDataLength, commandBlock);
        if (ret != 0) {
            return ret;
        } else {
            ret = -5;
        }

        byte[] buffer = new byte[outDataLength];
        System.arraycopy(outData, 0, buffer, 0, outDataLength);
        int chunkLength = outDataLength;
        transferredLength = 0;
        totalTransferred = 0;
        lastError = 0;
        while (true) {
            transferredLength = this.connection.bulkTransfer(this.outEndpoint, buffer, chunkLength, 2000);
            if (transferredLength < 0) {
                lastError++;
            } else {
                totalTransferred += transferredLength;
                if (totalTransferred >= outDataLength) {
                    break;
                }
                // After a partial write the unsent tail moves to the front of buffer: with 512
                // bytes and 300 written, the next chunk is 212 bytes from offset 300.
                chunkLength = outDataLength - totalTransferred;
                System.arraycopy(outData, totalTransferred, buffer, 0, chunkLength);
                lastError = 0;
            }
            if (lastError >= 3) {
                break;
            }
        }

        // Unlike readData, a failed data phase returns -5 without reading the status.
        if (totalTransferred >= outDataLength && lastError < 3) {
            return this.readStatus();
        } else {
            return -5;
        }
    }

    /**
     * Reads 13 bytes with a 1000 ms timeout. The tag advances whether or not the read succeeds.
     */
    private int readStatus() {

        int ret = 0;
        byte[] buffer = new byte[0x0d];
        int transferredLength = 0;

        transferredLength = this.connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 1000);
        this.tag++;
        if (transferredLength == buffer.length) {
            ret = 0;
        } else {
            ret = -6;
        }

        return ret;
    }

    /*
     * 消息发射器
     */
    public final void notifyEvent(int what) {
        if (this.handler == null) {
            return;
        }

        Message msg = this.handler.obtainMessage();
        // what is always FPM_MSG, and the event code travels in arg1, for example FPM_PERMISSION
        // 0x11.
        msg.what = FPM.FPM_MSG;
        msg.arg1 = what;
        this.handler.sendMessage(msg);
    }

    public final void close() {
        if (permissionRegistered) {
            context.unregisterReceiver(permissionReceiver);
            permissionRegistered = false;
        }
        if (this.connection != null) {
            // The interface is released before the connection closes, and both fields are cleared
            // so a later open starts from scratch.
            this.connection.releaseInterface(this.usbInterface);
            this.usbInterface = null;
            this.connection.close();
            this.connection = null;
        }
    }
}
