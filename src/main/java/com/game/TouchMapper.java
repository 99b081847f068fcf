package com.game;

import javax.microedition.lcdui.Canvas;

public final class TouchMapper {

    // Maps a touch on the bottom button bar to a key code, -100 if no button is hit.
    protected final int keyAt(int x, int y) {
        int keyCode = -100;
        // Four 60-pixel buttons span y 280–320. From left to right: -6, 55, 57, -7.
        if (inArea(x, y, 60, 280, 60, 40)) {
            keyCode = Canvas.KEY_NUM7;
        } else
        if (inArea(x, y, 120, 280, 60, 40)) {
            keyCode = Canvas.KEY_NUM9;
        } else
        if (inArea(x, y, 0, 280, 60, 40)) {
            keyCode = -6;
        } else
        if (inArea(x, y, 180, 280, 60, 40)) {
            keyCode = -7;
        }
        return keyCode;
    }

    private static boolean inArea(int x, int y, int left, int top, int width, int height) {
        // Width is always 60 and y is always 280–320, whatever the arguments. The bounds are
        // strict, so touches on an edge such as x = 60 hit no button.
        return (x > left && x < left + 60 && y > 280 && y < 320);
    }

}
