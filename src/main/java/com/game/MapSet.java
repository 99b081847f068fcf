package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class MapSet {
    // 地图名称

    String name;
    int level;
    int saveFlag;
    private MapSet[] maps;
    public final void load() {
        if (maps == null) {
            maps = new MapSet[29];
        }
        InputStream is = getClass().getResourceAsStream("/mapset.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            // Each of the 29 records is one skipped byte, a UTF name, a level byte, a saveFlag byte
            // and two skipped bytes. A read error leaves the remaining entries as they were.
            for (int i = 0; i < maps.length; i++) {
                maps[i] = new MapSet();
                dis.readByte();
                maps[i].name = dis.readUTF();
                maps[i].level = dis.readByte();
                maps[i].saveFlag = dis.readByte();
                dis.readByte();
                dis.readByte();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final MapSet get(int index) {
        // 1-based: get(1) returns maps[0].
        return maps[index-1];
    }
}
