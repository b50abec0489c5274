/*
 * Checked exception whose message tells the user why a board's door-card address entry was
 * rejected.
 */
package com.alvara.jiahemachine.activity.settings.view;

/**
 * 门卡地址异常类
 */
public class DoorCardAddressException extends Exception{

    public DoorCardAddressException(String msg){
        super(msg);
    }
}
