// Host side: the cabinet's serial devices around the board computer, as the people who install a
// cabinet set them up. It plugs in the door-board and card-reader stand-ins behind pseudo-terminals
// under target/dev/, then points the app at them the way the Info settings page does.
package com.alvara.jiahemachine.host;

import android.content.Context;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.serial.SerialManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * {@link #start()} needs the App created (under Robolectric). {@link #close()} unplugs the
 * devices; the app's serial link is the app's own to release.
 */
public class Cabinet implements Closeable {
    /** Boards 1 and 2, at target/dev/door. */
    public final DoorBoardStandIn doorBoard;
    /** At target/dev/card. */
    public final CardReaderStandIn cardReader;

    private Cabinet(DoorBoardStandIn doorBoard, CardReaderStandIn cardReader) {
        this.doorBoard = doorBoard;
        this.cardReader = cardReader;
    }

    /**
     * Starts both stand-ins, writes sp_card_port and sp_door_port as InfoSettingFragment saves
     * them, and restarts the serial link as that page does: SerialManager.get().release(), then
     * App.getInstance().setupSerialManager().
     */
    public static Cabinet start() throws IOException {
        File dev = new File("target/dev");
        Cabinet c = new Cabinet(new DoorBoardStandIn(new File(dev, "door"), 1, 2),
                new CardReaderStandIn(new File(dev, "card")));
        try {
            c.doorBoard.start();
            c.cardReader.start();
        } catch (IOException e) {
            c.close();
            throw e;
        }
        Context ctx = App.getInstance();
        SharePreUtil.putString(ctx, "sp_card_port", c.cardReader.path());
        SharePreUtil.putString(ctx, "sp_door_port", c.doorBoard.path());
        SerialManager.get().release();
        App.getInstance().setupSerialManager();
        return c;
    }

    @Override
    public void close() {
        doorBoard.close();
        cardReader.close();
    }
}
