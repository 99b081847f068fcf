/*
 * Holds two public int values, set together by the constructor.
 */
package com.game;

public final class Pair {

    public int first;
    public int second;

    public Pair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }
}
