/*
 * Plays the opening and the first two maps in one continuous game: the tests sort by their letter
 * prefix and each starts where the previous one left the leader, so they pass only as a run. The
 * leader is placed directly with stand, walked with hold, and dialogs are clicked through with
 * pressUntil; speaker names are read from DialogBox by reflection.
 */
package com.game;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New game through the opening to map 3, then walking, talking, a choice, an exit, the world map and flying. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void a_newGameRunsTheOpeningToMap3WithThreeHeroes() {
        GameHarness.toTitle();
        // Fire from the title until gameState 6, the map state; subState 2 is a dialog line.
        pressUntil(-5, () -> GameScreen.gameState == 6);
        GameHarness.waitFor("first line of the opening", () -> GameScreen.subState == 2);
        assertEquals("秦风", GameHarness.field(DialogBox.class, GameScreen.messageBox, "speakerName"));
        pressUntil(-5, () -> GameScreen.subState == GameScreen.SUB_OPTION);
        // Fire takes the first choice, opening entry 1, in which the second hero speaks.
        GameHarness.press(-5);
        GameHarness.waitFor("choice 1: Su Yue speaks", () -> "苏月".equals(GameHarness.field(DialogBox.class, GameScreen.messageBox, "speakerName")));
        pressUntil(-5, () -> GameScreen.phase == 1 && GameScreen.subState == 1);
        assertEquals(3, GameScreen.currentMap);
        assertEquals(3, GameData.gameMap.mapId);
        assertEquals(3, GameData.heroes.length);
        for (int r = 1; r <= 3; r++) {
            assertEquals(r, GameData.heroes[r - 1].roleId);
        }
        assertEquals(56, GameData.heroes[0].posX);
        assertEquals(248, GameData.heroes[0].posY);
        // The leader stands at map 3's start point 56,248, and map 3's entry script has moved
        // stage 2 to 3.
        assertEquals("stage set by the opening and map 3's entry", 3, GameScreen.storyStage);
    }

    @Test
    public void b_walkingMovesTheHeroUntilARectangleStopsIt() {
        Hero leader = GameData.heroes[0];
        hold(-1, () -> leader.posY < 200);
        // The camera keeps the leader 160 px below its top, clamped to 0..height-320; e.g. posY
        // 196 on the 480 px map gives camY 36.
        assertEquals("camera follows", clamp(leader.posY - 160, GameData.gameMap.height - 320), GameScreen.camY);
        // Key 50, the '2' digit key, also walks up; the extra 300 ms show that the wall keeps the
        // leader at 92.
        hold(50, () -> leader.posY == 92);
        GameHarness.sleep(300);
        assertEquals("the wall above stopped the hero", 92, leader.posY);
        Rect hb = leader.getHitbox();
        boolean blocked = false;
        for (int i = 0; i < GameData.gameMap.blocks.length; i++) {
            // Shifting the hitbox 4 px up models the next step, which must overlap at least one
            // blocking rectangle.
            blocked |= Rect.intersects(GameData.gameMap.blocks[i], new Rect(hb.left, hb.top - 4, hb.width, hb.height));
        }
        assertTrue("one more step would enter a map rectangle", blocked);
    }

    @Test
    public void c_anNpcStopsTheLeaderTalkingShowsHisDialogAndAChoiceJumpsToItsEntry() {
        // walking up at x 184 into the elder (NPC 1 at 184,200): his box stops the leader
        stand(184, 248, 2);
        GameMIDlet.gameCanvas.keyPressed(-1);
        GameHarness.sleep(1500);
        GameMIDlet.gameCanvas.keyReleased(-1);
        assertEquals(216, GameData.heroes[0].posY);
        GameHarness.press(53);
        GameHarness.waitFor("elder speaks", () -> GameScreen.subState == 2);
        assertEquals("长老", GameHarness.field(DialogBox.class, GameScreen.messageBox, "speakerName"));
        pressUntil(-5, () -> GameScreen.phase == 1);
        stand(248, 128, 2);
        GameHarness.press(-5);
        GameHarness.waitFor("merchant speaks", () -> GameScreen.subState == 2);
        assertEquals("商人", GameHarness.field(DialogBox.class, GameScreen.messageBox, "speakerName"));
        pressUntil(-5, () -> GameScreen.subState == GameScreen.SUB_OPTION);
        // Down selects the second choice, entry 5, whose openShop 2 is the armour shop.
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitFor("entry 5 opens the armour shop", () -> GameScreen.subState == GameScreen.SUB_SHOP);
        assertEquals(2, GameHarness.field(ShopMenu.class, GameData.shopMenu, "shopType"));
        GameHarness.press(-7);
        GameHarness.waitFor("back on the map", () -> GameScreen.phase == 1 && GameScreen.subState == 1);
    }

    @Test
    public void d_theWestGateLoadsMap2() {
        stand(40, 248, 4);
        // Walking left from x 40 enters the west gate trigger (x 0-7, y 224-271) and loads map 2.
        hold(-3, () -> GameScreen.currentMap == 2);
        assertEquals(2, GameData.gameMap.mapId);
        assertEquals("fade-in", true, GameScreen.fadeRunning);
        assertEquals("map 2 start", 328, GameData.heroes[0].posX);
        assertEquals("map 2's pass guard", 40, GameData.getPickup(3).centerX);
        // Fire clears map 2's arrival text before the next test.
        pressUntil(-5, () -> GameScreen.phase == 1 && GameScreen.subState == 1);
    }

    @Test
    public void e_key7OpensTheWorldMapArrowsScrollItRightSoftKeyCloses() {
        GameHarness.press(55);
        assertEquals(GameScreen.SUB_WORLD, GameScreen.subState);
        assertNotNull(GameScreen.worldMap);
        // offsetX is read by reflection; scrolling right lowers it.
        int x = (Integer) GameHarness.field(unnamed.MapView.class, GameScreen.worldMap, "offsetX");
        GameHarness.press(-4);
        assertTrue("scrolled right", (Integer) GameHarness.field(unnamed.MapView.class, GameScreen.worldMap, "offsetX") < x);
        GameHarness.press(-7);
        assertEquals(1, GameScreen.subState);
        assertNull(GameScreen.worldMap);
    }

    @Test
    public void f_key9FliesOverCreaturesWithoutABattleUntilPressedAgain() {
        GameHarness.press(57);
        // Key 9 toggles flying: walkStep is 8 in the air and 4 on the ground.
        assertEquals("flying", 8, GameScreen.walkStep);
        Creature c = GameData.creatures[0];
        for (int i = 0; i < 10; i++) {
            // The leader is put on creature 0 ten times over about a second; while flying no
            // battle starts, so gameState stays 6.
            stand(c.posX, c.posY, 0);
            GameHarness.sleep(100);
        }
        assertEquals("no battle while flying", 6, GameScreen.gameState);
        GameHarness.press(57);
        assertEquals("landed", 4, GameScreen.walkStep);
        // After landing, up to ten more tries until touching the creature leaves the map state.
        for (int i = 0; i < 10 && GameScreen.gameState == 6; i++) {
            stand(c.posX, c.posY, 0);
            GameHarness.sleep(100);
        }
        assertTrue("the creature's touch starts a battle", GameScreen.gameState != 6);
    }

    /** Puts the leader at (x, y) with a standing action (0 down, 2 up, 4 left, 6 right). */
    private static void stand(int x, int y, int action) {
        synchronized (GameMIDlet.gameCanvas) {
            GameData.heroes[0].setPosition(x, y);
            GameData.heroes[0].sprite.setAction(action);
        }
    }

    /** Holds a key down until the condition holds. */
    private static void hold(int key, java.util.function.BooleanSupplier until) {
        // The finally releases the key even when waitFor fails, so a held key cannot carry into
        // the next test; the 200 ms let the last step settle.
        GameMIDlet.gameCanvas.keyPressed(key);
        try {
            GameHarness.waitFor("walking with key " + key, until);
        } finally {
            GameMIDlet.gameCanvas.keyReleased(key);
        }
        GameHarness.sleep(200);
    }

    private static void pressUntil(int key, java.util.function.BooleanSupplier until) {
        // At most 60 presses, the condition checked before each; waitFor then gives the failure
        // message if it never held.
        for (int i = 0; i < 60 && !until.getAsBoolean(); i++) {
            GameHarness.press(key);
        }
        GameHarness.waitFor("after pressing " + key, until);
    }

    private static int clamp(int v, int max) {
        // Clamps v to 0..max; e.g. clamp(-20, 160) is 0 and clamp(200, 160) is 160.
        return v < 0 ? 0 : v > max ? max : v;
    }

}
