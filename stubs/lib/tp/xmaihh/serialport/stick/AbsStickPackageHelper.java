// Stand-in for the serial-port library (tp.xmaihh.serialport), written from its callers in this app.
package tp.xmaihh.serialport.stick;

import java.io.InputStream;

/**
 * 粘包处理：从串口输入流中切出一帧。
 * execute 可以阻塞；返回 null 表示这次没有取到完整的帧（流结束或读错误）。
 */
public interface AbsStickPackageHelper {
    byte[] execute(InputStream is);
}
