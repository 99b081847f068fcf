/*
 * Runs the MIDlet lifecycle. The first start creates the single GameScreen and makes it current,
 * later starts resume it, and both pause and destroy pause it. enterLevel replaces the display
 * with a MoveEntry built from the fixed codes set in the constructor.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.game.MoveEntry;

public class GameMIDlet extends MIDlet {

    private String serialNumber;
    private String platformCode;
    private String channelCode;
    private String versionCode;
    private String regionCode;
    private static Display display;
    public static GameScreen gameCanvas;
    private static GameMIDlet instance;

    public GameMIDlet() {
        this.regionCode = "152";
        this.channelCode = "004";
        this.platformCode = "01";
        this.versionCode = "000";
        this.serialNumber = "0100-1234567";
        // Set before any lifecycle call, so startApp can hand it to the new GameScreen.
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        // Ends the game loop and the music.
        gameCanvas.pause();
    }

    protected void pauseApp() {
        gameCanvas.pause();
    }

    protected void startApp() {
        // gameCanvas is static, so only the first start builds the screen, and a restart after
        // pauseApp resumes the same one.
        if (gameCanvas == null) {
            display.setCurrent(gameCanvas = new GameScreen(instance));
            return;
        }
        gameCanvas.resume();
    }

    public final void enterLevel(final String s, final String s2, final int n) {
        final MoveEntry moveEntry = new MoveEntry(this, gameCanvas, this.regionCode, this.channelCode, this.platformCode, this.versionCode, n, s, s2, this.serialNumber);
        moveEntry.setReserved(new Reserved());
        display.setCurrent(moveEntry);
    }
}
