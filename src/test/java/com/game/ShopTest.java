/*
 * Buys, sells, gives gifts and refines through the shop screens by feeding key codes to the
 * running game, then checks the leader's money, bag rows and the tables the trade changed. Every
 * test reuses the one game that GameHarness.onMap hands out, so each first rewrites the leader's
 * money, platinum and bags and ends by leaving with the right soft key (-7). A shop is reached
 * either by talking to the merchant on map 3 or by calling GameScreen.openShop directly with a
 * shop type.
 */
package com.game;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Shops through the real GameScreen and ShopMenu: the opening script leaves the party of
 * three on map 3, then every trade is made with key codes. The tests share one game; the battle
 * test sorts last because it leaves the game in the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /** Arranges the leader's money, platinum and bags (rows 0-2 emptied, then the given slots). */
    private static Hero leader(GameScreen screen, int money, int platinum, int[][] slots) {
        Hero h = GameData.heroes[0];
        synchronized (screen) {
            h.money = money;
            h.specialItemCount = platinum;
            // Rows 0-2 are the goods, weapon and armour rows, as the assertions below show (a
            // bought weapon lands in row 1, platinum in row 2); all 15 slots of each are zeroed.
            for (int r = 0; r < 3; r++) {
                for (int k = 0; k < 15; k++) {
                    h.inventory.itemIds[r][k] = 0;
                    h.inventory.counts[r][k] = 0;
                }
            }
            // Each triple is {row, id, count} and fills slot 0 of that row, so two triples for one
            // row leave only the later one; e.g. {1, 3, 1} puts one weapon 3 in row 1.
            for (int i = 0; i < slots.length; i++) {
                h.inventory.itemIds[slots[i][0]][0] = (byte) slots[i][1];
                h.inventory.counts[slots[i][0]][0] = (byte) slots[i][2];
            }
        }
        return h;
    }

    /** Opens a shop as script op 43 does. */
    private static void openShop(GameScreen screen, int type) {
        synchronized (screen) {
            GameScreen.openShop((byte) type, (byte) 0);
        }
    }

    private static void walk(GameScreen screen, int key, java.util.function.BooleanSupplier there) {
        screen.keyPressed(key);
        GameHarness.waitFor("leader walked", there);
        screen.keyReleased(key);
    }

    @Test
    public void buyingFromTheMerchantTakesMoneyAndPutsTheWeaponInRowOne() {
        GameScreen screen = GameHarness.onMap();
        Hero h = leader(screen, 1000, 0, new int[0][]);
        // Right until x >= 248, then up until y <= 128, puts the leader beside the merchant (NPC 3
        // at 264,104 on map 3), so the fire key talks to him.
        walk(screen, -4, () -> GameData.heroes[0].posX >= 248);
        walk(screen, -1, () -> GameData.heroes[0].posY <= 128);
        GameHarness.press(-5);                 // talk to NPC 3, the merchant
        // At most five presses, stopping as soon as the shop choice box is up.
        for (int i = 0; i < 5 && GameScreen.subState != GameScreen.SUB_OPTION; i++) {
            GameHarness.press(-5);             // his line, then the choice weapon/armour/gift
        }
        GameHarness.press(-5);                 // weapon shop (op 43 type 1)
        GameHarness.waitFor("weapon shop", () -> GameScreen.subState == GameScreen.SUB_SHOP);
        GameHarness.press(-5);                 // buy
        GameHarness.press(-2);                 // weapon 2, 100
        GameHarness.press(-5);
        // Quantity starts at 0 and each right press adds one, so two presses buy two: 1000 - 2 x
        // 100 = 800.
        GameHarness.press(-4, 2);              // quantity 2
        GameHarness.press(-5);
        assertEquals(800, h.money);
        assertEquals(2, h.inventory.itemIds[1][0]);
        assertEquals(2, h.inventory.counts[1][0]);
        assertEquals(0, h.inventory.itemIds[0][0]);
        GameHarness.press(-5);                 // dismiss the banner
        GameHarness.press(-7);
        GameHarness.waitFor("map again", () -> GameScreen.phase == 1 && GameScreen.subState == 1);
        assertNull(GameData.shopMenu);
    }

    @Test
    public void giftRaisesTheChosenCompanionsAffection() {
        GameScreen screen = GameHarness.onMap();
        Hero h = leader(screen, 1000, 0, new int[0][]);
        int tier1 = GameData.heroes[1].affection;
        int tier2 = GameData.heroes[2].affection;
        openShop(screen, 5);
        GameHarness.press(-5);                 // affection page -> gift list
        GameHarness.press(-5);                 // gift 1 (200, rank 1)
        // One right press makes the quantity 1, so a single gift of 200 is paid: 1000 - 200 = 800.
        GameHarness.press(-4);
        GameHarness.press(-5);                 // pay
        // Down moves the recipient from party[1] to party[2]; only that companion's affection
        // rises, by the gift's 1.
        GameHarness.press(-2);                 // party[2]
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertEquals(800, h.money);
        assertEquals(tier1, GameData.heroes[1].affection);
        assertEquals(tier2 + 1, GameData.heroes[2].affection);
        GameHarness.press(-7);
    }

    @Test
    public void refiningSpendsPlatinumAndRaisesTheTier() {
        GameScreen screen = GameHarness.onMap();
        MedicineTable bow = GameData.weaponTable.getWeapon(1);
        int cost = bow.value;
        // Starting one platinum short with 100 money, buying a single platinum at 10 brings the
        // count exactly to cost and the money to 90.
        Hero h = leader(screen, 100, cost - 1, new int[0][]);
        int maxHp = h.maxHp;
        openShop(screen, 6);
        GameHarness.press(-5);                 // buy platinum (armour 39, 10 each)
        GameHarness.press(-5);
        GameHarness.press(-4);
        GameHarness.press(-5);
        assertEquals(90, h.money);
        assertEquals(cost, h.specialItemCount);
        assertEquals(maxHp, h.maxHp);
        assertEquals(39, h.inventory.itemIds[2][0]);
        GameHarness.press(-5);
        GameHarness.press(-7);
        openShop(screen, 6);
        // The left soft key refines: it spends all cost platinum, empties row 2 and raises the
        // bow's refine tier from 0 to 1.
        GameHarness.press(-6);                 // refine
        assertEquals(1, bow.refineLevel);
        assertEquals(0, h.specialItemCount);
        assertEquals(0, h.inventory.itemIds[2][0]);
        GameHarness.press(-6);
        GameHarness.press(-7);
    }

    @Test
    public void sellingPaysHalfAndRemovesTheItemFromItsRow() {
        GameScreen screen = GameHarness.onMap();
        // goods 3 in row 0 shares its id with weapon 3 (400, level 3) in row 1
        Hero h = leader(screen, 0, 0, new int[][] {{0, 3, 2}, {1, 3, 1}, {2, 3, 1}});
        openShop(screen, 1);
        GameHarness.press(-2);
        // Down then fire opens the sell list, which lists the three rows in order, so one more
        // down selects the weapon.
        GameHarness.press(-5);                 // sell list: goods 3, weapon 3, armour 3
        GameHarness.press(-2);                 // weapon 3
        GameHarness.press(-5);
        GameHarness.press(-4);                 // quantity 1
        GameHarness.press(-5);
        // Selling pays half the price: one weapon 3 at 400 gives 200. Only row 1 is cleared; the
        // goods with the same id in row 0 keep their count 2, and the weapon table is untouched.
        assertEquals(200, h.money);
        assertEquals(0, h.inventory.itemIds[1][0]);
        assertEquals(3, h.inventory.itemIds[0][0]);
        assertEquals(2, h.inventory.counts[0][0]);
        assertEquals(3, GameData.weaponTable.getWeapon(3).level);
        GameHarness.press(-7);
        GameHarness.waitFor("map again", () -> GameScreen.phase == 1 && GameScreen.subState == 1);
    }

    @Test
    public void shopInBattleTradesAndBackReturnsToTheBattleMenu() throws Exception {
        GameScreen screen = GameHarness.onMap();
        Hero h = leader(screen, 100, 0, new int[0][]);
        synchronized (screen) {
            GameScreen.startBattle(new int[] {1}, 1);
        }
        GameHarness.waitFor("hero's turn", () -> BattleScreen.state == 2);
        GameHarness.press(-5);                 // battle menu
        GameHarness.press(-2, 4);              // 商店
        GameHarness.press(-5);
        GameHarness.press(-5);                 // goods 1, 20
        GameHarness.press(-4);
        GameHarness.press(-5);
        assertEquals(80, h.money);
        assertEquals(1, h.inventory.itemIds[0][0]);
        assertEquals(1, h.inventory.counts[0][0]);
        GameHarness.press(-5);
        GameHarness.press(-7);
        // BattleScreen.subState is private, so it is read by reflection; leaving the shop must
        // return to state 3 with subState 1.
        java.lang.reflect.Field sub = BattleScreen.class.getDeclaredField("subState");
        sub.setAccessible(true);
        assertEquals(3, BattleScreen.state);
        assertEquals(1, sub.getInt(null));
        assertNull(GameData.shopMenu);
    }
}
