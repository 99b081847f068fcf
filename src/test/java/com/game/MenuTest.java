/*
 * Drives the real game through key presses on its map menu and checks the model it changes: item
 * use, equipment, art upgrades, stat recalculation, the quest message, and save and load through
 * the record store. Every test first reaches free control with GameHarness.onMap. Most end with
 * right soft key (-7) presses that close the menu, so the next test in the same JVM starts back on
 * the map. The party, the record store and the menu cursor are never reset between tests, because
 * one running game serves the whole class.
 */
package com.game;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The system menu on the map (left soft key): pages, save and load, continue on the title. */
public class MenuTest {

    /** Left soft key, then the top-menu entry (0 status ... 5 system). */
    static void openPage(int entry) {
        // The -2 key moves the cursor one line down, so pressing it entry times from the first
        // line reaches the wanted page, and fire (-5) opens it.
        GameHarness.press(-6);
        GameHarness.press(-2, entry);
        GameHarness.press(-5);
    }

    /** Everything a save must bring back: the party bytes, the map and the leader's place. */
    static String snapshot() {
        // Joining the serialized party bytes with the map id, the leader's place and two derived
        // stats lets one string comparison catch anything a save or load loses.
        Hero leader = GameData.heroes[0];
        return Arrays.toString(GameScreen.serialize(GameData.heroes)) + " map " + GameData.gameMap.mapId
                + " at " + leader.posX + "," + leader.posY + " maxHp " + leader.maxHp + " atk " + leader.minAttack;
    }

    /** System page entry 2 (save), confirmed, the message dismissed, back on the map. */
    static void saveFromMenu() {
        // The first fire confirms the save and the second dismisses its message. The two right
        // soft key presses then leave the page and the menu, in that order.
        openPage(5);
        GameHarness.press(-2, 2);
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-7);
        GameHarness.press(-7);
    }

    /**
     * Reads record 2 of the game's store and gives null while the store holds fewer than two
     * records. Opening with create set to true avoids an exception when the store is absent, and
     * the finally block closes every store this opens.
     */
    static byte[] savedParty() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(GameData.storeName, true);
        try {
            return rs.getNumRecords() < 2 ? null : rs.getRecord(2);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Each left soft key press must build a new GameMenuScreen, and leaving the status page must
     * give the leader's sprite back the action that GameScreen.leaderAction holds.
     */
    @Test
    public void leftSoftKeyOpensANewMenuAndRightSoftKeyCloses() {
        GameHarness.onMap();
        GameHarness.press(-6);
        assertEquals("menu open", GameScreen.SUB_MENU, GameScreen.subState);
        GameMenuScreen first = GameScreen.menuScreen;
        GameHarness.press(-5);                       // status page: the portrait forces action 1
        GameHarness.press(-7);
        assertEquals("leader's action back", GameScreen.leaderAction, GameData.heroes[0].sprite.getAction());
        GameHarness.press(-7);
        assertEquals("back on the map", 1, GameScreen.subState);
        GameHarness.press(-6);
        assertNotSame("built anew", first, GameScreen.menuScreen);
        GameHarness.press(-7);
        assertEquals(1, GameScreen.subState);
    }

    /**
     * The leader is lowered to 10 hp, so the item's +100 gives exactly 110. A zero id in the first
     * cell of bag row 0 shows that the single unit was consumed.
     */
    @Test
    public void aMedicineHealsAndIsUsedUp() {
        GameHarness.onMap();
        Hero leader = GameData.heroes[0];
        leader.hp = 10;
        leader.inventory.addStackable(1, 1);         // 小还丹: hp +100
        openPage(1);
        GameHarness.press(-5);                       // use / back
        GameHarness.press(-5);                       // use: choose a member
        GameHarness.press(-5);                       // the leader
        assertEquals(110, leader.hp);
        assertEquals("used up", 0, leader.inventory.itemIds[0][0]);
        GameHarness.press(-7);
        GameHarness.press(-7);
    }

    /**
     * A level 3 weapon must be refused, leaving weaponId as it was. The ring must add its 50 hp to
     * maxHp when worn and take it away when removed.
     */
    @Test
    public void equippingChecksTheLevelAndRecomputesTheStats() {
        GameHarness.onMap();
        Hero leader = GameData.heroes[0];
        int weapon = leader.weaponId;
        int maxHp = leader.maxHp;
        leader.inventory.addWeapon(3);               // 青锋剑: level 3
        leader.inventory.addUnique(26, 1);           // 铜戒: hp +50, level 1
        openPage(3);
        GameHarness.press(-5);                       // slot 武: change / remove / back
        GameHarness.press(-5);                       // change: the candidates
        GameHarness.press(-5);                       // 等级不够!
        assertEquals(weapon, leader.weaponId);
        GameHarness.press(-5);
        GameHarness.press(-2, 3);                    // slot 饰
        GameHarness.press(-5, 3);                    // change, the ring
        assertEquals(26, leader.ringId);
        assertEquals(maxHp + 50, leader.maxHp);
        GameHarness.press(-5);
        GameHarness.press(-2);                       // remove
        GameHarness.press(-5);
        // Gives the game loop time to act on the last confirm before the ring and maxHp are read.
        GameHarness.sleep(200);
        assertEquals(0, leader.ringId);
        assertEquals(maxHp, leader.maxHp);
        GameHarness.press(-7);
        GameHarness.press(-7);
    }

    /**
     * With 1000 training points, one upgrade of the first art takes its level from 0 to 1 and
     * costs exactly the book price of that slot.
     */
    @Test
    public void anArtIsUpgradedWithTrainingPoints() {
        GameHarness.onMap();
        Hero leader = GameData.heroes[0];
        leader.trainingPoints = 1000;
        int attack = leader.minAttack;
        openPage(4);
        GameHarness.press(-5);                       // 确定要升级？
        GameHarness.press(-5);
        assertEquals(1, leader.skillSlotLevels[0]);
        assertEquals(1000 - GameData.bookTable.getBook(leader.skillSlots[0]).price, leader.trainingPoints);
        assertTrue("attack grows", leader.minAttack > attack);
        GameHarness.press(-7);
        GameHarness.press(-7);
    }

    /**
     * Role 3's arts share skills 7, 9 and 10 and the gold effect. The test raises three art levels
     * and calls recalcStats twice. The skill powers and the gold must then match the values read
     * before either call, which shows the effects are not stacked again on each call.
     */
    @Test
    public void recalculatingAddsTheSharedArtEffectsOnlyOnce() {
        GameHarness.onMap();
        Hero h = GameData.heroes[2];                 // role 3: arts 11 (skills 7, 9), 14 (gold), 15 (skill 10)
        assertEquals(3, h.roleId);                   // his first recalcStats ran when he joined
        // Holding the canvas monitor keeps other code synchronized on the canvas from running
        // while the shared tables are read and changed.
        synchronized (GameMIDlet.gameCanvas) {
            h.skillSlotLevels[0] = 2;
            h.skillSlotLevels[3] = 2;
            h.skillSlotLevels[4] = 2;
            String before = GameData.skillTable.getSkill(7).power + "," + GameData.skillTable.getSkill(9).power
                    + "," + GameData.skillTable.getSkill(10).power + " gold " + GameData.gold;
            h.recalcStats();
            h.recalcStats();
            // The levels are set back to 0 without a further recalcStats, so the only effects
            // compared come from the two calls above.
            h.skillSlotLevels[0] = h.skillSlotLevels[3] = h.skillSlotLevels[4] = 0;
            assertEquals(before, GameData.skillTable.getSkill(7).power + "," + GameData.skillTable.getSkill(9).power
                    + "," + GameData.skillTable.getSkill(10).power + " gold " + GameData.gold);
        }
    }

    /**
     * Entry 0 of the system page must show the quest message (subState 6), and the 5 key must
     * return the game to free control.
     */
    @Test
    public void questShowsTheStagesHintAndFiveClosesIt() {
        GameHarness.onMap();
        openPage(5);
        GameHarness.press(-5);                       // 任务
        GameHarness.waitFor("quest message", () -> GameScreen.subState == 6);
        GameHarness.press(-5);
        GameHarness.waitFor("free again", () -> GameScreen.phase == 1 && GameScreen.subState == 1);
    }

    /**
     * The leader steps right and the save holds hp 77 and money 1234. After the leader steps down
     * and those values change, loading from the system page must restore the snapshot string
     * exactly.
     */
    @Test
    public void aSavedGameLoadsBackFromTheMenu() {
        GameHarness.onMap();
        GameHarness.press(-4);
        GameData.heroes[0].hp = 77;
        GameData.heroes[0].money = 1234;
        String saved = snapshot();
        saveFromMenu();
        GameHarness.press(-2);
        GameData.heroes[0].hp = 5;
        GameData.heroes[0].money = 1;
        openPage(5);
        GameHarness.press(-2);                       // load
        GameHarness.press(-5);
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertEquals(saved, snapshot());
    }

    /**
     * Going back to the title must empty the party. Continuing past the intro must rebuild the
     * snapshot from the save, and the 9 key must switch walkStep to 8 and then back to 4.
     */
    @Test
    public void continueOnTheTitleLoadsTheSave() {
        GameHarness.onMap();
        GameHarness.press(-3);
        GameData.heroes[0].trainingPoints = 321;
        String saved = snapshot();
        saveFromMenu();
        openPage(5);
        GameHarness.press(-1);                       // return to the title
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitFor("title", () -> GameScreen.gameState == 9);
        assertEquals("party dropped", 0, GameData.heroes.length);
        for (int i = 0; i < 40 && GameScreen.gameState != 6; i++) {
            GameHarness.press(-5);                   // past the intro, then 继续游戏 (selected)
        }
        assertEquals(6, GameScreen.gameState);
        assertEquals(saved, snapshot());
        GameHarness.press(57);
        assertEquals("the continued game flies", 8, GameScreen.walkStep);
        Hero leader = GameData.heroes[0];
        int x = leader.posX, y = leader.posY;
        Creature c = GameData.creatures[0];
        // Moves the leader onto creature 0 ten times, 100 ms apart, so the loop gets repeated
        // chances to start a battle while flying. gameState must stay 6.
        for (int i = 0; i < 10; i++) {
            synchronized (GameMIDlet.gameCanvas) {
                leader.setPosition(c.posX, c.posY);
            }
            GameHarness.sleep(100);
        }
        assertEquals("no battle while flying", 6, GameScreen.gameState);
        synchronized (GameMIDlet.gameCanvas) {
            leader.setPosition(x, y);
        }
        GameHarness.press(57);
        assertEquals("landed", 4, GameScreen.walkStep);
    }

    /**
     * With saveFlag at 0 on the current map, record 2 must stay exactly as it was, or stay absent.
     * It must also differ from the party bytes, which changed through the new training points.
     */
    @Test
    public void savingIsRefusedWhereTheMapSetForbidsIt() throws Exception {
        GameHarness.onMap();
        byte[] before = savedParty();
        GameData.heroes[0].trainingPoints = 4321;
        GameData.mapSet.get(GameData.gameMap.mapId).saveFlag = 0;
        try {
            saveFromMenu();
        } finally {
            // Sets the flag to 1 even when the save fails, so later tests on this map can still
            // save.
            GameData.mapSet.get(GameData.gameMap.mapId).saveFlag = 1;
        }
        byte[] after = savedParty();
        if (before == null) {
            assertEquals(null, after);
        } else {
            assertArrayEquals(before, after);
        }
        assertFalse(Arrays.equals(GameScreen.serialize(GameData.heroes), after));
    }
}
