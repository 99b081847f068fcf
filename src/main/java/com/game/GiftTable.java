/*
 * Loads a fixed table of nine gift records from the bundled resource /gift.bin and serves them by
 * 1-based number. Each record is read in order as a byte id, UTF name, UTF summary, int value,
 * byte slot type and byte rank into inherited and local fields.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GiftTable extends BaseItem {

    public byte rank;
    GiftTable[] gifts;

    /**
     * Numbering is 1-based, so index 1 returns gifts[0] and valid input is 1..9, and only after
     * load has filled the array.
     */
    public final GiftTable getGift(int index) {
        return gifts[index - 1];
    }

    public final void load() {
        if (gifts == null) {
            gifts = new GiftTable[9];
        }
        InputStream is = getClass().getResourceAsStream("/gift.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            // A read error stops the loop and is only printed, so entries after the failing record
            // keep whatever they held before.
            for (int i = 0; i < gifts.length; i++) {
                gifts[i] = new GiftTable();
                gifts[i].id = dis.readByte();
                gifts[i].name = dis.readUTF();
                gifts[i].summary = dis.readUTF();
                gifts[i].value = dis.readInt();
                gifts[i].slotType = dis.readByte();
                gifts[i].rank = dis.readByte();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            dis.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
