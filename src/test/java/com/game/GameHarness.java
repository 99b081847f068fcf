package com.game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMIDlet in this JVM through MicroEmulator's Headless launcher (in-memory RMS,
 * system class loader, 240x320 screen) and drives GameMIDlet.gameCanvas with key codes. Surefire
 * gives every test class its own JVM, so each class starts one fresh game.
 */
public final class GameHarness {

    private GameHarness() {
    }

    /** Starts the MIDlet once and waits until its GameScreen is shown. */
    public static synchronized GameScreen start() {
        if (GameMIDlet.gameCanvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "com.game.GameMIDlet"});
        }
        waitFor("GameScreen shown", () -> GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.isShown());
        return GameMIDlet.gameCanvas;
    }

    /** Starts the game and waits for the title menu (gameState 9). */
    public static GameScreen toTitle() {
        GameScreen screen = start();
        waitFor("title menu", () -> GameScreen.gameState == 9);
        sleep(200);
        return screen;
    }

    /** Reaches free control on the map: a new game from the title, the opening confirmed with fire. */
    public static GameScreen onMap() {
        GameScreen screen = start();
        if (GameScreen.gameState != 6) {
            toTitle();
            for (int i = 0; i < 60 && GameScreen.gameState != 6; i++) {
                press(-5);
            }
        }
        for (int i = 0; i < 80 && !(GameScreen.phase == 1 && GameScreen.subState == 1); i++) {
            press(-5);
        }
        assertEquals("free on the map", 1, GameScreen.subState);
        assertEquals(6, GameScreen.gameState);
        return screen;
    }

    /** Reads a field the game keeps private. */
    public static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases one key as the phone does, leaving the game loop time to act on it. */
    public static void press(int keyCode) {
        GameScreen screen = GameMIDlet.gameCanvas;
        screen.keyPressed(keyCode);
        sleep(150);
        screen.keyReleased(keyCode);
        sleep(150);
    }

    /** Presses the same key n times. */
    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits up to 20 s for a condition the game loop brings about. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
