/*
 * Enemy array looked up by one-based position: get(1) returns items[0].
 */
package com.game;

public final class IndexedList {

    Enemy[] items;

    public final Enemy get(int index) {
        // 索引从一开始
        return items[index - 1];
    }
}
