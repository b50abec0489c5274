package com.alvara.jiahemachine.bean;

/**
 * Data of a card payment reply; the app reads only the reply's code and msg.
 */
public class OrderCardPaidBean {
}
