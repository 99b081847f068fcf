package com.game;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Battles through the real game: started as script op 42 starts them (GameScreen.spawnEnemy on the
 * game loop's state, or the guard's own script), fought with key codes only, ended on the map or
 * the title. Tests set hero and enemy numbers only to make a roll certain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the lost battle last: it leaves the game on the title
public class BattleTest {

    private static GameScreen screen;

    /** Title, new game, through the opening to free control on the map. */
    private static void toMap() {
        if (GameScreen.gameState == 7) {
            flee();
        }
        if (GameScreen.gameState != 6) {
            screen = GameHarness.start();
            for (int i = 0; i < 100 && GameScreen.gameState == 0; i++) {
                key(53);
            }
            screen = GameHarness.toTitle();
            for (int i = 0; i < 20 && GameScreen.gameState == 9; i++) {
                key(53);
            }
        }
        screen = GameMIDlet.gameCanvas;
        // confirm the opening's words and choice until the player walks freely
        for (int i = 0; i < 100 && !(GameScreen.phase == 1 && GameScreen.subState == 1 && GameData.heroes.length == 3); i++) {
            if (GameScreen.subState != 1) {
                key(53);
            } else {
                GameHarness.sleep(100);
            }
        }
        assertEquals(6, GameScreen.gameState);
        assertEquals(1, GameScreen.phase);
    }

    /** One key press; the battle acts on keys at once, so one game tick between keys is enough. */
    private static void key(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        GameHarness.sleep(100);
    }

    private static void key(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    /** Starts a battle as op 42 does and waits for the first hero's turn. */
    private static Enemy battle(int enemyId) {
        synchronized (screen) {
            GameScreen.spawnEnemy((byte) enemyId);
        }
        GameHarness.waitFor("the first hero's turn", () -> GameScreen.gameState == 7 && BattleScreen.state == 2);
        return GameData.enemies[0];
    }

    /** Opens the acting hero's menu and confirms entry index (0 attack, 1 skill, 2 defend, 3 item). */
    private static void command(int index) {
        key(53);
        key(-2, index);
        key(53);
    }

    /** Waits for the next hero's turn, the result messages or the map. */
    private static void settle() {
        GameHarness.waitFor("the action to end",
                () -> GameScreen.gameState != 7 || BattleScreen.state == 2 || BattleScreen.state == 7);
    }

    /** Attacks the first enemy with the acting hero. */
    private static void attack() {
        command(0);
        key(53);
        settle();
    }

    /** Flees (last menu entry) until it succeeds. */
    private static void flee() {
        for (int i = 0; i < 30 && GameScreen.gameState == 7; i++) {
            settle();
            key(53);
            key(-1);
            key(53);
            key(53);
            settle();
        }
        assertEquals(6, GameScreen.gameState);
    }

    /** Confirms the result messages until the battle is left. */
    private static void confirmResults() {
        for (int i = 0; i < 40 && GameScreen.gameState == 7; i++) {
            key(53);
        }
    }

    private static int count(int goodsId) {
        Inventory bag = GameData.heroes[0].inventory;
        for (int i = 0; i < bag.itemIds[0].length; i++) {
            if (bag.itemIds[0][i] == goodsId) {
                return bag.counts[0][i];
            }
        }
        return 0;
    }

    private static int[] stats(Hero h) {
        return new int[] { h.hitRate, h.critRate, h.comboRate, h.sealRate, h.woundRate, h.pierceFactor, h.damageCap,
                h.minAttack, h.maxAttack, h.defense };
    }

    private static void setStats(Hero h, int[] v) {
        h.hitRate = v[0];
        h.critRate = v[1];
        h.comboRate = v[2];
        h.sealRate = v[3];
        h.woundRate = v[4];
        h.pierceFactor = v[5];
        h.damageCap = v[6];
        h.minAttack = v[7];
        h.maxAttack = v[8];
        h.defense = v[9];
    }

    @Test
    public void guardsScriptedBattleIsWonByAttacksAndGivesExpGoldDropAndLevel() {
        toMap();
        Hero leader = GameData.heroes[0];
        if (GameScreen.currentMap != 2) {
            // through the town's west gate to the outskirts
            synchronized (screen) {
                leader.setPosition(56, 248);
            }
            screen.keyPressed(-3);
            GameHarness.waitFor("map 2", () -> GameScreen.currentMap == 2);
            screen.keyReleased(-3);
            toMap();
        }
        // stand right of the guard (NPC 1), turn left to him and talk: his entry runs op 42 (enemy 4)
        synchronized (screen) {
            leader.setPosition(320, 200);
        }
        key(-3);
        int x = leader.posX;
        int y = leader.posY;
        key(53);
        GameHarness.waitFor("the guard's words", () -> GameScreen.subState == 2);
        for (int i = 0; i < 10 && GameScreen.gameState == 6; i++) {
            key(53);
        }
        GameHarness.waitFor("the first hero's turn", () -> GameScreen.gameState == 7 && BattleScreen.state == 2);
        assertEquals(4, GameData.enemies[0].id);
        assertTrue(GameData.returnX == x && GameData.returnY == y);
        // a weak wolf keeps the fight to one blow; its drop made certain
        GameData.enemies[0].hp = 1;
        GameData.enemies[0].dropGoodsRate = 100;
        for (int i = 0; i < 3; i++) {
            GameData.heroes[i].exp = 0;
        }
        int money = leader.money;
        int drops = count(4);
        int level = leader.level;
        int maxHp = leader.maxHp;
        int cost = leader.nextExp;
        for (int i = 0; i < 20 && BattleScreen.state == 2; i++) {
            attack();
        }
        assertEquals(7, BattleScreen.state);
        confirmResults();
        assertEquals(6, GameScreen.gameState);
        assertEquals(money + 32, leader.money);
        // 63 exp: the leader (62 to the next level) levels up and keeps the surplus
        assertEquals(level + 1, leader.level);
        assertEquals(63 - cost, leader.exp);
        assertEquals(maxHp + 110, leader.maxHp);
        assertEquals(63, GameData.heroes[1].exp);
        assertEquals(63, GameData.heroes[2].exp);
        assertEquals(drops + 1, count(4));
        assertTrue(leader.posX == x && leader.posY == y);
        assertEquals(1, GameScreen.music.track);
        // the guard's script goes on after the battle
        GameHarness.waitFor("the guard's next words", () -> GameScreen.subState == 2);
        key(53);
    }

    @Test
    public void skillSpendsMpAndHurtsTheTarget() {
        toMap();
        // the leader learnt his role's skill 1 when he joined
        Hero leader = GameData.heroes[0];
        Enemy enemy = battle(11);
        int mp = leader.mp;
        command(1);
        key(53);
        GameHarness.waitFor("the target cursor", () -> BattleScreen.state == 4);
        key(53);
        settle();
        assertEquals(mp - GameData.skillTable.getSkill(1).mpCost, leader.mp);
        assertTrue(enemy.hp < enemy.maxHp);
        flee();
    }

    @Test
    public void itemIsUsedUpAndHeals() {
        toMap();
        Hero leader = GameData.heroes[0];
        leader.inventory.addStackable(1, 2);
        int before = count(1);
        // the battle lists the bag's filled slots in order
        int index = 0;
        for (int i = 0; leader.inventory.itemIds[0][i] != 1; i++) {
            if (leader.inventory.itemIds[0][i] != 0) {
                index++;
            }
        }
        battle(11);
        leader.hp = 50;
        command(3);
        key(-2, index);
        key(53);
        GameHarness.waitFor("the target cursor", () -> BattleScreen.state == 4);
        key(53);
        settle();
        assertEquals(150, leader.hp);
        assertEquals(before - 1, count(1));
        flee();
    }

    @Test
    public void fleeReturnsToTheMapWhereTheLeaderStood() {
        toMap();
        Hero leader = GameData.heroes[0];
        int x = leader.posX;
        int y = leader.posY;
        int exp = leader.exp;
        battle(1);
        flee();
        assertTrue(leader.posX == x && leader.posY == y);
        assertEquals(exp, leader.exp);
        assertEquals(0, GameData.enemies.length);
        assertEquals(1, GameScreen.music.track);
    }

    @Test
    public void whenThePartyFallsTheBattleIsLostAndTheTitleReturns() {
        toMap();
        Hero leader = GameData.heroes[0];
        GameData.heroes = new Hero[] { leader };
        leader.hp = 1;
        battle(11);
        boolean shown = false;
        for (int i = 0; i < 40 && GameScreen.gameState == 7; i++) {
            if (BattleScreen.state == 2) {
                command(2);
                settle();
            } else {
                shown |= "战斗失败".equals(BattleScreen.message);
                key(53);
            }
        }
        assertTrue(shown);
        GameHarness.waitFor("the title", () -> GameScreen.gameState == 9);
    }

    @Test
    public void attackLandsByHitRateCriticalDoublesItAndDefenceTakesOffEnemyDamage() {
        toMap();
        Enemy enemy = battle(11);
        enemy.comboRate = 0;
        enemy.counterRate = 0;
        int[][] saved = new int[3][];
        int hp = 0;
        for (int i = 0; i < 3; i++) {
            Hero h = GameData.heroes[i];
            saved[i] = stats(h);
            // hit rate 100, 0, 100; critical only for the third; no combo, seal, wound or pierce;
            // attack 40; defence as high as the enemy's attack
            setStats(h, new int[] { i == 1 ? 0 : 100, i == 2 ? 100 : 0, 0, 0, 0, 0, 100000, 40, 41, enemy.maxAttack });
            hp += h.hp;
        }
        attack();
        assertEquals(enemy.maxHp - 40, enemy.hp);
        attack();
        assertEquals(enemy.maxHp - 40, enemy.hp);
        attack();
        assertEquals(enemy.maxHp - 40 - 80, enemy.hp);
        GameHarness.waitFor("the enemy's turn to end", () -> BattleScreen.state == 2);
        for (int i = 0; i < 3; i++) {
            hp -= GameData.heroes[i].hp;
            setStats(GameData.heroes[i], saved[i]);
        }
        // one enemy blow (62-92 without defence): 1, 2 on an enemy critical, 0 on a miss
        assertTrue("hp lost " + hp, hp <= 2);
        flee();
    }

    @Test
    public void enemySkillsHitTheTwoMostHatedOnceEachAndAGuardHalvesThem() {
        toMap();
        Hero[] h = GameData.heroes;
        byte[] skills = h[1].skillIds.clone();
        h[1].addSkill(18); // role 2's guard: damage taken this round halved
        synchronized (screen) {
            GameScreen.startBattle(new int[] { 33, 20 }, 1); // skill 29 on all three, skill 27 on two
        }
        GameHarness.waitFor("the first hero's turn", () -> GameScreen.gameState == 7 && BattleScreen.state == 2);
        for (int i = 0; i < 2; i++) {
            Enemy e = GameData.enemies[i];
            e.skillRate = 100;
            e.minAttack = 40;
            e.maxAttack = 41;
        }
        for (int i = 0; i < 3; i++) {
            h[i].hp = h[i].maxHp = 1000;
            h[i].hate = 1000 - 500 * i; // the leader most, then the second hero
        }
        command(2);
        settle();
        command(1);
        key(-2);
        key(53);
        settle();
        command(2);
        GameHarness.waitFor("the enemies' turn to end", () -> BattleScreen.state == 2);
        h[1].skillIds = skills;
        // 44 from skill 29 (110%) and 52 from skill 27 (130%), halved for the guard
        assertEquals(1000 - 44 - 52, h[0].hp);
        assertEquals(1000 - 22 - 26, h[1].hp);
        assertEquals(1000 - 44, h[2].hp);
        flee();
    }

    @Test
    public void skillListWrapsOverTheActingHerosOwnSkills() {
        toMap();
        Hero[] order = GameData.heroes;
        byte[] skills = order[2].skillIds.clone();
        order[2].addSkill(8); // role 3: 7 heals one, 8 heals all (30 mp); role 2 knows one fewer
        GameData.heroes = new Hero[] { order[0], order[2], order[1] };
        battle(11);
        order[2].mp = order[2].maxMp;
        int mp = order[2].mp;
        command(2);
        settle();
        command(1);
        key(-2);
        key(53);
        GameHarness.waitFor("the skill", () -> BattleScreen.state != 3 && BattleScreen.state != 5);
        GameData.heroes = order;
        order[2].skillIds = skills;
        assertEquals(mp - 30, order[2].mp);
        flee();
    }
}
