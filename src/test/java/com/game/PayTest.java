/*
 * Covers the paid gates: a guard on map 2 that blocks the story, reviving the party after a boss
 * battle is lost, and the SMS shop. All of them reach the pay menu (gameState 11), and
 * ShopPanel.cursor tells which paid item is offered. The helper buy confirms that menu with the 5
 * key and answers the billing MoveEntry screen. It then writes paySuccess itself before the second
 * confirm, so each gate runs once unpaid and once paid in the same game.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Paid extras behind the billing stand-in. The stand-in always answers unpaid; a paid answer is
 * made here only, by setting GameScreen.paySuccess after the stand-in has handed the display back.
 */
public class PayTest {

    /** Confirms the purchase dialog and answers on the stand-in; paid only by the test. */
    private static void buy(boolean paid) {
        // Preconditions: the pay menu must be open in mode 1 and name its price text. Mode 2 after
        // the billing screen is the second confirm.
        assertEquals(11, GameScreen.gameState);
        assertEquals(1, GameScreen.payMenu.mode);
        assertEquals("2条", GameScreen.payMenu.needed);
        GameHarness.press(53);
        Display display = Display.getDisplay(GameScreen.midlet);
        GameHarness.waitFor("billing stand-in", () -> display.getCurrent() instanceof MoveEntry);
        Displayable billing = display.getCurrent();
        ((MoveEntry) billing).keyPressed(53);
        GameHarness.waitFor("game screen back", () -> GameMIDlet.gameCanvas.isShown());
        assertFalse(GameScreen.paySuccess);
        // This is written only once the canvas is shown again, so the answer from the billing
        // screen is already in and the second confirm reads this value.
        GameScreen.paySuccess = paid;
        assertEquals(2, GameScreen.payMenu.mode);
        GameHarness.press(53);
    }

    /**
     * Map 2 is loaded under the canvas lock, and any opening event is passed with the 5 key. Each
     * round puts the leader at 64,248, turns it left (-3) and talks to the guard. Unpaid, pickup 3
     * must stay and no event may run. Paid, pickup 3 must be gone.
     */
    @Test
    public void versionGateHoldsUntilPaid() {
        GameScreen screen = GameHarness.onMap();
        synchronized (screen) {
            GameScreen.loadMap((byte) 2);
        }
        GameHarness.waitFor("map 2", () -> GameScreen.currentMap == 2);
        for (int i = 0; i < 10 && !(GameScreen.phase == 1 && GameScreen.subState == 1); i++) {
            GameHarness.press(53);
        }
        for (int round = 0; round < 2; round++) {
            synchronized (screen) {
                GameData.heroes[0].setPosition(64, 248);
            }
            GameHarness.press(-3);
            GameHarness.press(53);
            GameHarness.waitFor("guard's line", () -> GameScreen.subState == 2);
            for (int i = 0; i < 10 && GameScreen.gameState == 6; i++) {
                GameHarness.press(53);
            }
            assertEquals(6, ShopPanel.cursor);
            buy(round == 1);
            GameHarness.waitFor("map again", () -> GameScreen.gameState == 6 && GameScreen.phase == 1);
            GameHarness.sleep(300);
            if (round == 0) {
                assertNotNull("unpaid: the guard stays", GameData.getPickup(3));
                assertFalse(GameScreen.eventActive);
            } else {
                assertNull("paid: the story goes on", GameData.getPickup(3));
            }
        }
    }

    /**
     * Each round leaves the leader at 1 hp and the rest at 0. Only the first round spawns boss 37.
     * Its paid revive must put the battle back in state 2 with every hero at maxHp. The second
     * round continues that battle, and refusing to pay there must end at the title.
     */
    @Test
    public void bossReviveRefusedUnlessPaid() {
        GameScreen screen = GameHarness.onMap();
        for (int round = 0; round < 2; round++) {
            boolean paid = round == 0;
            synchronized (screen) {
                for (int i = 0; i < GameData.heroes.length; i++) {
                    GameData.heroes[i].hp = i == 0 ? 1 : 0;
                }
                if (paid) {
                    screen.spawnBoss((byte) 37);
                }
            }
            for (int i = 0; i < 200 && GameScreen.gameState != 11; i++) {
                // In battle state 2 the loop sends 5, two downs and 5 again, the same inputs each
                // turn, until the pay menu (gameState 11) opens.
                if (BattleScreen.state == 2) {
                    GameHarness.press(53);
                    GameHarness.press(-2, 2);
                }
                GameHarness.press(53);
            }
            assertEquals(7, ShopPanel.cursor);
            buy(paid);
            if (paid) {
                GameHarness.waitFor("party stands again", () -> BattleScreen.state == 2);
                assertEquals(7, GameScreen.gameState);
                for (int i = 0; i < GameData.heroes.length; i++) {
                    assertEquals(GameData.heroes[i].maxHp, GameData.heroes[i].hp);
                }
            } else {
                GameHarness.waitFor("lost: title", () -> GameScreen.gameState == 9);
            }
        }
    }

    /**
     * The asserted cursor values show six wrapping entries: up from 0 gives 5, and two downs give
     * 0 and then 1. An unpaid purchase must leave the shop (gameState 10) with the leader's money
     * and the party unchanged. Right soft then goes back one level, first to the shop and then to
     * the map.
     */
    @Test
    public void smsShopBrowsesAndGrantsNothingUnpaid() {
        GameScreen screen = GameHarness.onMap();
        Hero leader = GameData.heroes[0];
        int money = leader.money;
        synchronized (screen) {
            ShopPanel.cursor = 0;
            GameScreen.openPayMenu();
        }
        GameHarness.press(-1);
        assertEquals(5, ShopPanel.cursor);
        GameHarness.press(-2, 2);
        assertEquals(1, ShopPanel.cursor);
        GameHarness.press(53);
        buy(false);
        assertEquals(10, GameScreen.gameState);
        GameHarness.press(53);
        assertEquals(0, GameScreen.payMenu.mode);
        GameHarness.press(53);
        GameHarness.press(-7);
        assertEquals("cancel: back to the shop", 10, GameScreen.gameState);
        assertFalse(GameScreen.paySuccess);
        GameHarness.press(53);
        GameHarness.press(-7);
        assertEquals(6, GameScreen.gameState);
        assertEquals(money, leader.money);
        assertSame(leader, GameData.heroes[0]);
    }
}
