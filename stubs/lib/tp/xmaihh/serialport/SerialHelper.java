// Stand-in for the serial-port library (tp.xmaihh.serialport), written from its callers in this app
// (serial/worker/BaseSerialWorker). Plain file I/O on the device path, no native code.
package tp.xmaihh.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

/**
 * 串口收发：open() 打开设备文件并启动读线程，读线程用粘包处理器切帧，每帧回调 onDataReceived。
 * <p>
 * 不设置 termios（波特率、数据位、校验、停止位只记录不生效）：柜机的设备由
 * {@code socat pty,raw,echo=0,link=PATH ...} 做成的伪终端提供，已经是 raw 模式。
 * 真实串口需要另外用 stty 配好。
 */
public abstract class SerialHelper {

    private static final String TAG = "SerialHelper";
    /** 等数据时轮询 available() 的间隔 */
    private static final long POLL_MS = 5;
    /** 粘包处理器没给出帧时，读线程的歇息时间 */
    private static final long IDLE_MS = 20;

    private final String mPort;
    private final int mBaudRate;
    private int mDataBits = 8;
    private int mParity = 0;
    private int mStopBits = 1;
    private AbsStickPackageHelper mStickHelper;
    private Session mSession;

    public SerialHelper(String port, int baudRate) {
        mPort = port;
        mBaudRate = baudRate;
    }

    /** 在读线程上回调，每次一帧（非空）。 */
    protected abstract void onDataReceived(ComBean comBean);

    public void setStickPackageHelper(AbsStickPackageHelper stickPackageHelper) {
        mStickHelper = stickPackageHelper;
    }

    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
    }

    public void setParity(int parity) {
        mParity = parity;
    }

    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
    }

    /**
     * 打开设备文件（读写）并启动读线程。路径不存在或打不开时抛异常。
     */
    public synchronized void open() throws IOException {
        if (mSession != null) {
            return;
        }
        if (mPort == null || mPort.isEmpty()) {
            throw new FileNotFoundException("no serial port path");
        }
        File dev = new File(mPort);
        // RandomAccessFile "rw" 会创建不存在的文件，所以先检查
        if (!dev.exists() || dev.isDirectory()) {
            throw new FileNotFoundException("serial port not found: " + mPort);
        }
        Log.i(TAG, "open " + mPort + " " + mBaudRate + " " + mDataBits + "/" + mParity + "/"
                + mStopBits + " (line settings not applied, device expected raw)");
        // Opening applies no permission handling. The library's SerialPort, on a device it cannot
        // read or write, first tries su with chmod 666. Here RandomAccessFile simply throws.
        Session s = new Session(new RandomAccessFile(dev, "rw"));
        Thread t = new Thread(s, "serial-read-" + dev.getName());
        t.setDaemon(true);
        s.thread = t;
        mSession = s;
        t.start();
    }

    /** 停止读线程并关闭设备；可重复调用。 */
    public synchronized void close() {
        Session s = mSession;
        mSession = null;
        if (s != null) {
            s.shutdown();
        }
    }

    /** 写出全部字节；端口未打开或写失败时抛 IOException。 */
    public void send(byte[] bytes) throws IOException {
        Session s;
        synchronized (this) {
            s = mSession;
        }
        // Both a closed port and a failed write reach the caller as an IOException. The library's
        // send catches the write's IOException and only prints its stack trace.
        if (s == null || !s.open) {
            throw new IOException("serial port not open: " + mPort);
        }
        s.write(bytes);
    }

    /** 一次打开：文件、读写流和读线程。 */
    private final class Session implements Runnable {
        final RandomAccessFile file;
        final FileInputStream rawIn;
        final OutputStream out;
        final InputStream in;
        volatile boolean open = true;
        Thread thread;

        Session(RandomAccessFile file) throws IOException {
            this.file = file;
            FileDescriptor fd = file.getFD();
            rawIn = new FileInputStream(fd);
            out = new FileOutputStream(fd);
            in = new PortInputStream(this);
        }

        @Override
        public void run() {
            AbsStickPackageHelper helper = mStickHelper;
            while (open) {
                byte[] frame;
                try {
                    frame = helper != null ? helper.execute(in) : readChunk();
                } catch (RuntimeException e) {
                    Log.e(TAG, "stick helper failed on " + mPort, e);
                    frame = null;
                }
                if (!open) {
                    break;
                }
                if (frame == null) {
                    // 流结束或读错误：稍等再读，避免空转
                    try {
                        Thread.sleep(IDLE_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                if (frame.length > 0) {
                    try {
                        onDataReceived(new ComBean(mPort, frame, frame.length));
                    } catch (RuntimeException e) {
                        Log.e(TAG, "onDataReceived failed on " + mPort, e);
                    }
                }
            }
        }

        /** 没有粘包处理器时：有多少读多少。 */
        private byte[] readChunk() {
            try {
                byte[] buf = new byte[1024];
                int n = in.read(buf, 0, buf.length);
                if (n <= 0) {
                    return null;
                }
                byte[] ret = new byte[n];
                System.arraycopy(buf, 0, ret, 0, n);
                return ret;
            } catch (IOException e) {
                return null;
            }
        }

        synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        void shutdown() {
            open = false;
            Thread t = thread;
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                file.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * 读流：先用 available() 轮询等数据，所以 close() 后读线程能马上退出，
     * 不会一直卡在阻塞的 read() 里。关闭后返回 -1。
     */
    private static final class PortInputStream extends InputStream {
        private final Session mS;

        PortInputStream(Session s) {
            mS = s;
        }

        @Override
        public int read() throws IOException {
            return waitForData() > 0 ? mS.rawIn.read() : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int n = waitForData();
            if (n <= 0) {
                return -1;
            }
            return mS.rawIn.read(b, off, Math.min(len, n));
        }

        @Override
        public int available() throws IOException {
            return mS.open ? mS.rawIn.available() : 0;
        }

        /** 返回可读字节数（>0），关闭或被中断时返回 0。 */
        private int waitForData() {
            while (mS.open) {
                int n;
                try {
                    n = mS.rawIn.available();
                } catch (IOException e) {
                    // 设备不支持查询：退回阻塞读
                    return 1;
                }
                if (n > 0) {
                    return n;
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            return 0;
        }
    }
}
