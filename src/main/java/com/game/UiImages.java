package com.game;

import javax.microedition.lcdui.Image;

/**
 * Box frame art drawn by DrawUtil.drawPanel. GameScreen loads both at startup from /ui/u11.png
 * (10x10 corner) and /ui/u12.png (5 px edge).
 */
public final class UiImages {
    public static Image frameCorner;
    public static Image frameEdge;
}
