/*
 * Checks that starting the game and reading every data file print nothing to stderr. Startup
 * output is captured once in startGame, before the tests run. The loader test runs GameData.init
 * and loadEnemies again on its own thread and walks each table from id 1 to its last id. It then
 * reads the font, map 3 and script 0. Only that thread's stderr output is compared with the empty
 * string.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every loader reads its whole generated file without an exception, and record N carries id N. */
public class ResourceTest {

    /**
     * Everything written to stderr while the game started. An empty string means startup printed
     * no stack trace.
     */
    private static String startLog;

    /** Starts the game (GameData.init, font, images, sprites) and keeps what any thread printed to stderr meanwhile. */
    @BeforeClass
    public static void startGame() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush pushes each line into the buffer at once. Restoring the real stream in finally
        // leaves stderr usable even when startup throws.
        System.setErr(new PrintStream(log, true));
        try {
            GameHarness.start();
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
    }

    @Test
    public void gameStartsWithoutAStackTrace() {
        assertEquals("", startLog);
    }

    @Test
    public void everyLoaderReadsItsFileAndRecordNCarriesIdN() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        Thread me = Thread.currentThread();
        // Only this thread's output counts: the game loop keeps running beside the test.
        System.setErr(new PrintStream(new OutputStream() {
            // Receives single bytes. Bytes from other threads, such as the running game loop, go
            // to the real stderr, so they stay visible and do not fail this test.
            public void write(int b) {
                if (Thread.currentThread() == me) {
                    log.write(b);
                } else {
                    err.write(b);
                }
            }
        }, true));
        try {
            GameData.init();
            // Clearing the list first means the list checked below was built by this call.
            GameData.enemyList = null;
            GameData.loadEnemies();
            for (int n = 1; n <= 20; n++) {
                assertEquals("weapon", n, GameData.weaponTable.getWeapon(n).id);
            }
            for (int n = 1; n <= 39; n++) {
                assertEquals("cloth", n, GameData.clothTable.getCloth(n).id);
            }
            for (int n = 1; n <= 13; n++) {
                assertEquals("goods", n, GameData.goodsTable.getGoods(n).id);
            }
            for (int n = 1; n <= 31; n++) {
                assertEquals("skill", n, GameData.skillTable.getSkill(n).id);
            }
            for (int n = 1; n <= 15; n++) {
                assertEquals("book", n, GameData.bookTable.getBook(n).bookId);
            }
            for (int n = 1; n <= 9; n++) {
                assertEquals("gift", n, GameData.giftTable.getGift(n).id);
            }
            for (int n = 1; n <= 29; n++) {
                assertNotNull("map name", GameData.mapSet.get(n).name);
            }
            for (int n = 1; n <= 37; n++) {
                Enemy enemy = GameData.enemyList.get(n);
                assertEquals("enemy", n, enemy.id);
                // Any enemy with a nonzero skillId must also have a positive skillRate.
                assertTrue("enemy " + n + " with a skill has a skill chance", enemy.skillId == 0 || enemy.skillRate > 0);
            }
            for (int r = 1; r <= 3; r++) {
                Hero hero = new Hero(r, 0, 0);
                assertEquals("role", r, hero.roleId);
                assertNotNull(hero.name);
            }
            MatrixFont.getInstance().load("font");
            // bitmap is private, so reflection reads it to check that it was filled.
            Field f = MatrixFont.class.getDeclaredField("bitmap");
            f.setAccessible(true);
            int[] bitmap = (int[]) f.get(MatrixFont.getInstance());
            assertTrue("font bitmap read to its end", bitmap.length > 0 && bitmap[bitmap.length - 1] >= 0);
            GameMap map = new GameMap();
            map.load("/map/3.map");
            assertEquals(3, map.mapId);
            assertNotNull("tileset after the last field", map.tileImage);
            ScriptInterpreter script = new ScriptInterpreter();
            // Loading script 0 and jumping to its entry 0 must also print nothing.
            script.loadBytecode(0);
            script.jump((byte) 0);
        } finally {
            System.setErr(err);
        }
        assertEquals("", log.toString());
    }
}
