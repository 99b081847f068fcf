package com.game;

/**
 * Shared item fields; Goods.loadGoods fills id from one signed byte.
 */
public abstract class BaseItem {

    public int level;
    public String name;
    public String summary;
    public byte id;
    public int slotType;
    public int value;
}
