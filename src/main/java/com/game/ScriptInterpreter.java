/*
 * Runs scripts stored as byte code: loadBytecode reads a resource into code, jump sets pos to an
 * entry point, and each execute call decodes one opcode and its operands and acts on GameScreen,
 * GameData or the map. Commands share one skipping flag. Condition opcodes set it, opcode 39
 * clears it and opcode 62 flips it, and while it is set, commands read their operands but do
 * nothing. The registers persist when a new script is loaded and are exposed with scriptId through
 * the getters. loadBytecode leaves pos unchanged, so callers must call jump before the first
 * execute.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptInterpreter {
	
	/**
	 * byteA to byteG, intA to intE, textA and textB hold scratch operands that every opcode
	 * reuses. They keep the last decoded values between calls, so no case relies on what they held
	 * before it read them.
	 */
	private byte byteA;
	private byte byteB;
	private byte byteC;
	private byte byteD;
	private byte byteE;
	private byte byteF;
	private byte byteG;
	private int intA;
	private int intB;
	private int intC;
	private int intD;
	private int intE;
	private String textA;
	private String textB;
	
	/**
	 * When true, later commands only advance pos past their operands. A condition opcode met while
	 * this is already true is not evaluated, so skipped blocks do not nest.
	 */
	private boolean skipping;
	private int opcode;
	/**
	 * The whole script, starting with a table of 2-byte entry offsets that jump reads.
	 */
	private byte[] code;
	/**
	 * Index of the next byte to decode. Nothing checks it against code.length.
	 */
	private int pos;
	/**
	 * Thirty signed-byte registers. Opcode 73 addresses them from 1, and opcode 72 indexes them by
	 * mapId - 1, so map ids 1 to 30 have one each.
	 */
	private byte[] registers = new byte[30];
	private int scriptId;
	
	public final void loadBytecode(final int id) {
		final byte[] buffer = new byte[65536];
		int count = 0;
		try {
			// Reads up to 65536 bytes, until the end of the resource. A missing resource leaves
			// the code empty.
			final InputStream in = getClass().getResourceAsStream(GameData.bytecodePrefix + id + ".bin");
			if (in != null) {
				// The loop stops when read returns 0 or -1. Once the buffer is full, the request
				// is for 0 bytes, so the read returns 0 and the loop ends.
				for (int n; (n = in.read(buffer, count, buffer.length - count)) > 0; ) {
					count += n;
				}
				in.close();
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		// Only the first count bytes are copied, so the length of code equals the bytes read. An
		// IOException keeps whatever was read before it.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byteArrayOutputStream.write(buffer, 0, count);
		code = byteArrayOutputStream.toByteArray();
		// scriptId is set even when the resource was missing. pos and registers are left
		// untouched.
		scriptId = id;
		try {
			byteArrayOutputStream.close();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each call runs exactly one instruction. Every case reads all its operands before testing
	 * skipping, so pos lands on the next opcode whether the command ran or not, and removing a
	 * read from a skipped path would misalign the rest of the script.
	 */
	public final void execute(final GameScreen gameScreen) {
		// An opcode with no case consumes only this byte and does nothing.
		opcode = readByte();
		switch (opcode) {
		case 0: {
			byteA = readByte();
			return;
		}
		case 1: {
			if (!skipping) {
				// Runs only when not skipping. It drops both text fields, requests garbage
				// collection and sets GameScreen.phase to 1.
				textA = null;
				textB = null;
				System.gc();
				GameScreen.phase = 1;
				return;
			}
			return;
		}
		case 2: {
			byteA = readByte();
			intA = readInt();
			intB = readInt();
			if (!skipping) {
				GameScreen.recruitHero(byteA, intA, intB);
				return;
			}
			return;
		}
		case 3: {
			byteA = readByte();
			intA = readInt();
			byteB = readByte();
			byteC = readByte();
			textA = readString();
			textB = readString();
			if (!skipping) {
				GameScreen.showDialog(byteA, intA, byteB, byteC, textA, textB);
				return;
			}
			return;
		}
		case 4: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.loadMap(byteA);
				return;
			}
			return;
		}
		case 5: {
			textA = readString();
			if (!skipping) {
				GameScreen.showTextBox(textA, true);
				return;
			}
			return;
		}
		case 6: {
			intA = readInt();
			if (!skipping) {
				gameScreen.startShake(intA);
				return;
			}
			return;
		}
		case 7: {
			intA = readInt();
			intB = readInt();
			// The byte is sign-extended into the int, so 0x80 to 0xFF arrive as -128 to -1. Cases
			// 8 and 7's last operand behave the same way.
			intC = readByte();
			if (!skipping) {
				gameScreen.scrollTo(intA, intB, intC);
				return;
			}
			return;
		}
		case 8: {
			intA = readByte();
			if (!skipping) {
				gameScreen.followHero(intA, true);
				return;
			}
			return;
		}
		case 9: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			byteD = readByte();
			if (!skipping) {
				gameScreen.startMoveSimple(byteA, byteB, intA, byteC, byteD);
				return;
			}
			return;
		}
		case 10: {
			byteA = readByte();
			intA = readInt();
			intB = readInt();
			byteB = readByte();
			if (!skipping) {
				gameScreen.applyEntityMove(byteA, intA, intB, byteB);
				return;
			}
			return;
		}
		case 11: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.setEntityDir(byteA, byteB);
				return;
			}
			return;
		}
		case 12: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				gameScreen.openItemMenu(byteA, byteB);
				return;
			}
			return;
		}
		case 13: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.startCountdown(byteA);
				return;
			}
			return;
		}
		case 14: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.setSaveAllowed(byteA);
				return;
			}
			return;
		}
		case 15: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.setMapSaveFlag(byteA);
				return;
			}
			return;
		}
		case 16: {
			byteA = readByte();
			intA = readInt();
			intB = readInt();
			byteB = readByte();
			byteC = readByte();
			if (!skipping) {
				gameScreen.startPath(byteA, intA, intB, byteB, byteC);
				return;
			}
			return;
		}
		case 17: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			intB = readInt();
			byteD = readByte();
			byteE = readByte();
			if (!skipping) {
				gameScreen.startMoveWithDir(byteA, byteB, intA, byteC, intB, byteD, byteE);
				return;
			}
			return;
		}
		case 18: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			intB = readInt();
			byteD = readByte();
			intC = readInt();
			byteE = readByte();
			byteF = readByte();
			if (!skipping) {
				gameScreen.startTimedMove(byteA, byteB, intA, byteC, intB, byteD, intC, byteE, byteF);
				return;
			}
			return;
		}
		case 19: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.addPartyMember(byteA);
				return;
			}
			return;
		}
		case 20: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.removePartyMember(byteA);
				return;
			}
			return;
		}
		case 21: {
			byteA = readByte();
			intA = readInt();
			byteB = readByte();
			byteC = readByte();
			intB = readInt();
			intC = readInt();
			intD = readInt();
			intE = readInt();
			if (!skipping) {
				gameScreen.addEntityAt(byteA, intA, byteB, byteC, intB, intC, intD, intE);
				return;
			}
			return;
		}
		case 22: {
			byteA = readByte();
			intA = readInt();
			byteC = readByte();
			byteD = readByte();
			byteE = readByte();
			intB = readInt();
			intC = readInt();
			byteF = readByte();
			if (!skipping) {
				GameScreen.addScriptNpc(byteA, intA, byteC, byteD, byteE, intB, intC, byteF);
				return;
			}
			return;
		}
		case 23: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				gameScreen.setNpcAction(byteA, byteB);
				return;
			}
			return;
		}
		case 24: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.removeNpc(byteA);
				return;
			}
			return;
		}
		case 25: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			byteD = readByte();
			byteE = readByte();
			if (!skipping) {
				gameScreen.setPathSteps(byteA, byteB, intA, byteC, byteD, byteE);
				return;
			}
			return;
		}
		case 26: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			intB = readInt();
			byteD = readByte();
			byteE = readByte();
			byteF = readByte();
			if (!skipping) {
				gameScreen.startTimedWalk(byteA, byteB, intA, byteC, intB, byteD, byteE, byteF);
				return;
			}
			return;
		}
		case 27: {
			byteA = readByte();
			byteB = readByte();
			intA = readInt();
			byteC = readByte();
			intB = readInt();
			byteD = readByte();
			intC = readInt();
			byteE = readByte();
			byteF = readByte();
			byteG = readByte();
			if (!skipping) {
				gameScreen.startTimedPath(byteA, byteB, intA, byteC, intB, byteD, intC, byteE, byteF, byteG);
				return;
			}
			return;
		}
		case 28: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				gameScreen.moveHeroTo(byteA, byteB);
				return;
			}
			return;
		}
		case 29: {
			byteA = readByte();
			intA = readInt();
			if (!skipping) {
				GameData.gameMap.setMapCell(byteA, intA);
				return;
			}
			return;
		}
		case 30: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.setPartyLevel(byteA, byteB);
				return;
			}
			return;
		}
		case 31: {
			if (!skipping) {
				gameScreen.showStatus();
				return;
			}
			return;
		}
		case 32: {
			if (!skipping) {
				gameScreen.hideStatus();
				return;
			}
			return;
		}
		case 33: {
			byteA = readByte();
			intA = readInt();
			byteC = readByte();
			if (!skipping) {
				GameData.gameMap.setTileValue(byteA, intA, byteC);
				return;
			}
			return;
		}
		case 34: {
			textA = readString();
			textB = readString();
			if (!skipping) {
				gameScreen.initTeleport(textA, textB);
				return;
			}
			return;
		}
		case 35: {
			intA = readInt();
			if (!skipping) {
				GameScreen.removeEntity(intA);
				return;
			}
			return;
		}
		case 36: {
			byteA = readByte();
			byteB = readByte();
			byteC = readByte();
			intA = readInt();
			byteD = readByte();
			byteE = readByte();
			byteF = readByte();
			if (!skipping) {
				gameScreen.addQueueEntry(byteA, byteB, byteC, intA, byteD, byteE, byteF);
				return;
			}
			return;
		}
		case 37: {
			if (!skipping) {
				gameScreen.startMoveQueue();
				return;
			}
			return;
		}
		case 38: {
			byteA = readByte();
			byteB = readByte();
			byteC = readByte();
			if (!skipping) {
				final byte row = byteA;
				final byte itemId = byteB;
				final byte count = byteC;
				int i = 0;
				// Starts as false. It ends true
				// only if the scan finds no matching item.
				this.skipping = false;
				// skip following commands unless this row of the leader's bag holds the id with this count
				while (i < GameData.heroes[0].inventory.itemIds[row].length) {
					// A slot matches only when both its id and its count equal the operands. For
					// ids [5, 7] with counts [1, 2] and operands 7 and 2, slot 0 sets skipping
					// true, then slot 1 sets it false and moves i to the end to stop the loop.
					if (GameData.heroes[0].inventory.itemIds[row][i] == itemId && GameData.heroes[0].inventory.counts[row][i] == count) {
						this.skipping = false;
						i = GameData.heroes[0].inventory.itemIds[row].length;
					} else {
						this.skipping = true;
						++i;
					}
				}
				return;
			}
			return;
		}
		case 40: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				final byte kind = byteA;
				final byte level = byteB;
				int i = 0;
				skipping = false;
				final Hero[] heroes = GameData.heroes;
				// skip following commands unless some hero has this kind and level
				while (i < heroes.length) {
					// This uses the same scan as opcode 38. With an empty heroes array the loop
					// never runs, so skipping stays false.
					if (heroes[i].roleId == kind && heroes[i].level == level) {
						skipping = false;
						i = heroes.length;
					} else {
						skipping = true;
						++i;
					}
				}
				return;
			}
			return;
		}
		case 39: {
			// Clears skipping whether or not it was set. This closes any block opened by a failed
			// condition and is the only way out of one apart from opcode 62.
			skipping = false;
			return;
		}
		case 41: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				gameScreen.startMapTransition(byteA, byteB);
				return;
			}
			return;
		}
		case 42: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.spawnEnemy(byteA);
				return;
			}
			return;
		}
		case 43: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.openShop(byteA, byteB);
				return;
			}
			return;
		}
		case 44: {
			intA = readInt();
			if (!skipping) {
				GameScreen.addExp(intA);
				return;
			}
			return;
		}
		case 45: {
			intA = readInt();
			if (!skipping) {
				GameScreen.applyBattleReward(intA);
				return;
			}
			return;
		}
		case 46: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.addPartyBonus(byteA);
				return;
			}
			return;
		}
		case 47: {
			intA = readInt();
			intB = readInt();
			intC = readInt();
			intD = readInt();
			intE = readInt();
			if (!skipping) {
				GameScreen.updateEntityPos(intA, intB, intC, intD, intE);
				return;
			}
			return;
		}
		case 48: {
			if (!skipping) {
				GameScreen.tryFly();
				return;
			}
			return;
		}
		case 49: {
			if (!skipping) {
				GameScreen.disableFly();
				return;
			}
			return;
		}
		case 50: {
			if (!skipping) {
				GameScreen.showQuestHint();
				return;
			}
			return;
		}
		case 51: {
			if (!skipping) {
				GameScreen.enableFly();
				return;
			}
			return;
		}
		case 52: {
			if (!skipping) {
				GameScreen.resetHero();
				return;
			}
			return;
		}
		case 53: {
			intA = readInt();
			intB = readInt();
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				final int x = intA;
				final int y = intB;
				final byte tile = byteA;
				final byte index = byteB;
				// marker index is 1-based
				GameData.gameMap.pageX[index - 1] = x;
				GameData.gameMap.pageY[index - 1] = y;
				GameData.gameMap.pageTile[index - 1] = tile;
				GameData.gameMap.pageIndex = index;
				return;
			}
			return;
		}
		case 54: {
			if (!skipping) {
				GameData.gameMap.pageIndex = 0;
				return;
			}
			return;
		}
		case 55: {
			intA = readInt();
			intB = readInt();
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.placeNpc(intA, intB, byteA, byteB);
				return;
			}
			return;
		}
		case 56: {
			if (!skipping) {
				GameScreen.clearSlot();
				return;
			}
			return;
		}
		case 57: {
			if (!skipping) {
				// Opcodes 57, 58 and 60 take no operands and do nothing in either state.
				return;
			}
			return;
		}
		case 58: {
			if (!skipping) {
				return;
			}
			return;
		}
		case 59: {
			intA = readInt();
			intB = readInt();
			byteA = readByte();
			// Opcode 59 consumes 9 operand bytes and performs no action, even when not skipping.
			return;
		}
		case 60: {
			return;
		}
		case 61: {
			intA = readInt();
			intB = readInt();
			if (!skipping) {
				GameData.gameMap.setMapTile(intA, intB);
				return;
			}
			return;
		}
		case 62: {
			if (!skipping) {
				// Acts as an else. When commands are running, it starts skipping. When they are
				// being skipped, it resumes them.
				skipping = true;
				return;
			}
			skipping = false;
			return;
		}
		case 63: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.swapHeroSprite(byteA, byteB);
				return;
			}
			return;
		}
		case 64: {
			intA = readInt();
			if (!skipping) {
				GameScreen.hideEntity(intA);
				return;
			}
			return;
		}
		case 65: {
			if (!skipping) {
				gameScreen.flashStatus();
				return;
			}
			return;
		}
		case 66: {
			textA = readString();
			if (!skipping) {
				GameScreen.startScene(textA);
				return;
			}
			return;
		}
		case 67: {
			byteA = readByte();
			textA = readString();
			if (!skipping) {
				gameScreen.showPage(byteA, textA);
				return;
			}
			return;
		}
		case 68: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.setHeroAction(byteA, byteB);
				return;
			}
			return;
		}
		case 69: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.setHeroSprite(byteA, byteB);
				return;
			}
			return;
		}
		case 70: {
			byteA = readByte();
			intA = readInt();
			intB = readInt();
			byteB = readByte();
			if (!skipping) {
				gameScreen.moveNpc(byteA, intA, intB, byteB);
				return;
			}
			return;
		}
		case 71: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				if (byteB == 0) {
					// Heroes are numbered from 1. An operand of 0 hides the hero, and any other
					// value shows it.
					GameData.heroes[byteA - 1].visible = false;
					return;
				}
				GameData.heroes[byteA - 1].visible = true;
				return;
			}
			return;
		}
		case 72: {
			intA = readInt();
			if (!skipping) {
				// Switches to script intA and enters it at the entry held in the current map's
				// register. For example, mapId 3 uses registers[2]. The registers survive the
				// load, so opcode 73 can choose the entry beforehand.
				loadBytecode(intA);
				jump(registers[GameData.gameMap.mapId - 1]);
				return;
			}
			return;
		}
		case 73: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				// Register numbers start at 1, so operand 1 writes registers[0].
				registers[byteA - 1] = byteB;
				return;
			}
			return;
		}
		case 74: {
			byteA = readByte();
			if (!skipping) {
				gameScreen.spawnBoss(byteA);
				return;
			}
			return;
		}
		case 75: {
			byteA = readByte();
			if (!skipping) {
				GameScreen.storyStage = byteA;
				return;
			}
			return;
		}
		case 76: {
			byteA = readByte();
			if (!skipping) {
				// Runs the following commands only when storyStage equals the operand. Opcodes 77,
				// 78 and 79 test greater than, less than and not equal in the same way.
				final byte stage = byteA;
				skipping = false;
				if (GameScreen.storyStage == stage) {
					skipping = false;
					return;
				}
				skipping = true;
				return;
			}
			return;
		}
		case 77: {
			byteA = readByte();
			if (!skipping) {
				final byte stage = byteA;
				skipping = false;
				if (GameScreen.storyStage > stage) {
					skipping = false;
					return;
				}
				skipping = true;
				return;
			}
			return;
		}
		case 78: {
			byteA = readByte();
			if (!skipping) {
				final byte stage = byteA;
				skipping = false;
				if (GameScreen.storyStage < stage) {
					skipping = false;
					return;
				}
				skipping = true;
				return;
			}
			return;
		}
		case 79: {
			byteA = readByte();
			if (!skipping) {
				final byte stage = byteA;
				skipping = false;
				if (GameScreen.storyStage != stage) {
					skipping = false;
					return;
				}
				skipping = true;
				return;
			}
			return;
		}
		case 80: {
			if (!skipping) {
				gameScreen.blackBarsOn();
				return;
			}
			return;
		}
		case 81: {
			byteA = readByte();
			byteB = readByte();
			byteC = readByte();
			if (!skipping) {
				gameScreen.showEffect(byteA, byteB, byteC);
				return;
			}
			return;
		}
		case 82: {
			if (!skipping) {
				gameScreen.blackBarsOff();
				return;
			}
			return;
		}
		case 83: {
			if (!skipping) {
				DialogBox.clear();
				return;
			}
			return;
		}
		case 84: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.applyHeroSetting(byteA, byteB);
				return;
			}
			return;
		}
		case 85: {
			byteA = readByte();
			if (!skipping) {
				// Jumps within the current script. jump resets pos to the table before reading, so
				// this works from anywhere in the code.
				jump(byteA);
				return;
			}
			return;
		}
		case 86: {
			if (!skipping) {
				// Sets the party to its maximum state: skill slots at 5, affection at 8, full skill
				// lists and level 30. heroes[1] and heroes[2] must exist.
				for (int i = 0; i < GameData.heroes[0].skillSlotLevels.length; ++i) {
					GameData.heroes[0].skillSlotLevels[i] = 5;
				}
				GameData.heroes[1].affection = 8;
				GameData.heroes[2].affection = 8;
				GameData.heroes[0].skillIds = new byte[] { 1, 2, 3, 4, 5, 0, 0, 0, 0, 0 };
				GameData.heroes[1].skillIds = new byte[] { 13, 14, 15, 16, 17, 18, 0, 0, 0, 0 };
				GameData.heroes[2].skillIds = new byte[] { 7, 8, 9, 10, 11, 12, 0, 0, 0, 0 };
				for (int i = 0; i < GameData.heroes.length; ++i) {
					GameData.heroes[i].level = 30;
					GameData.heroes[i].recalcStats();
				}
				return;
			}
			return;
		}
		case 87: {
			if (!skipping) {
				// Reverses opcode 86: slot levels go to 0, both affections go to 0, each skill
				// list keeps only its first id, and every hero drops to level 1 with bonuses reset
				// before stats are recalculated.
				for (int i = 0; i < GameData.heroes[0].skillSlotLevels.length; ++i) {
					GameData.heroes[0].skillSlotLevels[i] = 0;
				}
				GameData.heroes[1].affection = 0;
				GameData.heroes[2].affection = 0;
				GameData.heroes[0].skillIds = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				GameData.heroes[1].skillIds = new byte[] { 13, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				GameData.heroes[2].skillIds = new byte[] { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				for (int i = 0; i < GameData.heroes.length; ++i) {
					GameData.heroes[i].level = 1;
					GameData.heroes[i].resetBonuses();
					GameData.heroes[i].recalcStats();
				}
				return;
			}
			return;
		}
		case 88: {
			if (!skipping) {
				gameScreen.restoreState();
				return;
			}
			return;
		}
		case 89: {
			byteA = readByte();
			byteB = readByte();
			if (!skipping) {
				GameScreen.setNpcFlag(byteA, byteB);
				return;
			}
			return;
		}
		case 90: {
			if (!skipping) {
				GameScreen.setTitleFlag();
				return;
			}
			return;
		}
		case 91: {
			textA = readString();
			if (!skipping) {
				GameScreen.showTip(textA);
				return;
			}
			return;
		}
		case 92: {
			if (!skipping) {
				GameScreen.gameState = 8;
				return;
			}
			return;
		}
		case 93: {
			if (!skipping) {
				// This case ends with break instead of return, which has the same effect because
				// nothing follows the switch.
				GameScreen.verifyVersion();
			}
			break;
		}
	}
	}
	
	// reads a 2-byte offset from the entry table at the start of the code and moves past it
	protected final void jump(final byte entry) {
		// The table slot for entry e sits at byte 2e. After the read, pos is 2e + 2 and the offset
		// is added from there, so offsets are relative to the end of the slot. For entry 3 with
		// bytes 0x10 0x00, pos goes 0 to 6 to 8, then to 24.
		pos = 0;
		// entry is a signed byte, so only entries 0 to 127 can be reached.
		advance(entry * 2);
		final byte[] raw;
		(raw = new byte[2])[0] = code[pos++];
		// The high byte is added unsigned, so an entry can point anywhere in a script of up to 64 KB.
		raw[1] = code[pos++];
		int offset = raw[0] & 0xFF;
		for (int i = 1; i < 2; ++i) {
			offset += (raw[i] & 0xFF) << 8;
		}
		advance(offset);
	}
	
	private byte readByte() {
		// Reading past the end of code throws ArrayIndexOutOfBoundsException and leaves pos one
		// past the end.
		return this.code[this.pos++];
	}
	
	// little-endian 4-byte value
	private int readInt() {
		final byte[] raw;
		(raw = new byte[4])[0] = this.code[this.pos++];
		raw[1] = this.code[this.pos++];
		raw[2] = this.code[this.pos++];
		raw[3] = this.code[this.pos++];
		// The bytes are combined from least to most significant. For example, 10 27 00 00 gives
		// 0x10 + (0x27 << 8) = 10000. A top byte of 0x80 or more yields a negative int.
		int value = raw[0] & 0xFF;
		for (int i = 1; i < 4; ++i) {
			value += (raw[i] & 0xFF) << (i << 3);
		}
		return value;
	}
	
	// big-endian byte length followed by UTF-8 encoded characters
	private String readString() {
		// The prefix counts encoded bytes, not characters. The array is sized to it because the
		// character count never exceeds the byte count, hence the final new String(chars, 0,
		// written). The high byte is not masked, so the prefix must stay below 32768.
		final char[] chars = new char[this.code[this.pos++] << 8 | (this.code[this.pos++] & 0xFF)];
		int read = 0;
		int written = 0;
		while (read < chars.length) {
			// A byte from 0x00 to 0x7F is a single-byte character and is copied as is.
			if (this.code[this.pos] >>> 7 == 0) {
				chars[written++] = (char)this.code[this.pos++];
				++read;
			}
			else if (this.code[this.pos] <= -33 && this.code[this.pos] >= -64) {
				chars[written++] = (char)((this.code[this.pos++] & 0x1F) << 6 | (this.code[this.pos++] & 0x3F));
				read += 2;
			}
			else if (this.code[this.pos] <= -17 && this.code[this.pos] >= -32) {
				chars[written++] = (char)((this.code[this.pos++] & 0xF) << 12 | (this.code[this.pos++] & 0x3F) << 6 | (this.code[this.pos++] & 0x3F));
				read += 3;
			}
			else if (this.code[this.pos] <= -9 && this.code[this.pos] >= -16) {
				// A 4-byte sequence is a character past U+FFFF, kept as its two surrogate chars.
				final int c = (this.code[this.pos++] & 0x7) << 18 | (this.code[this.pos++] & 0x3F) << 12 | (this.code[this.pos++] & 0x3F) << 6 | (this.code[this.pos++] & 0x3F);
				// 0xD7C0 is 0xD800 minus 0x10000 >> 10, so this yields the high surrogate without
				// first subtracting 0x10000. For U+1F600, c >> 10 is 0x7D, giving 0xD83D, and the
				// low 10 bits 0x200 give 0xDE00.
				chars[written++] = (char)(0xD7C0 + (c >> 10));
				chars[written++] = (char)(0xDC00 | (c & 0x3FF));
				read += 4;
			}
		}
		return new String(chars, 0, written);
	}
	
	// script id and the 30 registers, for the save (record 1)
	public final int getScriptId() {
		// Returns the id last passed to loadBytecode, including one whose resource was missing.
		return scriptId;
	}

	/**
	 * Returns the live array, so a caller writing into it changes what opcodes 72 and 73 see.
	 */
	public final byte[] getRegisters() {
		return registers;
	}

	/**
	 * Moves pos with no bounds check. A bad offset only shows up at the next read.
	 */
	private void advance(final int n) {
		this.pos += n;
	}
}
