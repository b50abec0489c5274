/*
 * Read-only holder of a door's goods; name, model and specification are separate texts, each null
 * until set, and nothing here combines them.
 */
package com.alvara.jiahemachine.bean;

/**
 * Goods stocked in a door.
 */
public class MachineGoodsBean {
    private String name;
    private String goods_model;
    private String goods_specifications;

    public String getName() {
        return name;
    }

    public String getGoods_model() {
        return goods_model;
    }

    public String getGoods_specifications() {
        return goods_specifications;
    }
}
