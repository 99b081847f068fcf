/*
 * Loads a fixed table of 13 goods records from the /goods.bin resource into this instance and
 * looks them up by 1-based id. loadGoods must run before getGoods.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Goods extends BaseItem {

    int category;
    int hpRestore;
    int mpRestore;
    private Goods[] goods;

    public final void loadGoods() {
        if (this.goods == null) {
            this.goods = new Goods[13];
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/goods.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Each record is a signed byte id, UTF name, UTF summary, byte category, int
            // hpRestore, int mpRestore, one skipped int and int value. A read error ends the whole
            // loop and leaves the later slots null.
            for (int i = 0; i < this.goods.length; ++i) {
                (this.goods[i] = new Goods()).id = dataInputStream.readByte();
                this.goods[i].name = dataInputStream.readUTF();
                this.goods[i].summary = dataInputStream.readUTF();
                this.goods[i].category = dataInputStream.readByte();
                this.goods[i].hpRestore = dataInputStream.readInt();
                this.goods[i].mpRestore = dataInputStream.readInt();
                dataInputStream.readInt();
                this.goods[i].value = dataInputStream.readInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dataInputStream.close();
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final Goods getGoods(final int id) {
        // Ids start at 1, so id 1 reads index 0 and id 13 reads index 12.
        return this.goods[id - 1];
    }
}
