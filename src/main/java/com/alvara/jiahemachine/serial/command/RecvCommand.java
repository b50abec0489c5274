/*
 * A received reply that also reports its command code.
 */
package com.alvara.jiahemachine.serial.command;

import com.alvara.jiahemachine.serial.core.RecvData;

public interface RecvCommand extends RecvData {
    int getCmd();
}
