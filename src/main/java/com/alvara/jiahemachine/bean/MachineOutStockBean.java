/*
 * Describes one stock record: id, a stock code, the machine code, an int code, a number, the goods
 * as a nested MachineGoodsBean, and a machine group name, with plain accessors only.
 */
package com.alvara.jiahemachine.bean;

public class MachineOutStockBean {
    private int id;
    private String stock_code;
    /**
     * machine_code is a String here, not the Long used in MachineDoorBean.
     */
    private String machine_code;
    private int code;
    private int number;
    /**
     * Stored by reference and null until set; callers reading goods fields must check for null.
     */
    private MachineGoodsBean goods;
    private String machine_group_name;

    public int getCode() {
        return code;
    }

    public MachineGoodsBean getGoods() {
        return goods;
    }

    public int getId() {
        return id;
    }

    public String getMachine_code() {
        return machine_code;
    }

    public String getMachine_group_name() {
        return machine_group_name;
    }

    public int getNumber() {
        return number;
    }

    public String getStock_code() {
        return stock_code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setGoods(MachineGoodsBean goods) {
        this.goods = goods;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMachine_code(String machine_code) {
        this.machine_code = machine_code;
    }

    public void setMachine_group_name(String machine_group_name) {
        this.machine_group_name = machine_group_name;
    }

    /**
     * Any int is accepted, including zero or negatives.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    public void setStock_code(String stock_code) {
        this.stock_code = stock_code;
    }
}
