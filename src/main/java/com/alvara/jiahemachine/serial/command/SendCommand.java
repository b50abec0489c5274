/*
 * Outgoing request contract: command category, command code, and a settable station number.
 */
package com.alvara.jiahemachine.serial.command;

import com.alvara.jiahemachine.serial.core.SendData;

public interface SendCommand extends SendData {
    int getCmdCategory();

    int getCmd();

    int getStation();

    void setStation(int station);
}
