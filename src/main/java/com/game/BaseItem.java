package com.game;

/**
 * Shared item fields; Goods.loadGoods fills grade from one signed byte.
 */
public abstract class BaseItem {

    public int level;
    public String name;
    public String summary;
    public byte grade;
    public int weight;
    public int value;
}
