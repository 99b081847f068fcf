/*
 * Drives the title screen of the shared game: select brings the game to the title menu with one
 * entry highlighted, then each test presses keys and checks MenuCanvas fields, read by reflection,
 * and the music player's state. Tests run in name order, and the exit test is named z_ so the
 * MIDlet is destroyed only after all the others.
 */
package com.game;


import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Splash, title menu and its six entries, music, touch, pause and resume; exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_startShowsSplashThenTitleWithTrackZero() {
        GameHarness.start();
        // gameState 0 is the splash shown right after start; the title plays track 0.
        assertEquals("splash first", 0, GameScreen.gameState);
        GameHarness.toTitle();
        GameHarness.waitFor("title music", () -> musicState() == Player.STARTED);
        assertEquals(0, GameScreen.music.track);
    }

    @Test
    public void b_helpScrollsAndRightSoftKeyGoesBack() {
        select(2);
        GameHarness.press(-5);
        assertEquals("help page", 2, menuByte("state"));
        for (String line : (String[]) GameHarness.field(MenuCanvas.class, menu(), "textLines")) {
            // Every help line must fit 210 px in the game's MatrixFont.
            assertTrue("fits the 210 px text box: " + line, MatrixFont.getInstance().stringWidth(line) <= 210);
        }
        // Three downs from the top leave helpScroll at 2, its limit.
        GameHarness.press(-2, 3);
        assertEquals("scroll stops at 2", 2, (int) (Integer) GameHarness.field(MenuCanvas.class, menu(), "helpScroll"));
        GameHarness.press(-7);
        assertEquals(1, menuByte("state"));
    }

    @Test
    public void c_aboutOpensAndRightSoftKeyGoesBack() {
        select(3);
        GameHarness.press(-5);
        assertEquals("about page", 3, menuByte("state"));
        GameHarness.press(-7);
        assertEquals(1, menuByte("state"));
    }

    @Test
    public void d_touchOnRightSoftButtonGoesBack() {
        select(3);
        GameHarness.press(-5);
        GameMIDlet.gameCanvas.pointerPressed(210, 300);
        GameHarness.waitFor("back to the menu", () -> menuByte("state") == 1);
    }

    @Test
    public void e_soundTogglesMusic() {
        select(4);
        GameHarness.press(-5);
        assertEquals("settings page", 4, menuByte("state"));
        // Fire on the settings page toggles MusicPlayer.enabled from 1 to 0 and stops the player;
        // a second press restores 1 and restarts track 0.
        GameHarness.press(-5);
        assertEquals(0, MusicPlayer.enabled);
        assertTrue("music stopped", musicState() != Player.STARTED);
        GameHarness.press(-5);
        assertEquals(1, MusicPlayer.enabled);
        GameHarness.waitFor("track 0 again", () -> musicState() == Player.STARTED);
        assertEquals(0, GameScreen.music.track);
        GameHarness.press(-7);
    }

    @Test
    public void f_pauseStopsLoopAndMusicResumeCarriesOn() {
        select(0);
        GameScreen.midlet.pauseApp();
        GameHarness.sleep(200);
        assertTrue("music stopped", musicState() != Player.STARTED);
        // While paused the key is not handled, so menuIndex stays 0; after startApp the queued
        // press moves it to 1, and gameState is still 9, the title.
        GameHarness.press(-4);
        assertEquals("no key handled while paused", 0, menuByte("menuIndex"));
        GameScreen.midlet.startApp();
        GameHarness.waitFor("queued key handled", () -> menuByte("menuIndex") == 1);
        GameHarness.waitFor("music again", () -> musicState() == Player.STARTED);
        assertEquals(9, GameScreen.gameState);
    }

    @Test
    public void g_continueNeedsASave() {
        select(1);
        GameHarness.press(-5);
        assertEquals("no save: stays on the title", 9, GameScreen.gameState);
        // Arrange a save of map 3 with one hero through the game's own save code.
        GameData.heroes = new Hero[] {new Hero(1, 0, 0)};
        GameData.gameMap.load("/map/3.map");
        GameData.gameMap.prepareSave();
        assertTrue(GameMenuScreen.saveRecords());
        // Emptying heroes after saving makes the one hero seen after continuing come from the
        // save.
        GameData.heroes = new Hero[0];
        GameHarness.press(-5);
        GameHarness.waitFor("map", () -> GameScreen.gameState == 6);
        assertEquals(1, GameData.heroes.length);
        // Continuing onto the map plays track 1.
        assertEquals(1, GameScreen.music.track);
    }

    @Test
    public void h_newGameStartsTheMapWithTrackOne() {
        select(0);
        GameHarness.press(-5);
        GameHarness.waitFor("map", () -> GameScreen.gameState == 6);
        GameHarness.waitFor("map music", () -> musicState() == Player.STARTED);
        assertEquals(1, GameScreen.music.track);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        select(5);
        GameHarness.press(-5);
        GameHarness.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameScreen.midlet);
        assertTrue("loop stopped", GameScreen.paused);
        assertTrue("music stopped", musicState() != Player.STARTED);
    }

    /** Brings the game to the title menu (back from the map if needed) with entry i selected. */
    private static void select(int entry) {
        if (GameScreen.gameState != 9) {
            GameScreen.gameState = 8;
        }
        GameHarness.toTitle();
        GameHarness.waitFor("menu", () -> menu() != null);
        // Waits until the menu state leaves 0 or the intro phase reaches 4.
        GameHarness.waitFor("intro", () -> menuByte("state") != 0 || menuByte("phase") >= 4);
        // State 0 takes fire, any other page the right soft key, until the menu (state 1) shows;
        // at most six presses.
        for (int i = 0; i < 6 && menuByte("state") != 1; i++) {
            GameHarness.press(menuByte("state") == 0 ? -5 : -7);
        }
        // Right presses raise menuIndex; after at most six tries the assertion reports a wrong
        // entry.
        for (int i = 0; i < 6 && menuByte("menuIndex") != entry; i++) {
            GameHarness.press(-4);
        }
        assertEquals("menu entry", entry, menuByte("menuIndex"));
    }

    private static MenuCanvas menu() {
        return (MenuCanvas) GameHarness.field(GameScreen.class, null, "menu");
    }

    private static int menuByte(String name) {
        // The menu fields are bytes, read boxed and widened to int.
        return (Byte) GameHarness.field(MenuCanvas.class, menu(), name);
    }

    private static int musicState() {
        Player p = (Player) GameHarness.field(MusicPlayer.class, GameScreen.music, "player");
        // -1 means no player, which never equals Player.STARTED.
        return p == null ? -1 : p.getState();
    }

}
