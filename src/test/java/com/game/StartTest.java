/*
 * Checks that starting through the harness, with no display, makes the returned screen the
 * MIDlet's canvas.
 */
package com.game;

import org.junit.Test;

import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void gameMidletStartsHeadlessAndShowsGameScreen() {
        GameScreen screen = GameHarness.start();
        assertSame(screen, GameMIDlet.gameCanvas);
    }
}
