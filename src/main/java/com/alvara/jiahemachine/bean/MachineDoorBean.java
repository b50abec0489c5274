/*
 * Describes one door record and the goods tied to it: ids and codes, the c and l values with a
 * matrix string, goods name, body, photo URL, model, specifications and price, start and end
 * values with an is_multiple flag, and int/String pairs for status, type and standard. Apart from
 * the two status constants and the defaults on address and isProcessRecommend, every member is a
 * plain getter or setter that stores or returns a field unchanged.
 */
package com.alvara.jiahemachine.bean;

public class MachineDoorBean {

    /**
     * Named values for status; nothing in this class checks that status holds either of them, so
     * other ints pass through setStatus unchanged.
     */
    public static final int STATUS_STOCK = 1;
    public static final int STATUS_SALE = 2;

    private int id;
    private String door_config_tag;
    private int pid;
    /**
     * pid_code is a String alongside the int pid; the two are set independently and nothing keeps
     * them consistent.
     */
    private String pid_code;
    private int code;
    private int c;
    private int l;
    private int number;
    /**
     * Boxed Long, so it stays null until set; unboxing an unset value into a long throws
     * NullPointerException.
     */
    private Long machine_code;
    private String matrix;
    private int goods_id;
    private String goods_name;
    private String goods_body;
    private String price;
    private String goods_photo_url;
    private int display_status;
    /**
     * The start and end bounds are Strings and is_multiple is an int flag; parse the bounds before
     * comparing them as numbers.
     */
    private String multiple_start;
    private String multiple_end;
    private int is_multiple;
    private String goods_model;
    /**
     * status and status_str, like type and type_str below, are separate fields; calling setStatus
     * does not refresh status_str.
     */
    private int status;
    private int type;
    private String status_str;
    private String type_str;
    private String goods_specifications;
    private int standard;
    private String standard_str;

    /**
     * Defaults to 1 rather than 0, so a record whose address is never set still reports 1.
     */
    private int address = 1;
    /**
     * Starts false; its accessors are isProcessRecommend and setProcessRecommend, not names built
     * from the field with a get prefix.
     */
    private boolean isProcessRecommend = false;

    public int getAddress() {
        return address;
    }

    public int getC() {
        return c;
    }

    public int getCode() {
        return code;
    }

    public int getDisplay_status() {
        return display_status;
    }

    public String getDoor_config_tag() {
        return door_config_tag;
    }

    public String getGoods_body() {
        return goods_body;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public String getGoods_model() {
        return goods_model;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_photo_url() {
        return goods_photo_url;
    }

    public String getGoods_specifications() {
        return goods_specifications;
    }

    public int getId() {
        return id;
    }

    public int getIs_multiple() {
        return is_multiple;
    }

    public int getL() {
        return l;
    }

    public Long getMachine_code() {
        return machine_code;
    }

    public String getMatrix() {
        return matrix;
    }

    public String getMultiple_end() {
        return multiple_end;
    }

    public String getMultiple_start() {
        return multiple_start;
    }

    public int getNumber() {
        return number;
    }

    public int getPid() {
        return pid;
    }

    public String getPid_code() {
        return pid_code;
    }

    /**
     * Price is returned as text; convert it, for example with BigDecimal, before doing arithmetic.
     */
    public String getPrice() {
        return price;
    }

    public int getStandard() {
        return standard;
    }

    public String getStandard_str() {
        return standard_str;
    }

    /**
     * Compare against STATUS_STOCK or STATUS_SALE; any other value is returned as stored.
     */
    public int getStatus() {
        return status;
    }

    public String getStatus_str() {
        return status_str;
    }

    public int getType() {
        return type;
    }

    public String getType_str() {
        return type_str;
    }

    public boolean isProcessRecommend() {
        return isProcessRecommend;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDisplay_status(int display_status) {
        this.display_status = display_status;
    }

    public void setDoor_config_tag(String door_config_tag) {
        this.door_config_tag = door_config_tag;
    }

    public void setGoods_body(String goods_body) {
        this.goods_body = goods_body;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_model(String goods_model) {
        this.goods_model = goods_model;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setGoods_photo_url(String goods_photo_url) {
        this.goods_photo_url = goods_photo_url;
    }

    public void setGoods_specifications(String goods_specifications) {
        this.goods_specifications = goods_specifications;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_multiple(int is_multiple) {
        this.is_multiple = is_multiple;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setMachine_code(Long machine_code) {
        this.machine_code = machine_code;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public void setMultiple_end(String multiple_end) {
        this.multiple_end = multiple_end;
    }

    public void setMultiple_start(String multiple_start) {
        this.multiple_start = multiple_start;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPid_code(String pid_code) {
        this.pid_code = pid_code;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this. prefix.
     */
    public void setProcessRecommend(boolean processRecommend) {
        isProcessRecommend = processRecommend;
    }

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public void setStandard_str(String standard_str) {
        this.standard_str = standard_str;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatus_str(String status_str) {
        this.status_str = status_str;
    }

    /**
     * Changes only the numeric type; type_str keeps its old text until setType_str is called.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setType_str(String type_str) {
        this.type_str = type_str;
    }
}
