package com.game;

import javax.microedition.lcdui.Image;

/**
 * Holds an image together with its label.
 */
public final class TileImage {
    /**
     * Both fields start null until the code that builds the tile sets them.
     */
    public Image image;
    public String label;
}
