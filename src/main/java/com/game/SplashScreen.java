/*
 * Holds the logo image and its display timer; dismiss frees the logo and sets GameScreen.gameState
 * to 9.
 */
package com.game;

import javax.microedition.lcdui.Image;

public final class SplashScreen {

    public Image logo;
    public int timer;
    public int displayTime = 20;

    public SplashScreen() {
        logo = DrawUtil.loadImage("/logo.png");
        timer = 0;
    }

    public final void dismiss() {
        logo = null;
        GameScreen.gameState = 9;
    }
}
