// Stand-in for the serial-port library (tp.xmaihh.serialport), written from its callers in this app.
package tp.xmaihh.serialport.bean;

/**
 * 串口收到的一帧数据。
 */
public class ComBean {
    /** 收到的字节（长度 = size） */
    public byte[] bRec;

    /**
     * @param port   串口路径（调用方不使用，这里不保存）
     * @param buffer 读到的数据
     * @param size   有效字节数
     */
    public ComBean(String port, byte[] buffer, int size) {
        // Unlike the library's ComBean, which also keeps the port in sComPort and the receive time
        // in sRecTime, this stub keeps only the copied bytes in bRec.
        bRec = new byte[size];
        System.arraycopy(buffer, 0, bRec, 0, size);
    }
}
