/*
 * Axis-aligned rectangle stored as its top-left corner plus size, with an overlap test.
 */
package com.game;

public final class Rect {

    public int left;
    public int top;

    public int width;
    public int height;

    // 创建一个矩形
    public Rect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
    }

    // 判断两个矩形是否相交
    public static boolean intersects(Rect a, Rect b) {
        // Edges are exclusive: left 0 width 10 and left 10 touch but do not intersect.
        return a.left < b.left + b.width &&
                b.left < a.left + a.width &&
                a.top < b.top + b.height &&
                b.top < a.top + a.height;
    }
}
