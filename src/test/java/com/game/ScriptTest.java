/*
 * Assembles small bytecode scripts in memory, writes each one as <id>.bin under the test class
 * path and points GameData.bytecodePrefix there. ScriptInterpreter then loads them as it would the
 * game's own scripts. The tests check operand decoding, conditional skipping, register-based entry
 * choice, jumps, and the real GameScreen's dialog and tip drawing. The helper run executes until
 * an op moves GameScreen.phase away from 0. The prefix stays on the test folder afterwards, so
 * tests that need the game's own scripts set it back first.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Script rules the story rests on, through ScriptInterpreter and the real GameScreen: small scripts
 * are assembled here and loaded by loadBytecode from GameData.bytecodePrefix.
 */
public class ScriptTest {

    @Test
    public void operandsDecodeNegativeIntsLargeIntsAndUtf8Strings() throws Exception {
        // The four characters cover the UTF-8 forms of 1, 2 and 3 bytes. One of them has lead byte
        // 0xE0, the edge of the 3-byte range.
        String name = "A\u00b7\u0800\u957f"; // 1-, 2- and 3-byte forms, one lead byte 0xE0
        // The asserted results show op 2 with operand 1 setting the leader to -40,50000 from two
        // 4-byte ints, and op 3 showing a dialog whose speaker is name.
        ScriptInterpreter si = load(900, entry(op(2), b(1), i(-40), i(50000),
                op(3), b(0), i(1), b(0), b(0), s(name), s("\u5e08\u7236"), op(1)));
        run(si);
        assertEquals(-40, GameData.heroes[0].posX);
        assertEquals(50000, GameData.heroes[0].posY);
        assertEquals(name, GameHarness.field(DialogBox.class, GameScreen.messageBox, "speakerName"));
        // Phase 2 stops run while the dialog waits for the player.
        assertEquals("the dialog waits", 2, GameScreen.phase);
    }

    @Test
    public void aFourByteCharacterIsReadAsItsSurrogatePair() throws Exception {
        // op 62 starts skipping, so op 5 only reads its string; run apart, as a stuck read never returns
        ScriptInterpreter si = load(905, entry(op(62), op(5), s("\ud83d\ude00"), op(39), op(1)));
        // It calls execute twice with no canvas. A daemon thread cannot keep the JVM alive if a
        // read never returns, and join gives up after 20 s so the assert still reports.
        Thread t = new Thread(() -> { si.execute(null); si.execute(null); });
        t.setDaemon(true);
        t.start();
        t.join(20000);
        assertEquals("\ud83d\ude00", GameHarness.field(ScriptInterpreter.class, si, "textA"));
    }

    @Test
    public void mapMarkerIsKeptAndItemConditionScansTheWholeBagRow() throws Exception {
        // Entry 0 only places the leader. Entry 1 sets a map marker and tests for item 9 with
        // count 3 in bag row 2. When the test holds, op 75 sets storyStage to 12.
        ScriptInterpreter si = load(904, entry(op(2), b(1), i(0), i(0), op(1)),
                entry(op(53), i(7), i(8), b(4), b(2), op(38), b(2), b(9), b(3), op(75), b(12), op(39), op(1)));
        run(si);
        // Puts item 9 in cell 14, the row's last cell per the test name, so a scan that stops
        // early misses it.
        GameData.heroes[0].inventory.itemIds[2][14] = 9;
        GameData.heroes[0].inventory.counts[2][14] = 3;
        GameScreen.storyStage = 0;
        si.jump((byte) 1);
        run(si);
        assertEquals("marker 2 set", 2, GameData.gameMap.pageIndex);
        assertEquals(8, GameData.gameMap.pageY[1]);
        assertEquals("item in the row's last cell found", 12, GameScreen.storyStage);
    }

    @Test
    public void conditionsSkipTheirOperandsAndElseAndEndifSwitchBack() throws Exception {
        // Trace: 75 sets stage 5. Because 76 5 holds, op 14 runs and the else branch, with its op
        // 5 string and stage 99, is skipped. Because 77 7 fails, stage 99 is skipped and op 51
        // after the else op 62 runs. Op 39 closes each condition, and the last 75 leaves stage 6.
        ScriptInterpreter si = load(901, entry(op(75), b(5),
                op(76), b(5), op(14), b(1), op(62), op(5), s("\u8df3\u8fc7"), op(75), b(99), op(39),
                op(77), b(7), op(75), b(99), op(62), op(51), op(39),
                op(75), b(6), op(1)));
        // Both flags start false, so only the script can make them true.
        GameScreen.saveAllowed = false;
        GameScreen.flyAllowed = false;
        run(si);
        assertTrue("true condition ran", GameScreen.saveAllowed);
        assertTrue("else of a false condition ran", GameScreen.flyAllowed);
        assertEquals("after endif runs, skipped branches did not", 6, GameScreen.storyStage);
        assertEquals("end of the event", 1, GameScreen.phase);
    }

    @Test
    public void registerPicksTheEntryOfTheLoadedScriptAndJumpGoesToAnEntry() throws Exception {
        // Script 903 has four entries, each setting its own stage. Script 902 registers 3 to entry
        // 2, and op 72 then loads 903. With mapId 3, entry 2 runs, and its op 85 jumps to entry 3,
        // giving stage 33. The 75 99 left in 902 never runs, or the stage would end at 99.
        load(903, entry(op(75), b(1), op(1)), entry(op(75), b(11), op(1)),
                entry(op(85), b(3), op(75), b(22), op(1)), entry(op(75), b(33), op(1)));
        ScriptInterpreter si = load(902, entry(op(73), b(3), b(2), op(72), i(903), op(75), b(99), op(1)));
        GameData.gameMap.mapId = 3;
        run(si);
        assertEquals(903, si.getScriptId());
        assertEquals("register 3 chose entry 2, which jumped to entry 3", 33, GameScreen.storyStage);
    }

    @Test
    public void dialogKeepsTheLetterNAndConfirmWhileTypingStillColoursTheMarkedRun() throws Exception {
        // The earlier load calls redirect the prefix. It is set back before onMap, which plays the
        // game's real opening scripts.
        GameData.bytecodePrefix = "/script/";
        GameHarness.onMap();
        // The text holds the R2 marker between plain characters. The static lines array must still
        // hold a single line.
        run(load(904, entry(op(3), b(0), i(1), b(0), b(0), s("Ann"), s("Ann\u8bf4\u4e00\u4e8cR2\u597d\u4eba\u4eec"), op(1))));
        assertEquals("one line", 1, ((String[]) GameHarness.field(DialogBox.class, null, "lines")).length);
        // This fire lands while the line is still typing. After the page ends, highlightOn must
        // still be set for the marked run.
        GameHarness.press(-5);
        GameHarness.waitFor("line typed", () -> (Boolean) GameHarness.field(DialogBox.class, GameScreen.messageBox, "pageEnd"));
        assertTrue("the marked run is coloured", (Boolean) GameHarness.field(DialogBox.class, GameScreen.messageBox, "highlightOn"));
        GameHarness.press(-5);
    }

    @Test
    public void aTipShownAgainScrollsFromItsStart() throws Exception {
        GameData.bytecodePrefix = "/script/";
        GameHarness.onMap();
        // Op 91 shows a tip of 40 identical characters, long enough to scroll. After the 2 s run
        // it is closed and shown again. 300 ms later scrollX must still be above 125, so the
        // scroll restarted from its start and did not carry on.
        ScriptInterpreter si = load(905, entry(op(91), s(new String(new char[40]).replace('\0', '\u4e00')), op(1)));
        run(si);
        GameHarness.sleep(2000);
        GameHarness.press(-5);
        assertEquals("closed", 1, GameScreen.subState);
        si.jump((byte) 0);
        run(si);
        GameHarness.sleep(300);
        assertTrue("restarted near 140", (Integer) GameHarness.field(DrawUtil.class, null, "scrollX") > 125);
        GameHarness.press(-5);
    }

    /** Runs the script from its current place on the real GameScreen until it waits or ends. */
    private static void run(ScriptInterpreter si) {
        // Holding the screen's monitor keeps other code synchronized on it out while the script
        // runs. Phase 0 means the script may go on, so the loop stops at the first op that waits
        // or ends the event.
        synchronized (GameHarness.start()) {
            GameScreen.phase = 0;
            while (GameScreen.phase == 0) {
                si.execute(GameMIDlet.gameCanvas);
            }
        }
    }

    /** Writes the entries as script id (entry table of little-endian offsets, then code), loads it and jumps to entry 0. */
    private static ScriptInterpreter load(int id, byte[]... entries) throws IOException {
        GameHarness.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each offset is counted from the end of its own 2-byte field. Example with two entries of
        // 5 and 3 bytes: target starts at 4. Entry 0 stores 4-2=2 and sits at byte 4. Target then
        // becomes 9, entry 1 stores 9-4=5 and sits at byte 9.
        int target = 2 * entries.length;
        for (int k = 0; k < entries.length; k++) {
            int off = target - (2 * k + 2);
            // write keeps only the low 8 bits, so these two calls store the offset little-endian.
            out.write(off);
            out.write(off >> 8);
            target += entries[k].length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        File dir;
        try {
            // Files written in the root of the test classes are visible on the class path as
            // /scripttest/<id>.bin.
            dir = new File(new File(ScriptTest.class.getResource("/").toURI()), "scripttest");
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        dir.mkdirs();
        // Ids 904 and 905 are used by two tests each, so every load overwrites the earlier file.
        try (FileOutputStream f = new FileOutputStream(new File(dir, id + ".bin"))) {
            out.writeTo(f);
        }
        GameData.bytecodePrefix = "/scripttest/";
        ScriptInterpreter si = new ScriptInterpreter();
        si.loadBytecode(id);
        si.jump((byte) 0);
        return si;
    }

    private static byte[] entry(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] op(int code) {
        return new byte[] {(byte) code};
    }

    private static byte[] b(int v) {
        return new byte[] {(byte) v};
    }

    private static byte[] i(int v) {
        // Little-endian, low byte first: -40 becomes D8 FF FF FF.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] s(String v) {
        byte[] u = v.getBytes(StandardCharsets.UTF_8);
        // A 2-byte big-endian length comes before the standard UTF-8 bytes. A character outside
        // the BMP therefore takes 4 bytes here.
        return entry(new byte[] {(byte) (u.length >> 8), (byte) u.length}, u);
    }
}
