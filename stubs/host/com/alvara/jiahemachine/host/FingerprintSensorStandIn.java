// Stand-in for the cabinet's USB fingerprint sensor module (a device), the one com.fm.bio drives.
// It is a UsbDevice on Robolectric's USB bus (ShadowUsbManager) and answers the driver's bulk
// transfers through a ShadowUsbDeviceConnection (the Connection shadow below, named in
// robolectric.properties): 31-byte command block, data phase, 13-byte status, with the module's
// EF 01 frames inside. The finger laid on it is the one a run or test picks.
package com.alvara.jiahemachine.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

/**
 * The module: vendor/product 0x2109/0x7638, one mass-storage (08/06/50) interface with a bulk OUT
 * and a bulk IN endpoint, USB permission granted (the person allowed it once for this device).
 * Requests in the command block: 0x87 ping (answers 55 AA), 0x86 host to module (a command frame,
 * or the raw data a 0x09/0x0B command announced), 0x85 module to host (the frame or raw data the
 * last command left). Commands (reply status 0 = done):
 * 0x01 capture an image (02 = no finger), 0x02 extract the feature of the image into char buffer
 * N (07 = no image), 0x03 match buffers 1 and 2 (08 = no match), 0x04 search the module's own
 * library (09 = not found), 0x05 merge buffers 1 and 2 into a template (0A = they disagree), 0x06
 * store a buffer in a library slot, 0x07 load a slot into a buffer (0C = empty slot), 0x08 upload
 * a buffer (512 raw bytes), 0x09 download a buffer, 0x0A upload the image (two raw halves), 0x0B
 * download an image, 0x0C delete slots, 0x0D empty the library, 0x16 the 128-byte info page
 * (library size, image width and height), 0x1F the index table, 0x34 the device key, 0x83
 * authenticate, 0x84 take the code derived from the key (01 = wrong code); anything else 01.
 * <p>
 * The image of finger N (N >= 1) is a ridge pattern drawn from N alone, and its feature is a digest
 * of each of 512 cells of the image, so the same finger always gives the same feature and two
 * fingers share almost no bytes. Unplugging kills the connections opened before, as a real
 * re-enumeration does.
 */
public final class FingerprintSensorStandIn implements Closeable {
    public static final int VENDOR_ID = 0x2109;
    public static final int PRODUCT_ID = 0x7638;
    public static final int WIDTH = 256;
    public static final int HEIGHT = 288;
    public static final int FEATURE_LEN = 512;
    /** Slots of the module's own template library (the info page's library size). */
    public static final int SLOTS = 1000;

    private static FingerprintSensorStandIn current;

    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final byte[] key = new byte[32];
    private final byte[] serial = {0x21, 0x09, 0x76, 0x38};
    private boolean attached;
    /** Raised on every unplug: connections opened under an older value are dead. */
    private int generation;
    private int finger;
    private int extractions;
    private boolean lastCaptureHadFinger;
    private byte[] image;
    private final byte[][] charBuffers = new byte[3][];
    private final byte[][] library = new byte[SLOTS][];

    private FingerprintSensorStandIn() {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        usbInterface = new UsbInterface(0, 0, "FPM", 0x08, 0x06, 0x50);
        usbInterface.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "FPM", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "FMBIO", "Fingerprint Module", "1.00", new UsbConfiguration[]{configuration}, "21097638",
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "21097638";
                    }
                });
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (serial[i % 4] * 31 + i * 37 + 11);
        }
    }

    /**
     * Puts the sensor on the USB bus as it is when the board starts (no attach broadcast), with
     * the USB permission granted. Needs the App created (under Robolectric). A sensor plugged in
     * before is unplugged quietly first.
     */
    public static synchronized FingerprintSensorStandIn plugIn() {
        if (current != null) {
            current.close();
        }
        current = new FingerprintSensorStandIn();
        current.attach(false);
        return current;
    }

    /** The person pulls the sensor's plug: it leaves the bus and the system broadcasts the detach. */
    public void unplug() {
        detach(true);
    }

    /** The person plugs the sensor in again: it joins the bus and the system broadcasts the attach. */
    public void plugInAgain() {
        attach(true);
    }

    /** The sensor leaves the bus without a broadcast (end of a run or test). */
    @Override
    public void close() {
        detach(false);
    }

    /** The person lays finger N (1, 2, ...) on the sensor and leaves it there. */
    public synchronized void layFinger(int fingerId) {
        if (fingerId < 1) {
            throw new IllegalArgumentException("finger " + fingerId);
        }
        finger = fingerId;
    }

    public synchronized void liftFinger() {
        finger = 0;
    }

    /**
     * The person presses finger N once, as the enrolment pop asks: the finger goes down once the
     * module has seen the sensor empty since the last press, stays until the module has taken its
     * feature, then comes off. Returns false if that did not happen within ms.
     */
    public synchronized boolean press(int fingerId, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        liftFinger();
        while (lastCaptureHadFinger && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        int before = extractions;
        layFinger(fingerId);
        while (extractions == before && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        liftFinger();
        return extractions != before;
    }

    /** The image the module captures of finger N: WIDTH x HEIGHT grey levels, row by row. */
    public static byte[] imageOf(int fingerId) {
        Random r = new Random(0x5EED0000L + fingerId);
        double cx = WIDTH * (0.3 + 0.4 * r.nextDouble());
        double cy = HEIGHT * (0.3 + 0.4 * r.nextDouble());
        double period = 7 + 3 * r.nextDouble();
        double stretch = 0.7 + 0.6 * r.nextDouble();
        double whorl = (r.nextDouble() - 0.5) * 4;
        byte[] img = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double dx = x - cx;
                double dy = (y - cy) * stretch;
                double phase = 2 * StrictMath.PI * StrictMath.sqrt(dx * dx + dy * dy) / period
                        + whorl * StrictMath.atan2(dy, dx);
                img[y * WIDTH + x] = (byte) (int) StrictMath.round(128 - 100 * StrictMath.sin(phase));
            }
        }
        return img;
    }

    /** The 512-byte feature the module extracts from an image: a digest of each of 16 x 32 cells. */
    public static byte[] featureOf(byte[] img) {
        byte[] f = new byte[FEATURE_LEN];
        int cw = WIDTH / 16;
        int ch = HEIGHT / 32;
        for (int c = 0; c < FEATURE_LEN; c++) {
            int x0 = (c % 16) * cw;
            int y0 = (c / 16) * ch;
            int h = 0x811C9DC5;
            for (int y = y0; y < y0 + ch; y++) {
                for (int x = x0; x < x0 + cw; x++) {
                    h = (h ^ (img[y * WIDTH + x] & 0xFF)) * 0x01000193;
                }
            }
            f[c] = (byte) (h ^ (h >>> 8) ^ (h >>> 16) ^ (h >>> 24));
        }
        return f;
    }

    /** The feature of finger N. */
    public static byte[] featureOf(int fingerId) {
        return featureOf(imageOf(fingerId));
    }

    // ---- the bus ----

    private void attach(boolean broadcast) {
        synchronized (this) {
            attached = true;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        if (broadcast) {
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        }
    }

    private void detach(boolean broadcast) {
        synchronized (this) {
            if (!attached) {
                return;
            }
            attached = false;
            generation++;
            finger = 0;
            image = null;
            Arrays.fill(charBuffers, null);
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        if (broadcast) {
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static synchronized FingerprintSensorStandIn owning(UsbInterface intf) {
        return current != null && current.usbInterface == intf ? current : null;
    }

    // ---- one connection: the bulk-only transport ----

    /** The state of one opened connection (its command/data/status phases and pending replies). */
    private final class Session {
        private final int openedIn;
        private int phase;  // 0 command, 1 data out, 2 data in, 3 status
        private final byte[] tag = new byte[4];
        private int request;
        private int remaining;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private byte[] in;
        private int inPos;
        private final Deque<byte[]> replies = new ArrayDeque<>();
        /** Raw data a 0x09 (char buffer N) or 0x0B (image) command announced. */
        private final Deque<Integer> rawExpected = new ArrayDeque<>();
        private final ByteArrayOutputStream rawImage = new ByteArrayOutputStream();

        Session(int openedIn) {
            this.openedIn = openedIn;
        }

        int transfer(UsbEndpoint ep, byte[] buf, int off, int len) {
            synchronized (FingerprintSensorStandIn.this) {
                if (!attached || openedIn != generation) {
                    return -1;
                }
                boolean toHost = ep.getDirection() == UsbConstants.USB_DIR_IN;
                if (!toHost && len == 31 && buf[off] == 'U' && buf[off + 1] == 'S' && buf[off + 2] == 'B'
                        && buf[off + 3] == 'C') {
                    System.arraycopy(buf, off + 4, tag, 0, 4);
                    remaining = (buf[off + 8] & 0xFF) | (buf[off + 9] & 0xFF) << 8 | (buf[off + 10] & 0xFF) << 16
                            | (buf[off + 11] & 0xFF) << 24;
                    request = buf[off + 15] & 0xFF;
                    out.reset();
                    if (remaining == 0) {
                        phase = 3;
                    } else if ((buf[off + 12] & 0x80) != 0) {
                        in = dataToHost(request, remaining);
                        inPos = 0;
                        phase = 2;
                    } else {
                        phase = 1;
                    }
                    return 31;
                }
                if (phase == 1 && !toHost) {
                    int n = Math.min(len, remaining);
                    out.write(buf, off, n);
                    remaining -= n;
                    if (remaining == 0) {
                        if (request == 0x86) {
                            fromHost(out.toByteArray());
                        }
                        phase = 3;
                    }
                    return n;
                }
                if (phase == 2 && toHost) {
                    int n = Math.min(len, remaining);
                    System.arraycopy(in, inPos, buf, off, n);
                    inPos += n;
                    remaining -= n;
                    if (remaining == 0) {
                        phase = 3;
                    }
                    return n;
                }
                if (phase == 3 && toHost && len >= 13) {
                    byte[] csw = {'U', 'S', 'B', 'S', tag[0], tag[1], tag[2], tag[3], 0, 0, 0, 0, 0};
                    System.arraycopy(csw, 0, buf, off, 13);
                    phase = 0;
                    return 13;
                }
                return -1;  // out of step: stall
            }
        }

        private byte[] dataToHost(int request, int length) {
            byte[] data = new byte[length];
            byte[] reply = null;
            if (request == 0x87) {
                reply = new byte[]{0x55, (byte) 0xAA};
            } else if (request == 0x85) {
                reply = replies.poll();
            }
            if (reply != null) {
                System.arraycopy(reply, 0, data, 0, Math.min(length, reply.length));
            }
            return data;
        }

        private void fromHost(byte[] data) {
            Integer raw = rawExpected.poll();
            if (raw != null) {
                if (raw < 0) {
                    rawImage.write(data, 0, data.length);
                    if (rawExpected.peek() == null) {
                        image = Arrays.copyOf(rawImage.toByteArray(), WIDTH * HEIGHT);
                        rawImage.reset();
                    }
                } else {
                    charBuffers[raw] = Arrays.copyOf(data, FEATURE_LEN);
                }
                return;
            }
            int length = data.length < 9 ? -1 : ((data[7] & 0xFF) << 8) | (data[8] & 0xFF);
            if ((data[0] & 0xFF) != 0xEF || data[1] != 0x01 || data[6] != 0x01 || length < 3
                    || 9 + length > data.length || checksum(data, length) != (((data[7 + length] & 0xFF) << 8)
                    | (data[8 + length] & 0xFF))) {
                replies.add(frame(0x01));
                return;
            }
            command(Arrays.copyOfRange(data, 9, 7 + length));
        }

        /** Carries out one command body (code, parameters) and queues what the host reads next. */
        private void command(byte[] body) {
            int code = body[0] & 0xFF;
            int b1 = body.length > 1 ? body[1] & 0xFF : 0;
            switch (code) {
                case 0x01:
                    lastCaptureHadFinger = finger != 0;
                    FingerprintSensorStandIn.this.notifyAll();
                    if (finger == 0) {
                        replies.add(frame(0x02));
                    } else {
                        image = imageOf(finger);
                        replies.add(frame(0x00));
                    }
                    break;
                case 0x02:
                    if (image == null || b1 < 1 || b1 > 2) {
                        replies.add(frame(0x07));
                    } else {
                        charBuffers[b1] = featureOf(image);
                        extractions++;
                        FingerprintSensorStandIn.this.notifyAll();
                        replies.add(frame(0x00));
                    }
                    break;
                case 0x03: {
                    int score = score(charBuffers[1], charBuffers[2]);
                    replies.add(score >= 90 ? frame(0x00, 0, score) : frame(0x08, 0, 0));
                    break;
                }
                case 0x04: {
                    int start = u16(body, 2);
                    int count = u16(body, 4);
                    for (int slot = start; slot < Math.min(SLOTS, start + count); slot++) {
                        int score = score(charBuffers[bufferId(b1)], library[slot]);
                        if (score >= 90) {
                            replies.add(frame(0x00, slot >> 8, slot, 0, score));
                            return;
                        }
                    }
                    replies.add(frame(0x09));
                    break;
                }
                case 0x05:
                    if (score(charBuffers[1], charBuffers[2]) >= 90) {
                        charBuffers[2] = charBuffers[1].clone();
                        replies.add(frame(0x00));
                    } else {
                        replies.add(frame(0x0A));
                    }
                    break;
                case 0x06:
                case 0x07: {
                    int slot = u16(body, 2);
                    byte[] buffer = charBuffers[bufferId(b1)];
                    if (slot >= SLOTS) {
                        replies.add(frame(0x0B));
                    } else if (code == 0x06 && buffer != null) {
                        library[slot] = buffer.clone();
                        replies.add(frame(0x00));
                    } else if (code == 0x07 && library[slot] != null) {
                        charBuffers[bufferId(b1)] = library[slot].clone();
                        replies.add(frame(0x00));
                    } else {
                        replies.add(frame(0x0C));
                    }
                    break;
                }
                case 0x08: {
                    byte[] buffer = charBuffers[bufferId(b1)];
                    replies.add(buffer == null ? new byte[FEATURE_LEN] : buffer.clone());
                    break;
                }
                case 0x09:
                    rawExpected.add(bufferId(b1));
                    break;
                case 0x0A: {
                    byte[] img = image == null ? new byte[WIDTH * HEIGHT] : image;
                    int half = WIDTH * HEIGHT / 2;
                    replies.add(Arrays.copyOfRange(img, 0, half));
                    replies.add(Arrays.copyOfRange(img, half, 2 * half));
                    break;
                }
                case 0x0B:
                    rawImage.reset();
                    rawExpected.add(-1);
                    rawExpected.add(-1);
                    break;
                case 0x0C: {
                    int slot = ((b1 << 8) | (body.length > 2 ? body[2] & 0xFF : 0));
                    int count = u16(body, 3);
                    for (int s = slot; s < Math.min(SLOTS, slot + count); s++) {
                        library[s] = null;
                    }
                    replies.add(frame(0x00));
                    break;
                }
                case 0x0D:
                    Arrays.fill(library, null);
                    replies.add(frame(0x00));
                    break;
                case 0x16:
                    replies.add(infoPage());
                    break;
                case 0x1F: {
                    int[] table = new int[33];
                    for (int i = 0; i < 256; i++) {
                        int slot = b1 * 256 + i;
                        if (slot < SLOTS && library[slot] != null) {
                            table[1 + i / 8] |= 1 << (i % 8);
                        }
                    }
                    replies.add(frame(table));
                    break;
                }
                case 0x34: {
                    int[] reply = new int[33];
                    for (int i = 0; i < 32; i++) {
                        reply[1 + i] = key[i];
                    }
                    replies.add(frame(reply));
                    break;
                }
                case 0x83:
                case 0x84: {
                    // 0x84 takes the code the host derives from the key (key[i] ^ key[i + 16]) and
                    // echoes it; 0x83 answers the 16 bytes it is given, each XORed with the key.
                    boolean right = body.length >= 17;
                    int[] reply = new int[17];
                    for (int i = 0; i < 16 && right; i++) {
                        if (code == 0x84) {
                            right = body[1 + i] == (byte) (key[i] ^ key[i + 16]);
                            reply[1 + i] = body[1 + i];
                        } else {
                            reply[1 + i] = body[1 + i] ^ key[i];
                        }
                    }
                    replies.add(right ? frame(reply) : frame(0x01));
                    break;
                }
                default:
                    replies.add(frame(0x01));
                    break;
            }
        }
    }

    /** Library slot buffers are 1 and 2; anything else means 1. */
    private static int bufferId(int b) {
        return b == 2 ? 2 : 1;
    }

    private static int u16(byte[] body, int at) {
        return body.length > at + 1 ? ((body[at] & 0xFF) << 8) | (body[at + 1] & 0xFF) : 0;
    }

    /** Percentage of equal bytes, 0 when either is missing. */
    private static int score(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return 0;
        }
        int same = 0;
        for (int i = 0; i < FEATURE_LEN; i++) {
            if (a[i] == b[i]) {
                same++;
            }
        }
        return same * 100 / FEATURE_LEN;
    }

    private byte[] infoPage() {
        byte[] page = new byte[128];
        System.arraycopy("FPM1".getBytes(), 0, page, 0, 4);
        page[4] = (byte) (SLOTS >> 8);
        page[5] = (byte) SLOTS;
        System.arraycopy(serial, 0, page, 8, 4);
        System.arraycopy("V2.0.3  ".getBytes(), 0, page, 20, 8);
        System.arraycopy("FMBIO   ".getBytes(), 0, page, 28, 8);
        System.arraycopy("FPM-2109".getBytes(), 0, page, 36, 8);
        System.arraycopy("STANDIN ".getBytes(), 0, page, 52, 8);
        page[112] = (byte) (WIDTH >> 8);
        page[113] = (byte) WIDTH;
        page[114] = (byte) (HEIGHT >> 8);
        page[115] = (byte) HEIGHT;
        return page;
    }

    /** A reply frame EF 01 FF FF FF FF 07 lenH lenL status data... sumH sumL. */
    private static byte[] frame(int... body) {
        int length = body.length + 2;
        byte[] f = new byte[9 + length];
        f[0] = (byte) 0xEF;
        f[1] = 0x01;
        f[2] = f[3] = f[4] = f[5] = (byte) 0xFF;
        f[6] = 0x07;
        f[7] = (byte) (length >> 8);
        f[8] = (byte) length;
        for (int i = 0; i < body.length; i++) {
            f[9 + i] = (byte) body[i];
        }
        int sum = checksum(f, length);
        f[7 + length] = (byte) (sum >> 8);
        f[8 + length] = (byte) sum;
        return f;
    }

    /** The low 16 bits of the sum from the type byte to the end of the body. */
    private static int checksum(byte[] f, int length) {
        int sum = 0;
        for (int i = 6; i < 7 + length; i++) {
            sum += f[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * The connection shadow (robolectric.properties): a connection that claims the sensor's
     * interface talks to the sensor; any other keeps Robolectric's behaviour.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private Session session;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            FingerprintSensorStandIn sensor = owning(intf);
            if (sensor != null) {
                synchronized (sensor) {
                    if (!sensor.attached) {
                        return false;
                    }
                    session = sensor.new Session(sensor.generation);
                }
            }
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            session = null;
            return super.releaseInterface(intf);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            Session s = session;
            return s == null ? super.bulkTransfer(endpoint, buffer, length, timeout)
                    : s.transfer(endpoint, buffer, 0, length);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            Session s = session;
            return s == null ? super.bulkTransfer(endpoint, buffer, offset, length, timeout)
                    : s.transfer(endpoint, buffer, offset, length);
        }
    }
}
