/*
 * Runs a turn-based battle. setup stores the fighters, loadAssets builds resources one stage per
 * GameScreen.loadProgress value while state is 17, and then update, render and onKey are driven
 * each frame. The static state byte selects the phase: 1 intro, 2 choosing the acting hero, 3
 * command menu with subState submenus, 4 target picking, 5 action playback, 6 result, and 7
 * messages, rewards or defeat. Playback runs inside render, where the item steps, playAttack,
 * playSkill and playEnemyTurn advance shared step counters by one stage per drawn frame. Popup,
 * death-mark and icon slots are shared by every sequence, and resetBattle ends the battle and
 * hands control back to GameScreen.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	/**
	 * Taken from GameScreen.messageBox at load stage 30; every reward, failure and defeat text is
	 * shown through it.
	 */
	private DialogBox dialog;
	/**
	 * Heroes in battle order, as passed to setup. Index 0 is the leader, whose inventory backs the
	 * item menu, and joint skills read indices 1 and 2 as partners.
	 */
	private Hero[] party;
	private Enemy[] allEnemies;
	/**
	 * Candidates the target cursor cycles through, filled by beginSkill, beginItem or the attack
	 * command from the live enemies, the live heroes or the dead heroes.
	 */
	private Unit[] targetPool;
	/**
	 * Chosen targets of the current action. A null slot is still to be picked; update leaves state
	 * 4 as soon as slot 0 is filled, and the playback sequences read every slot. Enemy skills
	 * reuse it for their own targets.
	 */
	private Unit[] selectedTargets;
	/**
	 * Units under the target cursors, one per slot of selectedTargets; onKey shifts them along
	 * targetPool, and a confirm copies a view entry into its slot.
	 */
	private Unit[] targetView;
	/**
	 * Size of targetPool, used as the wrap limit by single-target cursor moves.
	 */
	private int targetCount;
	/**
	 * Cursor position in targetPool; reset to 0 whenever an action or an enemy's turn ends.
	 */
	private int targetIndex;
	private int waitCounter;
	/**
	 * roleId of the hero whose turn it is; findActiveIndex maps it back to a party index, and
	 * activeRole holds that hero.
	 */
	private int activeRoleId;
	private Hero activeRole;
	/**
	 * Number of heroes still able to act this round, set by getActiveRoles; render draws the
	 * acting-hero cursor only while it is above zero.
	 */
	private byte roleCount;
	private int backgroundIndex = 2;
	// 为 true 时轮到敌方行动
	private boolean enemyPhase;
	/**
	 * Select which hero playback render runs in state 5: item steps, playSkill, or playAttack when
	 * both flags are clear. onKey clears both on every key in the command menu.
	 */
	private boolean usingItem;
	private boolean usingSkill;
	/**
	 * Skill being cast, set on confirm in the skill list and read by beginSkill, playSkill and
	 * mode 11's finish in playAttack.
	 */
	private Skill currentSkill;
	private Goods selectedItem;
	private int menuIndex;
	private int skillIndex;
	/**
	 * Per party index, how many of that hero's skillIds are non-zero; the skill list draws that
	 * many entries starting from skillIds[0].
	 */
	private byte[] skillCounts;
	private int itemIndex;
	/**
	 * Ids and counts of the leader's non-empty bag slots, packed to the front by buildItemList;
	 * itemTotal is how many are filled, and entries past it stay zero.
	 */
	private byte[] itemIds;
	private byte[] itemCounts;
	private byte itemTotal;
	private int turnCount;
	/**
	 * Set when a skill's preconditions fail. State 7 then shows the reason, and the next confirm
	 * returns to the skill list instead of advancing rewards.
	 */
	private boolean conditionFailed = false;
	/**
	 * Skill an enemy is casting, looked up from the acting enemy's skillId at the first step of
	 * its skill turn.
	 */
	private Skill enemySkill;
	/**
	 * Command labels in menuIndex order; the command switch in onKey uses the same indices 0 to 5.
	 */
	private String[] menuLabels = { "攻击", "技能", "防御", "物品", "商店", "逃跑" };
	private Image[] battleImages;
	private Image[] portraitImages;
	private Image[] iconImages;
	private Image background;
	private Sprite deathSprite;
	private Image damageNumbers;
	private Image healNumbers;
	private Image statusNumbers;
	private Image[] popImages;
	private int originX;
	private int originY;
	private Font font;
	private Image barImage;
	private Image cardImage;
	private Image tileImage;
	private Image[] spriteImages;
	private Pair[] positions;
	/**
	 * Battle phase that render, update and onKey all branch on; as a public static it keeps its
	 * value across BattleScreen objects.
	 */
	public static byte state;
	/**
	 * Submenu of state 3: 1 command list, 2 skills, 3 items, 4 shop, 5 flee result. goBack and the
	 * -7 key return other submenus to 1.
	 */
	private static byte subState;
	/**
	 * Passed to setup. In the defeat flow a value of 0 opens the paid revive offer, and any other
	 * value goes straight to the title path.
	 */
	private int delay;
	/**
	 * Set by the -7 key so that update restarts the menu cursor's action 0 on the next frame.
	 */
	private boolean cursorReset;
	/**
	 * Position in the victory reward chain or in the defeat flow. onKey advances it by one per
	 * confirm of a shown message, and update puts it back to 0 when a chain finishes.
	 */
	static int rewardStep;
	/**
	 * Drop ids won in checkBattleEnd: goods, weapon and armor in that order, where 0 means nothing
	 * dropped in that slot.
	 */
	private int[] drops;
	private int goldReward;
	private int expReward;
	/**
	 * Text for the message box; null means there is nothing to show.
	 */
	public static String message = null;
	/**
	 * True while message has not yet been handed to the dialog. Each showText call is guarded by
	 * it and followed by setting it false, so a text opens once although update runs every frame;
	 * onKey sets it true again to let the next text open.
	 */
	private boolean messagePending = true;
	/**
	 * While true, update in state 7 only opens the pending message and skips the reward and defeat
	 * chains.
	 */
	public static boolean messageBlocking = false;
	/**
	 * fleeing makes render draw the flee result in submenu 5; fleeSuccess is rolled once when the
	 * flee starts and decides what the next confirm does.
	 */
	private boolean fleeSuccess;
	private boolean fleeing;
	private int introCounter;
	private String introText = "播放战斗开场动画";
	/**
	 * Screen effects run by drawBackdrop: while flashing is true the background is not drawn,
	 * screenFlash blanks it for a run of frames and screenBlink blanks it with short gaps.
	 */
	private boolean flashing = false;
	private int flashCounter;
	private boolean screenBlink = false;
	private boolean screenFlash = false;
	/**
	 * Two-phase animation counter for cursors; update reduces it to 0 or 1 in states 2 and 4, and
	 * render increments it.
	 */
	private int animFrame = 0;
	/**
	 * Top of the skill list, recomputed every frame by update while menuIndex is 1.
	 */
	private int skillListScrollY = originY + 64;
	/**
	 * Skill under the cursor in the skill list, with its description and cost text; onKey
	 * refreshes all three on opening the list and on every move.
	 */
	private Skill hoverSkill;
	private String skillCostText;
	private String hoverText;
	private int itemListScrollY = originY + 64;
	/**
	 * Hate at which the hate bar is full and the shown figure stops rising; the bar width is hate
	 * * 53 / maxHate.
	 */
	private int maxHate = 90000;
	/**
	 * Hate per party index and the display order derived from it, refreshed by checkBattleEnd
	 * whenever the battle goes on; drawBackdrop lists the hate icons in this order.
	 */
	private int[] roleHate = new int[3];
	private byte[] orderedPartyIndices = { 0, 1, 2 };
	/**
	 * Screen shake set by playSkill: shakeTick counts frames up to shakeDuration, shakeAmplitude
	 * shrinks by shakeDecay on even ticks, and shakeOffset is the vertical shift render gives the
	 * background.
	 */
	private int shakeTick;
	private int shakeDuration;
	private int shakeAmplitude;
	private int shakeDecay;
	private int shakeOffset;
	private int savedTargetY;
	private int savedTargetX;
	/**
	 * Sub-stage counters of the playback sequences: step is the main stage, subStep drives combos
	 * and wound ticks, and counterStep drives playCounter. Each goes back to 0 when its sequence
	 * ends.
	 */
	private int subStep;
	private int counterStep;
	/**
	 * Counter-attack state: counterDamage is the returned damage, counterReady the latched
	 * decision and counterX/counterY where the counter number starts.
	 */
	private int counterDamage;
	private boolean counterReady;
	/**
	 * When true, playCounter latches counterReady and the counter position at its first call;
	 * playAttack clears it for combos so the latch is skipped.
	 */
	private boolean counterInit = true;
	private int counterX;
	private int counterY;
	/**
	 * True on hero attacks and false on enemy attacks; it lets the no-counter path of playCounter
	 * zero a target whose hp does not exceed the hit.
	 */
	private boolean lethalPending;
	private int step;
	/**
	 * Party index of the joint-skill partner: 1 for mode 7 and 2 for mode 8.
	 */
	private int partnerIndex;
	/**
	 * Copy of the acting enemy's wound damage taken before its hp changes, so the popup can show
	 * it.
	 */
	private int woundDamage;
	/**
	 * Marks a mode 11 to 14 skill still in progress; while set, playSkill does not end the turn.
	 * For mode 11 the saved rates below hold the hero's own rates until playAttack step 8 restores
	 * them.
	 */
	private boolean specialSkillActive = false;
	private int savedComboRate;
	private int savedCritRate;
	private int savedHitRate;
	/**
	 * Damage of the current mode 9 skill hit, also used as the shown value for mode 5.
	 */
	private int skillDamage;
	/**
	 * Scratch count of non-zero popup values, used by drawDamagePopups to decide whether any popup
	 * is still showing.
	 */
	private int livePopups;
	/**
	 * Five popup slots of floating numbers: position, value and type, where type 0 drifts left on
	 * an arc, type 1 drifts right on the same arc and any other type rises 2 px a frame. A slot
	 * whose value is 0 is not drawn.
	 */
	private int[] popX;
	private int[] popY;
	/**
	 * popupsActive gates drawDamagePopups and is what the playback steps wait on; popDigits is the
	 * digit strip for the current batch.
	 */
	private boolean popupsActive = false;
	private Image popDigits;
	private int[] popValues;
	private int[] popTypes;
	/**
	 * Last status icon shown by showIcon. render draws it every frame for 1.7 s from its start.
	 */
	private Image shownIcon;
	private int shownIconX;
	private int shownIconY;
	private long shownIconTime;
	/**
	 * Per-frame moves for popup types 0 and 1, indexed by floatFrame 0 to 10. Over its 11 frames a
	 * popup moves 33 px sideways and ends 15 px higher: -12-9-5+0+5+9+12-9-5-1+0 = -15.
	 */
	private int[] floatDX = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	private int[] floatDY = { -12, -9, -5, 0, 5, 9, 12, -9, -5, -1, 0 };
	/**
	 * Frame index per popup slot into floatDX and floatDY; drawDamagePopups sets all five back to
	 * 0 when the popups end.
	 */
	private int[] floatFrame = new int[5];
	private int floatFrames = 10;
	/**
	 * Number of popup slots in use, from 1 to 5; callers set it before startPopups.
	 */
	private int popCount;
	/**
	 * Set by playAttack when the combo roll succeeds; step 4 then plays the two extra hits.
	 */
	private boolean comboHit = false;
	/**
	 * Index into enemyAlive of the enemy acting now; the enemy phase ends once it reaches
	 * enemyAlive.length.
	 */
	private int enemyTurn;
	/**
	 * Index into partyAlive of the hero an enemy targets, set back to 0 before the next enemy
	 * acts.
	 */
	private int heroTargetIndex;
	/**
	 * Damage of the current hero attack or enemy attack; 0 after a miss.
	 */
	private int damage;
	/**
	 * When true, the next enemy attack frame picks its target and damage; it stays false until
	 * that enemy finishes.
	 */
	private boolean pickTarget = true;
	/**
	 * An enemy's turn is either a skill or an attack, chosen once at its start; enemyCombo marks
	 * an attack that rolled a combo.
	 */
	private boolean enemyUsingSkill = false;
	private boolean enemyAttacking = false;
	private boolean enemyCombo = false;
	/**
	 * Index in partyAlive of an enemy skill's second target, the highest-hate hero other than the
	 * first.
	 */
	private int secondTargetIndex;
	private int comboDamage;
	/**
	 * Text shown in state 6.
	 */
	private String resultText = null;
	/**
	 * Screen points where the death sprite plays; a point with x or y equal to 0 is skipped.
	 */
	private boolean deathMarksActive = false;
	private int[] deathX = new int[5];
	private int[] deathY = new int[5];
	/**
	 * skillBaseDamage is the hero skill's damage before criticals; enemyDamage is an enemy skill's
	 * damage before the target's reductions.
	 */
	private int skillBaseDamage;
	private int enemyDamage;
	/**
	 * Caches filled by getLiveEnemies and getLivePartyRoles; every call to those methods replaces
	 * them.
	 */
	private Enemy[] enemyAlive;
	private Hero[] partyAlive;

	public BattleScreen() {
	}

	/**
	 * Draws one frame and, in state 5, also runs one stage of the current action, so the battle
	 * only advances while render is called.
	 */
	public final void render(Graphics graphics) {
		// The intro text carries introCounter; update moves on after ten counts.
		if (state == 1) {
			BaseCanvas.clearScreen(graphics, 0);
			graphics.setColor(255, 255, 255);
			DrawUtil.drawText(graphics, introText + introCounter,
					GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
			return;
		}
		if (state == 17) {
			BaseCanvas.clearScreen(graphics, 0);
			return;
		}

		// Layer order: background and units, then popup numbers, death marks and the last status
		// icon, then the overlay of the current phase.
		BaseCanvas.clearScreen(graphics, 0);
		drawBackdrop(graphics);
		drawDamagePopups(graphics);
		drawDeathMarks(graphics);
		DrawUtil.drawImageTimed(graphics, shownIcon, shownIconX, shownIconY, shownIconTime);

		switch (state) {
		case 2:
			graphics.setColor(0);
			DrawUtil.drawText(graphics, activeRole.name,
					GameData.screenWidth - GameData.font.stringWidth(activeRole.name) >> 1, 25, 36);
			// The cursor over the acting hero bobs by 2 px as animFrame alternates between 0 and
			// 1.
			if (roleCount > 0) {
				if (animFrame == 0) {
					graphics.drawImage(battleImages[8], activeRole.posX - 10, activeRole.posY - 65, 0);
				} else {
					graphics.drawImage(battleImages[8], activeRole.posX - 10, activeRole.posY - 63, 0);
				}
			}
			animFrame++;
			break;

		case 3:
			switch (subState) {
			case 1:
				drawPanel(graphics);
				graphics.drawImage(battleImages[0], originX + 67, originY + 62, 0);
				graphics.setColor(4007289);
				// Highlight rows are 16 px apart while the label strip is cut in 15 px rows; for
				// menuIndex 3 the bar sits at originY + 108 and the strip region starts at y 45.
				graphics.fillRect(originX + 46, originY + 60 + (menuIndex << 4), 75, 16);
				graphics.drawRegion(battleImages[1], 0, menuIndex * 15, 35, 15, 0, originX + 67,
						originY + 62 + menuIndex * 15, 20);
				graphics.setColor(0);
				DrawUtil.drawText(graphics, menuLabels[menuIndex],
						GameData.screenWidth - graphics.getFont().stringWidth(menuLabels[menuIndex]) >> 1, 4, 0);
				break;

			case 2:
				drawSkillMenu(graphics);
				break;

			case 3:
				drawItemMenu(graphics);
				break;

			case 4:
				GameData.shopMenu.render(graphics);
				break;

			// Flee result: render rewrites message every frame from fleeSuccess, and the next
			// confirm in onKey either leaves the battle or spends the turn.
			case 5:
				if (fleeing) {
					if (fleeSuccess) {
						message = "逃跑成功!";
						graphics.setColor(5847464);
						graphics.fillRect(60, 100, 100, 20);
						DrawUtil.drawPanel(graphics, 60, 100, 100, 20);
						DrawUtil.drawText(graphics, message, (GameData.screenWidth - font.stringWidth(message)) / 2, 102, 0);
					} else {
						message = "逃跑失败!";
						graphics.setColor(5847464);
						graphics.fillRect(60, 100, 100, 20);
						DrawUtil.drawPanel(graphics, 60, 100, 100, 20);
						DrawUtil.drawText(graphics, message, (GameData.screenWidth - font.stringWidth(message)) / 2, 102, 0);
					}
				}
				break;

			default:
				break;
			}
			break;

		// Target picking draws one cursor and hp bar per view slot.
		case 4:
			drawTargetCursors(graphics);
			break;

		case 5:
			// 画面震动
			if (shakeTick < shakeDuration) {
				shakeTick++;
				// Odd ticks shift by the amplitude and even ticks by twice it, then shrink it.
				// With duration 20, amplitude 10 and decay 3, ticks 1 and 2 give -10 and -20 and
				// leave amplitude 7 and decay 2; ticks 3 and 4 give -7 and -14 and leave amplitude
				// 5 and decay 1; the amplitude then drops by 1 every two ticks down to 0.
				if (shakeTick % 2 == 0) {
					shakeOffset = -shakeAmplitude << 1;
					if (shakeAmplitude > 0) {
						shakeAmplitude -= shakeDecay;
					}
					if (shakeDecay > 1) {
						shakeDecay--;
					}
				} else if (shakeTick % 2 == 1) {
					shakeOffset = -shakeAmplitude;
				}
			} else {
				// Once done, a duration of 0 keeps the shake idle until playSkill sets a new one.
				shakeDuration = 0;
				shakeOffset = 0;
			}
			// enemyPhase marks the enemies' turn; the hero-side branches below run only on the
			// heroes' turn.
			if (enemyPhase) {
				playEnemyTurn(graphics);
			} else if (usingItem) {
				// 使用物品
				switch (step) {
				// Item use: step 0 places the number above the target and plays the user's action
				// 0; steps 1 and 2 wait for that animation and then for the sprite effect.
				case 0:
					popX[0] = selectedTargets[0].posX + 5;
					popY[0] = selectedTargets[0].posY - 60;
					activeRole.animator.setAction(0);
					step = 1;
					break;

				case 1:
					if (activeRole.isAnimationDone()) {
						step = 2;
					}
					break;

				case 2:
					activeRole.updateStatusIcon();
					SpriteHolder.getInstance().draw(graphics, 3, 1, selectedTargets[0].posX, selectedTargets[0].posY);
					if (SpriteHolder.getInstance().checkFinished()) {
						step = 3;
					}
					break;

				// Applies the item by category. HP and MP stop at their maximum: hp 80 with
				// restore 50 and maxHp 100 gives 100. Category 3 sets fixed hp 100 and mp 50,
				// category 4 clears seal and wound on targetPool[targetIndex], and category 5 only
				// draws its text for this frame.
				case 3:
					switch (selectedItem.category) {
					case 1:
						DrawUtil.drawText(graphics, "+HP", selectedTargets[0].posX - 15, selectedTargets[0].posY - 60, 0);
						popValues[0] = selectedItem.hpRestore;
						popTypes[0] = 2;
						popCount = 1;
						startPopups(healNumbers, popValues, popX, popY, popTypes);
						if (selectedTargets[0].hp + selectedItem.hpRestore <= selectedTargets[0].maxHp) {
							selectedTargets[0].hp += selectedItem.hpRestore;
						} else {
							selectedTargets[0].hp = selectedTargets[0].maxHp;
						}
						break;

					case 2:
						DrawUtil.drawText(graphics, "+MP", selectedTargets[0].posX - 15, selectedTargets[0].posY - 60, 0);
						popValues[0] = selectedItem.mpRestore;
						popTypes[0] = 2;
						popCount = 1;
						startPopups(healNumbers, popValues, popX, popY, popTypes);
						if (selectedTargets[0].mp + selectedItem.mpRestore <= selectedTargets[0].maxMp) {
							selectedTargets[0].mp += selectedItem.mpRestore;
						} else {
							selectedTargets[0].mp = selectedTargets[0].maxMp;
						}
						break;

					case 3:
						selectedTargets[0].hp = 100;
						selectedTargets[0].mp = 50;
						break;

					case 4:
						DrawUtil.drawText(graphics, "解除异常状态", targetPool[targetIndex].posX - 15,
								targetPool[targetIndex].posY - 60, 0);
						targetPool[targetIndex].sealTurns = 0;
						targetPool[targetIndex].woundTurns = 0;
						break;

					case 5:
						DrawUtil.drawText(graphics, "+防御力100", targetPool[targetIndex].posX - 15,
								targetPool[targetIndex].posY - 60, 0);
						break;

					default:
						break;
					}
					step = 4;
					break;

				// One item is removed from the leader's stack only once the popup has ended, then
				// the list is rebuilt so counts and itemTotal match the bag.
				case 4:
					if (!popupsActive) {
						GameData.heroes[0].inventory.consumeStackable(selectedItem.id);
						buildItemList();
						step = 5;
					}
					break;

				// playWoundTick raises step to 6 once the user's wound damage, if any, has played.
				case 5:
					playWoundTick(graphics);
					break;

				// Final pose by hp: 0 plays action 8, 1 to 49 plays action 7, anything else action
				// 0. The turn then passes to the next ready hero, or to the enemies when none is
				// left.
				case 6:
					if (selectedTargets[0].hp == 0) {
						selectedTargets[0].playAction(8);
					} else if (selectedTargets[0].hp > 0 && selectedTargets[0].hp < 50) {
						selectedTargets[0].playAction(7);
					} else {
						selectedTargets[0].playAction(0);
					}
					activeRole.acted = true;
					animFrame = 0;
					skillIndex = 0;
					menuIndex = 0;
					turnCount++;
					waitCounter = 0;
					targetIndex = 0;
					step = 0;
					if (getActiveRoles().length == 0) {
						enemyPhase = true;
						state = 5;
						break;
					}
					state = 2;
					break;

				default:
					break;
				}
			} else if (usingSkill) {
				playSkill(graphics);
			} else {
				playAttack(graphics);
			}
			break;

		// The result text is redrawn every frame; with delay 0 the defeat text is also sent to the
		// dialog.
		case 6:
			graphics.setColor(255);
			DrawUtil.drawText(graphics, resultText, GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
			if (delay == 0) {
				resultText = "战斗失败";
				dialog.showText(resultText, false);
			}
			break;

		case 7:
			if (message != null) {
				dialog.drawMessage(graphics);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Per-frame logic outside playback: the intro count, the menu cursor and scrolling, leaving
	 * target picking, the message, reward and defeat chains of state 7, and staged loading in
	 * state 17. State 5 does nothing here because render runs it.
	 */
	public final void update() {
		switch (state) {
		case 1:
			introCounter++;
			setState((byte) -1);
			return;

		case 2:
			animFrame %= 2;
			return;

		case 3:
			// The cursor restarts its action 0 once after a step back, then switches to action 1
			// after playing past its last frame.
			if (cursorReset) {
				GameScreen.menuCursor.setAction(0);
				cursorReset = false;
			}
			if (GameScreen.menuCursor.getFrame() == GameScreen.menuCursor.lastFrame + 1) {
				GameScreen.menuCursor.setAction(1);
			}
			switch (menuIndex) {
			case 1:
				// The skill list pages by 4 entries of 17 px, which is 68 px. Example: skillIndex 5
				// is on page 1, so the list moves up 68 px.
				skillListScrollY = originY + 64 - skillIndex / 4 * 68;
				return;
			case 3:
				// Items page by 4 rows of 15 px: itemIndex 6 is on page 1, so the list moves up 60
				// px.
				itemListScrollY = originY + 64 - itemIndex / 4 * 60;
				break;
			default:
				break;
			}
			return;

		case 4:
			animFrame %= 2;
			// Confirm fills slot 0 last, so a multi-target pick stays here until every slot is
			// set. Entering state 5 resets the menu cursors for the next command.
			if (selectedTargets[0] != null) {
				setState((byte) 5);
				skillIndex = 0;
				subState = 1;
				itemIndex = 0;
				waitCounter = 0;
				targetIndex = 0;
				menuIndex = 0;
			}
			return;

		case 5:
			return;

		case 7:
			// Without a blocking message this handles the end of battle: victory when no enemy is
			// alive, defeat when no hero is.
			if (!messageBlocking) {
				if (enemyAlive.length == 0) {
					// 战斗胜利结算
					switch (step) {
					// Victory pose: every hero plays action 6, and step 1 waits for the leader's
					// animation before the rewards begin.
					case 0:
						for (int i = 0; i < GameData.heroes.length; i++) {
							System.out.println("i: " + i);
							GameData.heroes[i].animator.setAction(6);
						}
						step++;
						return;

					case 1:
						if (GameData.heroes[0].isAnimationDone()) {
							for (int i = 0; i < GameData.heroes.length; i++) {
								GameData.heroes[i].animator.setAction(0);
							}
							message = null;
							step++;
						}
						return;

					case 2:
						// Each reward case opens its text once and then waits for onKey's confirm
						// to raise rewardStep. Cases with nothing to show raise rewardStep
						// themselves on the same frame, with no confirm.
						if (messagePending) {
							switch (rewardStep) {
							// Drop slots 0 to 2 look up the name in the goods, weapon and cloth
							// tables and add the item to the leader's inventory; since this switch
							// runs only while messagePending is true, the add happens once.
							case 0:
								if (drops[rewardStep] != 0) {
									message = GameData.goodsTable.getGoods(drops[rewardStep]).name;
									GameData.heroes[0].inventory.addStackable(drops[rewardStep], 1);
									if (messagePending) {
										dialog.showText("得到:" + message, false);
									}
									messagePending = false;
									return;
								}
								message = null;
								rewardStep++;
								return;

							case 1:
								if (drops[rewardStep] != 0) {
									message = GameData.weaponTable.getWeapon(drops[rewardStep]).name;
									GameData.heroes[0].inventory.addWeapon(drops[rewardStep]);
									if (messagePending) {
										dialog.showText("得到:" + message, false);
									}
									messagePending = false;
									return;
								}
								message = null;
								rewardStep++;
								return;

							case 2:
								if (drops[rewardStep] != 0) {
									message = GameData.clothTable.getCloth(drops[rewardStep]).name;
									GameData.heroes[0].inventory.addUnique(drops[rewardStep], 1);
									if (messagePending) {
										dialog.showText("得到:" + message, false);
									}
									messagePending = false;
									return;
								}
								message = null;
								rewardStep++;
								return;

							// Gold and exp were already credited by checkBattleEnd; these cases
							// only report the averaged amounts.
							case 3:
								message = "获得金钱：" + goldReward;
								if (messagePending) {
									dialog.showText(message, false);
								}
								messagePending = false;
								return;

							case 4:
								message = "获得经验：" + expReward;
								if (messagePending) {
									dialog.showText(message, false);
								}
								messagePending = false;
								return;

							case 5:
								// One level is gained per step; exp above nextExp carries over.
								if (GameData.heroes[0].nextExp <= GameData.heroes[0].exp) {
									// Example: exp 130 with nextExp 100 gives one level and leaves
									// exp 30; the confirm then moves rewardStep on to the next
									// hero.
									GameData.heroes[0].level++;
									message = GameData.heroes[0].name + "到达"
											+ GameData.heroes[0].level + "级";
									GameData.heroes[0].exp -= GameData.heroes[0].nextExp;
									if (messagePending) {
										dialog.showText(message, false);
									}
									GameData.heroes[0].levelUp();
									messagePending = false;
									return;
								}
								rewardStep++;
								return;

							case 6:
								// Heroes 1 and 2 are checked only when the party is that large.
								if (GameData.heroes.length >= 2 && GameData.heroes[1].nextExp <= GameData.heroes[1].exp) {
									GameData.heroes[1].level++;
									message = GameData.heroes[1].name + "到达"
											+ GameData.heroes[1].level + "级";
									GameData.heroes[1].exp -= GameData.heroes[1].nextExp;
									if (messagePending) {
										dialog.showText(message, false);
									}
									GameData.heroes[1].levelUp();
									messagePending = false;
									return;
								}
								rewardStep++;
								return;

							case 7:
								if (GameData.heroes.length >= 3 && GameData.heroes[2].nextExp <= GameData.heroes[2].exp) {
									GameData.heroes[2].level++;
									message = GameData.heroes[2].name + "到达"
											+ GameData.heroes[2].level + "级";
									if (messagePending) {
										dialog.showText(message, false);
									}
									GameData.heroes[2].exp -= GameData.heroes[2].nextExp;
									GameData.heroes[2].levelUp();
									messagePending = false;
									return;
								}
								rewardStep++;
								return;

							// The training points themselves were added to each hero in
							// checkBattleEnd; an elite in the fight raises them from 50 to 100.
							case 8:
								if (!hasEliteEnemy()) {
									message = "获得历练值50";
								} else {
									message = "获得历练值100";
								}
								if (messagePending) {
									dialog.showText(message, false);
								}
								messagePending = false;
								return;

							case 9:
								if (partyAlive.length == 0) {
									message = "战斗失败!!";
								} else {
									message = "战斗胜利!!";
								}
								if (messagePending) {
									dialog.showText(message, false);
								}
								messagePending = false;
								return;

							// After the final text is confirmed, resetBattle returns to the field
							// and both counters go back to 0 for the next battle.
							case 10:
								message = null;
								resetBattle();
								rewardStep = 0;
								step = 0;
								return;

							default:
								return;
							}
						}
						return;

					default:
						break;
					}
					return;
				}
				if (partyAlive.length == 0) {
					// 战斗失败
					switch (rewardStep) {
					// rewardStep 0 shows the defeat text, and its confirm moves on to 1.
					case 0:
						message = "战斗失败";
						if (messagePending) {
							dialog.showText(message, false);
						}
						messagePending = false;
						return;

					case 1:
						// With delay 0 the purchase dialog for shop entry 7 is opened, and
						// rewardStep 2 runs once it closes. With any other delay rewardStep 3
						// goes back to the title.
						if (delay == 0) {
							System.out.println("死亡复活");
							GameScreen.confirmPurchase(7);
							rewardStep = 2;
							step = 0;
							return;
						}
						rewardStep = 3;
						step = 0;
						return;

					case 2:
						// A paid revive restores the whole party to full hp and mp and play
						// returns to state 2; otherwise rewardStep 3 goes back to the title.
						rewardStep = 0;
						if (!GameScreen.paySuccess) {
							rewardStep = 3;
							return;
						}
						for (int i = 0; i < party.length; i++) {
							party[i].hp = party[i].maxHp;
							party[i].mp = party[i].maxMp;
							party[i].acted = false;
							party[i].animator.setAction(0);
						}
						message = null;
						waitCounter = 0;
						skillIndex = 0;
						menuIndex = 0;
						step = 0;
						enemyTurn = 0;
						enemyPhase = false;
						state = 2;
						return;

					// Clears GameScreen's fade flags, releases the battle, and switches GameScreen
					// to gameState 8 with phase and subState 0; this overwrites the gameState 6
					// that resetBattle sets.
					case 3:
						rewardStep = 0;
						step = 0;
						GameScreen.fadingIn = false;
						GameScreen.fadingOut = false;
						resetBattle();
						GameScreen.gameState = 8;
						GameScreen.phase = 0;
						GameScreen.subState = 0;
						break;

					default:
						break;
					}
					return;
				}
				return;
			}
			// Reached only with messageBlocking set: a failed-condition or other blocking message
			// is opened once, and onKey clears the block on confirm.
			if (!conditionFailed && partyAlive.length != 0 && enemyAlive.length != 0) {
				if (message != null && messagePending) {
					dialog.showText(message, false);
				}
				messagePending = false;
				return;
			}
			if (message != null && messagePending) {
				dialog.showText(message, false);
			}
			messagePending = false;
			break;

		case 17:
			loadAssets();
			return;

		default:
			break;
		}
	}

	/**
	 * Must run before loadAssets, because its stages read party and allEnemies. The arrays
	 * are kept as given, not copied.
	 */
	public final void setup(int backgroundIndex, Hero[] heroes, Enemy[] enemies, int delay) {
		// Picks a random loading tip and wraps it to 170 px for the loading screen shown while
		// state 17 runs.
		GameScreen.loadingTip = DrawUtil.wrapText(
				GameScreen.loadingTexts[DrawUtil.randomInt(GameScreen.loadingTexts.length)], 170, GameData.font);
		this.backgroundIndex = backgroundIndex;
		this.delay = delay;
		party = heroes;
		allEnemies = enemies;
	}

	/**
	 * Does one loading stage per call, chosen by GameScreen.loadProgress; values with no case do
	 * nothing. Stages depend on earlier ones: 25 needs party from setup, 35 and 85 write into
	 * skillCounts made at 25, 50 to 65 fill arrays made at 45, and 75 and 80 need the positions
	 * made at 30.
	 */
	public final void loadAssets() {
		switch (GameScreen.loadProgress) {
		case 15:
			// Uses the death sprite held by GameData when there is one, else loads its own.
			deathSprite = GameData.deathSprite;
			if (deathSprite == null) {
				deathSprite = new Sprite("/xs.sprite", "/xs.png");
			}
			originX = GameData.panelX;
			originY = GameData.panelY;
			font = GameData.font;
			barImage = DrawUtil.loadImage("/ui/u0.png");
			cardImage = DrawUtil.loadImage("/ui/u1.png");
			tileImage = DrawUtil.loadImage("/ui/u6.png");
			spriteImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				spriteImages[i] = DrawUtil.loadImage("/ui/u" + (i + 28) + ".png");
			}
			return;

		case 25:
			skillCounts = new byte[3];
			buildItemList();
			popX = new int[5];
			popY = new int[5];
			popValues = new int[5];
			popTypes = new int[5];
			return;

		case 30:
			positions = new Pair[9];
			// Slot 0 is the (0,0) fallback, slots 1 to 3 hold heroes and slots 4 to 8 enemies, per
			// supported screen width; any other width leaves all nine slots null.
			if (GameData.screenWidth == 240) {
				positions[0] = new Pair(0, 0);
				positions[1] = new Pair(170, 160);
				positions[2] = new Pair(180, 195);
				positions[3] = new Pair(190, 235);
				positions[4] = new Pair(50, 160);
				positions[5] = new Pair(40, 195);
				positions[6] = new Pair(50, 235);
				positions[7] = new Pair(90, 160);
				positions[8] = new Pair(80, 200);
			} else if (GameData.screenWidth == 208) {
				positions[0] = new Pair(0, 0);
				positions[1] = new Pair(170, 100);
				positions[2] = new Pair(180, 120);
				positions[3] = new Pair(190, 140);
				positions[4] = new Pair(50, 100);
				positions[5] = new Pair(40, 120);
				positions[6] = new Pair(50, 140);
				positions[7] = new Pair(90, 115);
				positions[8] = new Pair(80, 135);
			} else if (GameData.screenWidth == 176) {
				positions[0] = new Pair(0, 0);
				positions[1] = new Pair(123, 85);
				positions[2] = new Pair(134, 110);
				positions[3] = new Pair(145, 140);
				positions[4] = new Pair(48, 85);
				positions[5] = new Pair(32, 110);
				positions[6] = new Pair(13, 140);
				positions[7] = new Pair(63, 100);
				positions[8] = new Pair(158, 125);
			} else if (GameData.screenWidth == 128) {
				positions[0] = new Pair(0, 0);
				positions[1] = new Pair(90, 50);
				positions[2] = new Pair(95, 70);
				positions[3] = new Pair(100, 90);
				positions[4] = new Pair(20, 50);
				positions[5] = new Pair(15, 70);
				positions[6] = new Pair(10, 90);
				positions[7] = new Pair(30, 60);
				positions[8] = new Pair(25, 80);
			}
			dialog = GameScreen.messageBox;
			return;

		case 35:
			// Counts each hero's non-zero skill ids: skillIds {3,0,7,0} count 2. Stage 85 recounts
			// from zero.
			for (int i = 0; i < GameData.heroes.length; i++) {
				for (int j = 0; j < GameData.heroes[i].skillIds.length; j++) {
					if (GameData.heroes[i].skillIds[j] != 0) {
						skillCounts[i]++;
					}
				}
			}
			return;

		case 45:
			battleImages = new Image[10];
			portraitImages = new Image[4];
			iconImages = new Image[4];
			popImages = new Image[7];
			return;

		case 50:
			for (int i = 0; i < 10; i++) {
				battleImages[i] = DrawUtil.loadImage("/ui/bm" + i + ".png");
			}
			return;

		case 55:
			for (int i = 0; i < 4; i++) {
				portraitImages[i] = DrawUtil.loadImage("/ui/bt" + (i + 1) + ".png");
				iconImages[i] = DrawUtil.loadImage("/ui/bx" + (i + 1) + ".png");
			}
			return;

		case 65:
			for (int i = 0; i < 7; i++) {
				popImages[i] = DrawUtil.loadImage("/pp" + (i + 1) + ".png");
			}
			return;

		case 70:
			background = DrawUtil.loadImage("/bg" + backgroundIndex + ".png");
			damageNumbers = DrawUtil.loadImage("/num02.png");
			healNumbers = DrawUtil.loadImage("/num03.png");
			DrawUtil.loadImage("/num05.png");
			statusNumbers = DrawUtil.loadImage("/num04.png");
			return;

		case 75:
			// Clears GameScreen's paused flag, then places each enemy by enemy count and index.
			if (GameScreen.paused) {
				GameScreen.paused = false;
			}
			for (int i = 0; i < allEnemies.length; i++) {
				Pair pair = getEnemyPosition(allEnemies.length, i);
				allEnemies[i].setPosition(pair.first, pair.second);
			}
			return;

		case 80:
			// Each hero gets its slot, becomes visible and starts in action 0 at the new spot.
			for (int i = 0; i < party.length; i++) {
				Pair pair = getPartyPosition(party.length, i);
				party[i].posX = pair.first;
				party[i].posY = pair.second;
				party[i].visible = true;
				party[i].animator.setPosition(pair.first, pair.second);
				party[i].animator.setAction(0);
			}
			return;

		case 85:
			for (int i = 0; i < GameData.heroes.length; i++) {
				skillCounts[i] = 0;
				for (int j = 0; j < GameData.heroes[i].skillIds.length; j++) {
					if (GameData.heroes[i].skillIds[j] != 0) {
						skillCounts[i]++;
					}
				}
			}
			return;

		case 90:
			return;

		case 95:
			// Picks the first ready hero as activeRole so state 2 has someone to draw, or starts
			// the enemy phase when nobody is ready.
			getActiveRoles();
			break;

		default:
			break;
		}
	}

	/**
	 * Packs the leader's first bag page into itemIds and itemCounts. Example: ids {0,5,0,9} with
	 * counts {0,2,0,1} give itemIds {5,9,0,0}, itemCounts {2,1,0,0} and itemTotal 2. The arrays
	 * are new on every call and sized to the full page.
	 */
	private void buildItemList() {
		itemTotal = 0;
		System.out.println("roles:" + party[0].roleId);
		itemIds = new byte[party[0].inventory.itemIds[0].length];
		itemCounts = new byte[party[0].inventory.itemIds[0].length];
		for (int i = 0; i < party[0].inventory.itemIds[0].length; i++) {
			if (party[0].inventory.itemIds[0][i] != 0) {
				itemIds[itemTotal] = party[0].inventory.itemIds[0][i];
				itemCounts[itemTotal] = party[0].inventory.counts[0][i];
				itemTotal++;
			}
		}
	}

	// -1 表示进入下一个状态
	private void setState(byte newState) {
		// With -1, states 2 to 5 move on by one, state 1 moves to 2 only once introCounter has
		// reached 10 (and resets it), and other states stay put; any other value is stored as it
		// is.
		if (newState == -1) {
			switch (state) {
			case 1:
				if (introCounter == 10) {
					introCounter = 0;
					state = 2;
					return;
				}
				break;

			case 2:
				state = 3;
				return;

			case 3:
				state = 4;
				return;

			case 4:
				state = 5;
				return;

			case 5:
				state = 6;
				return;

			case 17:
				return;

			default:
				return;
			}
		} else {
			state = newState;
		}
	}

	/**
	 * Steps one level back: from the command list to choosing the acting hero, from any other
	 * submenu to the command list, and from target picking to the menu with its current submenu.
	 */
	public static void goBack() {
		switch (state) {
		case 3:
			switch (subState) {
			case 1:
				state = 2;
				return;
			default:
				subState = 1;
				return;
			}
		case 4:
			state = 3;
			break;
		default:
			break;
		}
	}

	/**
	 * Handles one key press by state. -5 and KEY_NUM5 share the confirm branch, -2 and KEY_NUM8
	 * move forward, -1 and KEY_NUM2 move back; after the switch the -7 key steps back with goBack
	 * unless the shop is open.
	 */
	public final void onKey(int keyCode) {
		switch (state) {
		case 2:
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				// Confirm opens the command list: state 2 moves to 3 with submenu 1.
				setState((byte) -1);
				subState = 1;
				animFrame = 0;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Re-picks the acting hero with getActiveRoles; the previous hero's animator is
				// set 10 px right and down from its position, and the newly chosen one 10 px left
				// and up.
				activeRole.animator.setPosition(activeRole.posX + 10, activeRole.posY + 10);
				getActiveRoles();
				activeRole.animator.setPosition(activeRole.posX - 10, activeRole.posY - 10);
				break;
			case -1:
			case Canvas.KEY_NUM2:
				activeRole.animator.setPosition(activeRole.posX + 10, activeRole.posY + 10);
				activeRole.animator.setPosition(activeRole.posX - 10, activeRole.posY - 10);
				break;
			default:
				break;
			}
			break;

		case 3:
			// Every key in the menu clears both action flags, so the playback branch render picks
			// is set only by the confirms below.
			usingSkill = false;
			usingItem = false;
			switch (subState) {
			case 1:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					activeRole.sealTurns--;
					switch (menuIndex) {
					case 0:
						// Attack picks one live enemy: the view starts on the first one, and
						// setState(-1) moves from state 3 to 4.
						targetPool = getLiveEnemies();
						selectedTargets = new Unit[1];
						targetView = new Unit[1];
						targetView[0] = targetPool[0];
						targetCount = targetPool.length;
						setState((byte) -1);
						break;

					case 1:
						// Opening the skill list fills the hover text and cost for the entry at
						// skillIndex. The cost shows the flat mpCost or, when that is 0, the
						// percent of maxMp: 20 percent of 150 gives 30.
						if (skillCounts[findActiveIndex()] != 0) {
							hoverSkill = GameData.skillTable.getSkill(activeRole.skillIds[skillIndex]);
							// Skills 21-26 show no power figure in their description.
							if (21 <= hoverSkill.id && hoverSkill.id <= 26) {
								hoverText = hoverSkill.description + ",仇恨系数:"
										+ hoverSkill.hateFactor + "%";
							} else {
								hoverText = hoverSkill.description + hoverSkill.power
										+ hoverSkill.descTail + ",仇恨系数:" + hoverSkill.hateFactor
										+ "%";
							}
							if (hoverSkill.mpCost != 0) {
								skillCostText = hoverSkill.mpCost + "点";
							} else {
								skillCostText = (hoverSkill.mpCostPercent * activeRole.maxMp / 100) + "点";
							}
						}
						subState = 2;
						GameScreen.menuCursor.setAction(3);
						break;

					case 2:
						// Defend marks the hero and ends its turn without any playback.
						activeRole.defending = true;
						activeRole.acted = true;
						animFrame = 0;
						turnCount++;
						waitCounter = 0;
						skillIndex = 0;
						menuIndex = 0;
						if (!checkBattleEnd()) {
							if (getActiveRoles().length == 0) {
								enemyPhase = true;
								setState((byte) 5);
								break;
							}
							setState((byte) 2);
							break;
						}
						state = 7;
						break;

					case 3:
						buildItemList();
						subState = 3;
						GameScreen.menuCursor.setAction(3);
						break;

					case 4:
						// The shop gets a fresh menu screen and ShopMenu; while subState is 4
						// every key goes to the shop, and the -7 step back is skipped.
						GameScreen.menuScreen = new GameMenuScreen();
						GameData.shopMenu = new ShopMenu();
						GameData.shopMenu.open(4, 0);
						subState = 4;
						break;

					case 5:
						// Fleeing succeeds half the time unless an elite enemy is present, in
						// which case it fails; render shows the result until the next confirm.
						fleeing = true;
						if (!hasEliteEnemy()) {
							fleeSuccess = DrawUtil.chance(50);
						} else {
							fleeSuccess = false;
						}
						subState = 5;
						break;

					default:
						break;
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					// The command list wraps: past entry 5 it returns to 0, and above entry 0 it
					// goes to 5.
					if (menuIndex < 5) {
						menuIndex++;
						break;
					}
					menuIndex = 0;
					break;

				case -1:
				case Canvas.KEY_NUM2:
					if (menuIndex > 0) {
						menuIndex--;
						break;
					}
					menuIndex = 5;
					break;

				default:
					break;
				}
				break;

			case 2:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					if (skillCounts[findActiveIndex()] != 0) {
						conditionFailed = false;
						messageBlocking = false;
						currentSkill = GameData.skillTable.getSkill(activeRole.skillIds[skillIndex]);
						// Mode 7 needs the leader and party[1] to have enough mp, and party[1]
						// must be role 2, alive, and not yet acted this round.
						if (currentSkill.targetMode == 7) {
							if (party.length > 1) {
								if (party[0].mp >= currentSkill.mpCost && party[1].roleId == 2 && !party[1].isDead()
										&& party[1].mp >= currentSkill.mpCost && !party[1].acted) {
									usingSkill = true;
									beginSkill();
								} else {
									message = "条件不符合！";
									conditionFailed = true;
									messageBlocking = true;
									messagePending = true;
									state = 7;
								}
							} else {
								message = "条件不符合！";
								conditionFailed = true;
								messageBlocking = true;
								messagePending = true;
								state = 7;
							}
						} else if (currentSkill.targetMode == 8) {
							// Mode 8 works the same way with party[2], which must be role 3.
							if (party.length > 2) {
								if (party[0].mp >= currentSkill.mpCost && party[2].roleId == 3 && !party[2].isDead()
										&& party[2].mp >= currentSkill.mpCost && !party[2].acted) {
									usingSkill = true;
									beginSkill();
								} else {
									message = "条件不符合！";
									conditionFailed = true;
									messageBlocking = true;
									messagePending = true;
									state = 7;
								}
							} else {
								message = "条件不符合！";
								conditionFailed = true;
								messageBlocking = true;
								messagePending = true;
								state = 7;
							}
						} else if (currentSkill.targetMode != 14 && currentSkill.targetMode != 5) {
							// Every mode except the revives 5 and 14 lands here. effectType 5 also
							// needs hp of at least 30 percent of maxHp (maxHp 200 needs 60), since
							// playSkill takes that much hp; the rest need mp for both the flat and
							// the percent cost.
							if (currentSkill.effectType == 5) {
								if (activeRole.mp >= currentSkill.mpCost && activeRole.hp >= activeRole.maxHp * 0.3) {
									usingSkill = true;
									beginSkill();
								} else {
									message = "条件不符合！";
									conditionFailed = true;
									messageBlocking = true;
									messagePending = true;
									state = 7;
								}
							} else if (activeRole.mp >= currentSkill.mpCost
									&& currentSkill.mpCostPercent * activeRole.maxMp / 100 <= activeRole.mp) {
								usingSkill = true;
								beginSkill();
							} else {
								message = "没有足够的魔法！";
								conditionFailed = true;
								messageBlocking = true;
								messagePending = true;
								state = 7;
							}
						} else if (activeRole.mp >= currentSkill.mpCost && getDeadRoles().length != 0) {
							// Modes 5 and 14 need the flat mp cost and at least one dead hero.
							usingSkill = true;
							beginSkill();
						} else {
							message = "条件不符合！";
							conditionFailed = true;
							messageBlocking = true;
							messagePending = true;
							state = 7;
						}
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					conditionFailed = false;
					messageBlocking = false;
					// Moving through skills wraps within skillCounts of the acting hero and
					// refreshes the hover text and cost as on opening.
					if (skillIndex < skillCounts[findActiveIndex()] - 1) {
						skillIndex++;
					} else {
						skillIndex = 0;
					}
					if (skillCounts[findActiveIndex()] != 0) {
						hoverSkill = GameData.skillTable.getSkill(activeRole.skillIds[skillIndex]);
						if (21 <= hoverSkill.id && hoverSkill.id <= 26) {
							hoverText = hoverSkill.description + ",仇恨系数:"
									+ hoverSkill.hateFactor + "%";
						} else {
							hoverText = hoverSkill.description + hoverSkill.power
									+ hoverSkill.descTail + ",仇恨系数:" + hoverSkill.hateFactor
									+ "%";
						}
						if (hoverSkill.mpCost != 0) {
							skillCostText = hoverSkill.mpCost + "点";
						} else {
							skillCostText = (hoverSkill.mpCostPercent * activeRole.maxMp / 100) + "点";
						}
					}
					break;

				case -1:
				case Canvas.KEY_NUM2:
					conditionFailed = false;
					messageBlocking = false;
					if (skillIndex > 0) {
						skillIndex--;
					} else if (skillCounts[findActiveIndex()] != 0) {
						skillIndex = skillCounts[findActiveIndex()] - 1;
					}
					if (skillCounts[findActiveIndex()] != 0) {
						hoverSkill = GameData.skillTable.getSkill(activeRole.skillIds[skillIndex]);
						if (21 <= hoverSkill.id && hoverSkill.id <= 26) {
							hoverText = hoverSkill.description + ",仇恨系数:"
									+ hoverSkill.hateFactor + "%";
						} else {
							hoverText = hoverSkill.description + hoverSkill.power
									+ hoverSkill.descTail + ",仇恨系数:" + hoverSkill.hateFactor
									+ "%";
						}
						if (hoverSkill.mpCost != 0) {
							skillCostText = hoverSkill.mpCost + "点";
						} else {
							skillCostText = (hoverSkill.mpCostPercent * activeRole.maxMp / 100) + "点";
						}
					}
					break;

				default:
					break;
				}
				break;

			case 3:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					// An empty item list ignores confirm; otherwise beginItem either picks targets
					// or, for a flee item, shows the flee result.
					if (itemTotal != 0) {
						usingItem = true;
						beginItem();
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					if (itemIndex < itemTotal - 1) {
						itemIndex++;
						break;
					}
					itemIndex = 0;
					break;

				case -1:
				case Canvas.KEY_NUM2:
					if (itemIndex > 0) {
						itemIndex--;
						break;
					}
					if (itemTotal != 0) {
						itemIndex = itemTotal - 1;
					}
					break;

				default:
					break;
				}
				break;

			case 4:
				GameData.shopMenu.onKey(keyCode);
				return;

			case 5:
				switch (keyCode) {
				case -7:
				case -5:
				case Canvas.KEY_NUM5:
					fleeing = false;
					// A successful flee leaves the battle with no rewards; a failed one costs the
					// acting hero its turn.
					if (fleeSuccess) {
						message = null;
						resetBattle();
						break;
					}
					message = null;
					activeRole.acted = true;
					animFrame = 0;
					turnCount++;
					waitCounter = 0;
					skillIndex = 0;
					menuIndex = 0;
					step = 0;
					if (!checkBattleEnd()) {
						if (getActiveRoles().length == 0) {
							enemyPhase = true;
							setState((byte) 5);
						} else {
							setState((byte) 2);
						}
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			break;

		case 4:
			// Skill targeting can fill several slots. Confirm fills the last empty slot first,
			// then slot 1 of a three-slot pick, then slot 0, each from the view at that moment;
			// filling slot 0 makes update start playback.
			if (usingSkill) {
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					if (selectedTargets[selectedTargets.length - 1] == null) {
						selectedTargets[selectedTargets.length - 1] = targetView[selectedTargets.length - 1];
						break;
					}
					if (selectedTargets.length == 3 && selectedTargets[1] == null) {
						selectedTargets[1] = targetView[1];
						break;
					}
					if (selectedTargets[0] == null) {
						selectedTargets[0] = targetView[0];
					}
					break;

				// Moving forward shows consecutive candidates from targetIndex, wrapping to the
				// start of the pool: with 4 candidates, 3 slots and targetIndex 3 the view is pool
				// 3, 0, 1.
				case -2:
				case Canvas.KEY_NUM8:
					if (targetIndex < targetPool.length - 1) {
						targetIndex++;
					} else {
						targetIndex = 0;
					}
					if (selectedTargets.length == 1) {
						targetView[0] = targetPool[targetIndex];
						break;
					}
					if (selectedTargets.length == 2) {
						if (targetIndex < targetPool.length - 1) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex + 1];
							break;
						}
						targetView[0] = targetPool[targetIndex];
						targetView[1] = targetPool[0];
						break;
					}
					if (selectedTargets.length == 3) {
						if (targetIndex + 1 < targetPool.length - 1) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex + 1];
							targetView[2] = targetPool[targetIndex + 2];
						} else if (targetIndex < targetPool.length - 1) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex + 1];
							targetView[2] = targetPool[0];
						} else {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[0];
							targetView[2] = targetPool[1];
						}
					}
					break;

				// Moving back lists candidates downward from targetIndex and wraps to the end:
				// with 4 candidates, 3 slots and targetIndex 1 the view is pool 1, 0, 3.
				case -1:
				case Canvas.KEY_NUM2:
					if (targetIndex > 0) {
						targetIndex--;
					} else {
						targetIndex = targetPool.length - 1;
					}
					if (selectedTargets.length == 1) {
						targetView[0] = targetPool[targetIndex];
						break;
					}
					if (selectedTargets.length == 2) {
						if (targetIndex > 0) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex - 1];
							break;
						}
						targetView[0] = targetPool[targetIndex];
						targetView[1] = targetPool[targetPool.length - 1];
						break;
					}
					if (selectedTargets.length == 3) {
						if (targetIndex - 1 > 0) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex - 1];
							targetView[2] = targetPool[targetIndex - 2];
						} else if (targetIndex > 0) {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetIndex - 1];
							targetView[2] = targetPool[targetPool.length - 1];
						} else {
							targetView[0] = targetPool[targetIndex];
							targetView[1] = targetPool[targetPool.length - 1];
							targetView[2] = targetPool[targetPool.length - 2];
						}
					}
					break;

				default:
					break;
				}
				break;
			}
			// Items and plain attacks pick one target; confirm stores the candidate at targetIndex
			// directly.
			if (usingItem) {
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					selectedTargets[0] = targetPool[targetIndex];
					break;

				case -2:
				case Canvas.KEY_NUM8:
					if (targetIndex < targetCount - 1) {
						targetIndex++;
					} else {
						targetIndex = 0;
					}
					targetView[0] = targetPool[targetIndex];
					break;

				case -1:
				case Canvas.KEY_NUM2:
					if (targetIndex > 0) {
						targetIndex--;
					} else {
						targetIndex = targetCount - 1;
					}
					targetView[0] = targetPool[targetIndex];
					break;

				default:
					break;
				}
				break;
			}
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				selectedTargets[0] = targetPool[targetIndex];
				break;

			case -2:
			case Canvas.KEY_NUM8:
				if (targetIndex < targetCount - 1) {
					targetIndex++;
				} else {
					targetIndex = 0;
				}
				targetView[0] = targetPool[targetIndex];
				break;

			case -1:
			case Canvas.KEY_NUM2:
				if (targetIndex > 0) {
					targetIndex--;
				} else {
					targetIndex = targetCount - 1;
				}
				targetView[0] = targetPool[targetIndex];
				break;

			default:
				break;
			}
			break;

		case 6:
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				setState((byte) -1);
				break;
			default:
				break;
			}
			break;

		case 7:
			// Outside a failed condition, confirm either steps the reward chain or, when step is
			// 7, clears the message and resumes state 5 at step 8.
			if (!conditionFailed) {
				if (step != 7) {
					switch (keyCode) {
					case -5:
					case Canvas.KEY_NUM5:
						// Only a shown message is confirmed, so keys during the victory pose
						// skip no reward.
						if (rewardStep < 10 && !messagePending) {
							rewardStep++;
							messagePending = true;
						}
						break;
					default:
						break;
					}
					break;
				}
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					GameScreen.gameState = 7;
					messageBlocking = false;
					message = null;
					messagePending = true;
					step = 8;
					state = 5;
					break;
				default:
					break;
				}
				break;
			}
			// After a failed condition, confirm clears the message and returns to the skill list
			// in state 3.
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				GameScreen.gameState = 7;
				message = null;
				messageBlocking = false;
				conditionFailed = false;
				messagePending = true;
				state = 3;
				subState = 2;
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// 返回键
		if (keyCode == -7 && subState != 4) {
			// goBack changes state before skillIndex resets, and cursorReset makes update restart
			// the menu cursor animation.
			goBack();
			skillIndex = 0;
			cursorReset = true;
		}
	}

	/**
	 * Ends the battle and returns to the field. Heroes keep their stats but get at least 1 hp and
	 * no hate or status, battle arrays and images are dropped, sprites for heroes, pickups and
	 * creatures are rebuilt, the current map reloads, and GameScreen enters gameState 6 with music
	 * track 1.
	 */
	private void resetBattle() {
		goldReward = 0;
		expReward = 0;
		message = null;
		drops = null;
		// Only the leader is placed on the field, at GameData.returnX and returnY; the other
		// heroes are hidden.
		GameData.heroes[0].setPosition(GameData.returnX, GameData.returnY);
		for (int i = 1; i < GameData.heroes.length; i++) {
			GameData.heroes[i].visible = false;
		}
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].acted = false;
			GameData.heroes[i].hate = 0;
			// A fallen hero comes back with 1 hp.
			if (GameData.heroes[i].hp == 0) {
				GameData.heroes[i].hp = 1;
			}
			GameData.heroes[i].woundTurns = 0;
			GameData.heroes[i].sealTurns = 0;
			GameData.heroes[i].woundDamage = 0;
		}
		GameData.enemies = new Enemy[0];
		waitCounter = 0;
		targetIndex = 0;
		animFrame = 0;
		menuIndex = 0;
		skillIndex = 0;
		itemIndex = 0;
		// counterInit returns to true so the first counter check of the next battle latches again.
		counterInit = true;
		enemyPhase = false;
		enemyTurn = 0;
		step = 0;
		subStep = 0;
		party = null;
		dialog = null;
		targetPool = null;
		selectedTargets = null;
		targetView = null;
		skillCounts = null;
		itemIds = null;
		itemCounts = null;
		itemTotal = 0;
		popX = null;
		popY = null;
		popValues = null;
		floatFrame = null;
		popTypes = null;
		drops = null;
		floatDX = null;
		damageNumbers = null;
		healNumbers = null;
		statusNumbers = null;
		deathX = null;
		deathY = null;
		battleImages = null;
		portraitImages = null;
		iconImages = null;
		popImages = null;
		background = null;
		barImage = null;
		cardImage = null;
		tileImage = null;
		if (positions != null) {
			for (int i = 0; i < positions.length; i++) {
				positions[i] = null;
			}
		}
		positions = null;
		if (spriteImages != null) {
			for (int i = 0; i < spriteImages.length; i++) {
				spriteImages[i] = null;
			}
		}
		spriteImages = null;
		if (allEnemies != null) {
			for (int i = 0; i < allEnemies.length; i++) {
				// Enemy animators are released and the enemy array emptied; GameData.enemies was
				// already replaced with an empty array above.
				allEnemies[i].animator.release();
				allEnemies[i].animator = null;
				allEnemies[i] = null;
			}
		}

		// Hero animators are released and each hero gets a new field sprite named after its
		// roleId; role 2 uses h4 when GameScreen.weaponLevel is 2.
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].animator.release();
			GameData.heroes[i].animator = null;
			if (GameData.heroes[i].roleId == 2 && GameScreen.weaponLevel == 2) {
				GameData.heroes[i].sprite = new Sprite("/h4.sprite", "/h4.png");
			} else {
				GameData.heroes[i].sprite = new Sprite(
						"/h" + GameData.heroes[i].roleId + ".sprite",
						"/h" + GameData.heroes[i].roleId + ".png");
			}
		}

		// 同类型 NPC 共用一个精灵
		byte[][] loadedNpcs = new byte[GameData.pickups.length][2];
		// Row i records the kind and index of a pickup that loaded its own sprite, and a later
		// pickup of the same kind takes that sprite. Example kinds {7, 3, 7}: pickup 0 loads n7,
		// pickup 1 loads n3, and pickup 2 reuses pickup 0's sprite. Each pickup still sets its own
		// action on it.
		for (int i = 0; i < GameData.pickups.length; i++) {
			// kindByte 30 always gets its own h4 sprite and is never shared.
			if (GameData.pickups[i].kindByte != 30) {
				for (int j = 0; j < loadedNpcs.length; j++) {
					if (GameData.pickups[i].kindByte == loadedNpcs[j][0]) {
						GameData.pickups[i].sprite = GameData.pickups[loadedNpcs[j][1]].sprite;
						GameData.pickups[i].sprite.setAction(GameData.pickups[i].action);
					}
				}
				if (GameData.pickups[i].sprite == null) {
					GameData.pickups[i].sprite = new Sprite(
							"/n" + GameData.pickups[i].kindByte + ".sprite",
							"/n" + GameData.pickups[i].kindByte + ".png");
					GameData.pickups[i].sprite.setAction(GameData.pickups[i].action);
					loadedNpcs[i][1] = (byte) i;
					loadedNpcs[i][0] = GameData.pickups[i].kindByte;
				}
			} else {
				GameData.pickups[i].sprite = new Sprite("/h4.sprite", "/h4.png");
			}
		}
		for (int i = 0; i < loadedNpcs.length; i++) {
			loadedNpcs[i] = null;
		}

		byte[][] loadedObjects = new byte[GameData.creatures.length][2];
		// Creatures share sprites by kindId in the same way, without setting an action.
		for (int i = 0; i < GameData.creatures.length; i++) {
			for (int j = 0; j < loadedObjects.length; j++) {
				if (GameData.creatures[i].kindId == loadedObjects[j][0]) {
					GameData.creatures[i].sprite = GameData.creatures[loadedObjects[j][1]].sprite;
				}
			}
			if (GameData.creatures[i].sprite == null) {
				GameData.creatures[i].sprite = new Sprite(
						"/n" + GameData.creatures[i].kindId + ".sprite",
						"/n" + GameData.creatures[i].kindId + ".png");
				loadedObjects[i][1] = (byte) i;
				loadedObjects[i][0] = GameData.creatures[i].kindId;
			}
		}
		for (int i = 0; i < loadedObjects.length; i++) {
			loadedObjects[i] = null;
		}

		// The map reloads from mapPath plus the current mapId, and System.gc runs once the battle
		// references are dropped.
		GameData.gameMap.load(GameData.mapPath + GameData.gameMap.mapId + ".map");
		System.gc();
		// GameScreen resumes in gameState 6 with subState 1; the defeat path overwrites this with
		// its own state.
		GameScreen.phase = 0;
		GameScreen.gameState = 6;
		GameScreen.subState = 1;
		GameScreen.music.play(1);
	}

	/**
	 * Draws the background, the units and, on the hero turn, the acting hero's status panel. The
	 * acting side is drawn last: enemies before heroes on the hero turn, and after them on the
	 * enemy turn.
	 */
	private void drawBackdrop(Graphics graphics) {
		// While flashing, the background is skipped and the cleared screen shows; shakeOffset
		// moves it vertically.
		if (!flashing) {
			graphics.drawImage(background, 0, shakeOffset, 20);
			graphics.setColor(5847464);
		}
		// A flash blanks the background for 15 frames. A blink also counts to 15 but clears
		// flashing on counts 5, 10 and 15, so the background returns on the frame after each of
		// those.
		if (screenFlash && flashCounter < 15) {
			flashCounter++;
			flashing = true;
		} else if (!screenBlink) {
			flashCounter = 0;
			flashing = false;
			screenFlash = false;
		}
		if (screenBlink && flashCounter < 15) {
			flashCounter++;
			flashing = true;
			if (flashCounter % 5 == 0) {
				flashing = false;
			} else {
				flashing = true;
			}
		} else if (!screenFlash) {
			flashCounter = 0;
			flashing = false;
			screenBlink = false;
		}
		if (!enemyPhase) {
			for (int i = 0; i < allEnemies.length; i++) {
				if (!allEnemies[i].isDefeated()) {
					allEnemies[i].draw(graphics);
				}
			}
			// enemyAlive is filled on first use here, because getLiveEnemies also stores the
			// cache.
			if (enemyAlive == null) {
				getLiveEnemies();
			}
			if (enemyAlive.length != 0) {
				for (int i = 0; i < party.length; i++) {
					if (party[i].roleId == activeRoleId) {
						// 底部状态栏
						graphics.setColor(5847464);
						graphics.fillRect(0, 255, 240, 65);
						DrawUtil.drawPanel(graphics, 0, 255, 240, 65);
						graphics.drawImage(battleImages[2], 150, 250, 0);
						graphics.fillRect(0, 0, GameData.screenWidth, 30);
						DrawUtil.drawPanel(graphics, 0, 0, GameData.screenWidth, 30);
						// Hate list in orderedPartyIndices order, shown between 0 and maxHate:
						// negative hate reads 0, and 95000 reads 90000.
						for (int j = 0; j < party.length; j++) {
							graphics.drawImage(iconImages[party[orderedPartyIndices[j]].roleId - 1], 180, 260 + j * 20, 0);
							if (party[orderedPartyIndices[j]].hate >= maxHate) {
								DrawUtil.drawDigits(graphics, maxHate, 205, 260 + j * 20, statusNumbers, 6, 7, 20);
							} else if (party[orderedPartyIndices[j]].hate >= 0) {
								DrawUtil.drawDigits(graphics, party[orderedPartyIndices[j]].hate, 205, 260 + j * 20,
										statusNumbers, 6, 7, 20);
							} else {
								DrawUtil.drawDigits(graphics, 0, 205, 260 + j * 20, statusNumbers, 6, 7, 20);
							}
							graphics.drawImage(battleImages[4], 176, 258 + j * 20, 0);
						}

						graphics.setColor(16766976);
						graphics.setFont(font);
						DrawUtil.drawText(graphics, "血", 70, 260, 0);
						DrawUtil.drawText(graphics, "内", 70, 280, 0);
						DrawUtil.drawText(graphics, "仇", 70, 300, 0);
						for (int j = 0; j < 15; j++) {
							graphics.drawImage(portraitImages[party[i].roleId - 1], 0,
									GameData.screenHeight - portraitImages[i].getHeight(), 20);
						}
						// hp and mp are clamped to their maxima while drawing, which also bounds
						// the bar widths.
						if (party[i].hp > party[i].maxHp) {
							party[i].hp = party[i].maxHp;
						}
						if (party[i].mp > party[i].maxMp) {
							party[i].mp = party[i].maxMp;
						}
						BaseCanvas.drawImageRegion(barImage, 0, 0, 53, 10, 100, 265, 0, graphics);
						// Bars are 53 px wide and scale by value: hp 30 of maxHp 120 gives 30 * 53
						// / 120 = 13 px. The hate bar uses maxHate the same way.
						BaseCanvas.drawImageRegion(barImage, 0, 10, party[i].hp * 53 / party[i].maxHp, 8, 100, 266, 0, graphics);
						DrawUtil.drawDigits(graphics, party[i].hp, 124, 267, statusNumbers, 6, 7, 24);
						DrawUtil.drawDigits(graphics, party[i].maxHp, 127, 267, statusNumbers, 6, 7, 20);
						BaseCanvas.drawImageRegion(barImage, 0, 0, 53, 10, 100, 285, 0, graphics);
						BaseCanvas.drawImageRegion(barImage, 0, 18, party[i].mp * 53 / party[i].maxMp, 8, 100, 286, 0, graphics);
						DrawUtil.drawDigits(graphics, party[i].mp, 124, 287, statusNumbers, 6, 7, 24);
						DrawUtil.drawDigits(graphics, party[i].maxMp, 127, 287, statusNumbers, 6, 7, 20);
						BaseCanvas.drawImageRegion(barImage, 0, 0, 53, 10, 100, 305, 0, graphics);
						BaseCanvas.drawImageRegion(barImage, 0, 26, party[i].hate * 53 / maxHate, 8, 100, 306, 0, graphics);
						if (party[i].hate >= maxHate) {
							DrawUtil.drawDigits(graphics, maxHate, 120, 309, statusNumbers, 6, 7, 20);
						} else if (party[i].hate >= 0) {
							DrawUtil.drawDigits(graphics, party[i].hate, 120, 307, statusNumbers, 6, 7, 20);
						} else {
							DrawUtil.drawDigits(graphics, 0, 120, 309, statusNumbers, 6, 7, 20);
						}
						graphics.setColor(16728128);
						// Seal and wound markers share one spot, so with both the wound mark is
						// drawn over the seal.
						if (party[i].sealTurns > 0) {
							DrawUtil.drawText(graphics, "封", 10, 280, 20);
						}
						if (party[i].woundTurns > 0) {
							DrawUtil.drawText(graphics, "伤", 10, 280, 20);
						}
					}
				}
			}
		}
		graphics.setFont(GameData.font);
		for (int i = 0; i < party.length; i++) {
			party[i].draw(graphics, 0, 0);
		}
		if (enemyPhase) {
			for (int i = 0; i < allEnemies.length; i++) {
				if (!allEnemies[i].isDefeated()) {
					allEnemies[i].draw(graphics);
				}
			}
		}
	}

	/**
	 * Draws the menu frame shared by the command, skill and item views, then paints and advances
	 * the shared menu cursor, so the cursor animates only while a panel is drawn.
	 */
	private void drawPanel(Graphics graphics) {
		graphics.setColor(5847464);
		graphics.fillRect(originX + 43, originY + 54, 80, 115);
		graphics.drawImage(cardImage, originX + 83, originY + 34, 20);
		graphics.drawRegion(cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), Sprite.TRANS_MIRROR, 40 + originX, originY + 34,
				20);
		for (int i = 0; i < 9; i++) {
			graphics.drawImage(tileImage, originX + 40, originY + 57 + i * 10, 20);
			graphics.drawImage(tileImage, (originX + 126) - 7, originY + 57 + i * 10, 20);
		}
		for (int j = 0; j < 7; j++) {
			graphics.drawRegion(tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), 5, (originX + 43)
					+ j * 10, 163 + originY, 20);
		}
		graphics.drawRegion(battleImages[6], 0, 0, battleImages[6].getWidth(), battleImages[6].getHeight(), Sprite.TRANS_MIRROR,
				originX + 40, 147 + originY, 20);
		graphics.drawImage(battleImages[6], originX + 113, originY + 147, 20);
		GameScreen.menuCursor.paint(graphics, originX + 70, originY + 35);
		GameScreen.menuCursor.nextFrame();
	}

	/**
	 * Returns the party index whose roleId equals activeRoleId, or -1 when no hero has it.
	 */
	private int findActiveIndex() {
		for (int i = 0; i < party.length; i++) {
			if (party[i].roleId == activeRoleId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The 68 px clip shows four 17 px rows, so with the scroll from update only the page holding
	 * skillIndex is visible. Names are centred on originX + 83, and the highlighted one is redrawn
	 * in white over its row.
	 */
	private void drawSkillMenu(Graphics graphics) {
		drawPanel(graphics);
		graphics.setColor(16766976);
		graphics.setFont(font);
		graphics.setClip(originX + 34, originY + 64, 87, 68);
		if (skillCounts[findActiveIndex()] != 0) {
			hoverSkill = GameData.skillTable.getSkill(activeRole.skillIds[skillIndex]);
			for (int i = 0; i < skillCounts[findActiveIndex()]; i++) {
				DrawUtil.drawText(graphics, GameData.skillTable.getSkill(activeRole.skillIds[i]).name, (originX + 83)
						- font.stringWidth(GameData.skillTable.getSkill(activeRole.skillIds[i]).name) / 2, skillListScrollY + i * 17, 0);
			}
			graphics.setColor(16777215);
			DrawUtil.drawText(graphics, hoverSkill.name, (originX + 83) - font.stringWidth(hoverSkill.name) / 2,
					skillListScrollY + skillIndex * 17, 0);
			DrawUtil.drawWrappedText(graphics, hoverText, 25, 6, 200, 30);
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			graphics.drawImage(battleImages[3], originX + 53, originY + 127, 0);
			graphics.setColor(0);
			DrawUtil.drawText(graphics, skillCostText, originX + 80, originY + 139, 0);
		}
	}

	/**
	 * Same layout with 15 px rows and a 60 px clip, four rows per page, and counts at originX +
	 * 105. An empty list holds only zero ids, so nothing is drawn.
	 */
	private void drawItemMenu(Graphics graphics) {
		drawPanel(graphics);
		graphics.setColor(16766976);
		graphics.setFont(font);
		graphics.setClip(48 + originX, originY + 67, 90, 60);
		if (itemIds[itemIndex] != 0) {
			for (int i = 0; i < itemTotal; i++) {
				DrawUtil.drawText(graphics, GameData.goodsTable.getGoods(itemIds[i]).name, (originX + 75)
						- font.stringWidth(GameData.goodsTable.getGoods(itemIds[i]).name) / 2, itemListScrollY + i * 15, 0);
				DrawUtil.drawText(graphics, String.valueOf(itemCounts[i]), originX + 105, itemListScrollY + i * 15, 0);
			}
			graphics.setColor(16777215);
			DrawUtil.drawText(graphics, GameData.goodsTable.getGoods(itemIds[itemIndex]).name, (originX + 75)
					- font.stringWidth(GameData.goodsTable.getGoods(itemIds[itemIndex]).name) / 2,
					itemListScrollY + itemIndex * 15, 0);
			DrawUtil.drawText(graphics, String.valueOf(itemCounts[itemIndex]), originX + 105,
					itemListScrollY + itemIndex * 15, 0);
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			DrawUtil.drawWrappedText(graphics, GameData.goodsTable.getGoods(itemIds[itemIndex]).summary, 25, 5, 200, 20);
		}
	}

	/**
	 * Draws a 35 px hp bar above the unit and its name at the top centre. The width goes through a
	 * percentage: hp 45 of 120 gives 37 percent, then 37 * 35 / 100 = 12 px. Full or higher hp
	 * draws the full width.
	 */
	private void drawHpBar(Graphics graphics, Unit unit) {
		BaseCanvas.drawImageRegion(barImage, 0, 0, 35, 8, unit.posX - 20, unit.posY - 60, 0, graphics);
		graphics.setColor(0);
		DrawUtil.drawText(graphics, unit.name, GameData.screenWidth - GameData.font.stringWidth(unit.name) >> 1, 25, 36);
		if (unit.hp < unit.maxHp) {
			BaseCanvas.drawImageRegion(barImage, 0, 8, unit.hp * 100 / unit.maxHp * 35 / 100, 6, unit.posX - 20,
					unit.posY - 60, 0, graphics);
			return;
		}
		BaseCanvas.drawImageRegion(barImage, 0, 8, 35, 6, unit.posX - 20, unit.posY - 60, 0, graphics);
	}

	/**
	 * Draws a cursor and hp bar per view slot; slots not yet chosen drop 1 px when animFrame is 1,
	 * while chosen slots stay still.
	 */
	private void drawTargetCursors(Graphics graphics) {
		for (int i = 0; i < targetView.length; i++) {
			if (selectedTargets[i] == null && animFrame != 0) {
				graphics.drawImage(battleImages[8], targetView[i].posX - 10, targetView[i].posY - 64, 0);
				drawHpBar(graphics, targetView[i]);
			} else {
				graphics.drawImage(battleImages[8], targetView[i].posX - 10, targetView[i].posY - 65, 0);
				drawHpBar(graphics, targetView[i]);
			}
		}
		animFrame++;
	}

	// 当前角色受伤状态的持续伤害
	private void playWoundTick(Graphics graphics) {
		// Each call does one sub-stage for the acting hero: take the wound damage, play the effect
		// until it and the popups end, show the number, wait for it, then reset party positions,
		// spend one wound turn and raise step. With no wound it resets positions and raises step
		// at once.
		if (activeRole.woundTurns > 0) {
			switch (subStep) {
			case 0:
				// A wound leaves at least 1 hp: hp 8 against woundDamage 10 leaves 1.
				if (activeRole.hp > activeRole.woundDamage) {
					activeRole.hp -= activeRole.woundDamage;
				} else {
					activeRole.hp = 1;
				}
				subStep = 1;
				return;

			case 1:
				SpriteHolder.getInstance().draw(graphics, activeRoleId, 2, activeRole.posX, activeRole.posY);
				DrawUtil.drawImageTimed(graphics, popImages[3], activeRole.posX, activeRole.posY - 40,
						System.currentTimeMillis());
				if (!popupsActive && SpriteHolder.getInstance().checkFinished()) {
					subStep = 2;
					popX[0] = activeRole.posX;
					popY[0] = activeRole.posY;
					popValues[0] = activeRole.woundDamage;
					popTypes[0] = 1;
					popCount = 1;
					startPopups(damageNumbers, popValues, popX, popY, popTypes);
					return;
				}
				return;

			case 2:
				if (!popupsActive) {
					subStep = 3;
					return;
				}
				return;

			case 3:
				for (int i = 0; i < party.length; i++) {
					Pair pair = getPartyPosition(party.length, i);
					party[i].setPosition(pair.first, pair.second);
					party[i].updateStatusIcon();
				}
				activeRole.woundTurns--;
				subStep = 0;
				step++;
				break;

			default:
				break;
			}
			return;
		}
		for (int i = 0; i < party.length; i++) {
			Pair pair = getPartyPosition(party.length, i);
			party[i].setPosition(pair.first, pair.second);
			party[i].updateStatusIcon();
		}
		step++;
	}

	// 普通攻击后的反击
	private void playCounter(Graphics graphics, Unit attacker, Unit target, int hitDamage) {
		// The latch reads target.canCounter and the attacker's position once per exchange and is
		// released when the exchange ends, so the counter decision is made at the first call.
		if (counterInit) {
			counterReady = target.canCounter();
			counterX = attacker.posX;
			counterY = attacker.posY - 20;
			counterInit = false;
		}
		// A counter needs a ready target that survives the hit and a hit above 0. It deals
		// hitDamage * counterRate / 100 to the attacker, leaving at least 1 hp: a 40 hit at rate
		// 50 returns 20. The main hit itself is applied by the caller afterwards.
		if (counterReady && target.hp - hitDamage > 0 && hitDamage > 0) {
			switch (counterStep) {
			case 0:
				counterDamage = hitDamage * target.counterRate / 100;
				if (attacker.hp > counterDamage) {
					attacker.hp -= counterDamage;
				} else {
					attacker.hp = 1;
				}
				popX[1] = counterX;
				popY[1] = counterY;
				popValues[1] = counterDamage;
				// The counter number takes the opposite drift of the main number, so the two move
				// apart.
				if (popTypes[0] == 0) {
					popTypes[1] = 1;
				} else {
					popTypes[1] = 0;
				}
				popCount = 2;
				counterStep = 1;
				return;

			case 1:
				SpriteHolder.getInstance().draw(graphics, 4, 5, counterX, counterY - 20);
				DrawUtil.drawImageTimed(graphics, popImages[2], counterX, counterY - 20, System.currentTimeMillis());
				attacker.animator.setAction(2);
				target.animator.setAction(2);
				if (SpriteHolder.getInstance().checkFinished()) {
					counterStep = 2;
					startPopups(damageNumbers, popValues, popX, popY, popTypes);
					return;
				}
				return;

			case 2:
				if (!popupsActive) {
					counterStep = 3;
					return;
				}
				return;

			case 3:
				for (int i = 0; i < party.length; i++) {
					Pair pair = getPartyPosition(party.length, i);
					party[i].setPosition(pair.first, pair.second);
					party[i].updateStatusIcon();
				}
				for (int i = 0; i < allEnemies.length; i++) {
					Pair pair = getEnemyPosition(allEnemies.length, i);
					allEnemies[i].setPosition(pair.first, pair.second);
					allEnemies[i].animator.setAction(0);
				}
				counterReady = false;
				counterInit = true;
				counterStep = 0;
				step++;
				break;

			default:
				break;
			}
			return;
		}
		// No counter: the main number starts, and on a hero attack a hit of at least the target's
		// hp zeroes it here and plays the death mark.
		switch (counterStep) {
		case 0:
			popCount = 1;
			startPopups(damageNumbers, popValues, popX, popY, popTypes);
			if (lethalPending && selectedTargets[0].hp <= hitDamage) {
				deathX[0] = selectedTargets[0].posX;
				deathY[0] = selectedTargets[0].posY;
				startDeathMarks(deathX, deathY);
				startPopups(damageNumbers, popValues, popX, popY, popTypes);
				selectedTargets[0].hp = 0;
			}
			counterStep = 1;
			return;

		case 1:
			for (int i = 0; i < party.length; i++) {
				Pair pair = getPartyPosition(party.length, i);
				party[i].setPosition(pair.first, pair.second);
				party[i].updateStatusIcon();
			}
			for (int i = 0; i < allEnemies.length; i++) {
				Pair pair = getEnemyPosition(allEnemies.length, i);
				allEnemies[i].setPosition(pair.first, pair.second);
				allEnemies[i].animator.setAction(0);
			}
			if (!popupsActive) {
				counterStep = 2;
				return;
			}
			break;

		case 2:
			counterReady = false;
			counterInit = true;
			counterStep = 0;
			step++;
			break;

		default:
			break;
		}
	}

	// 技能释放流程
	private void playSkill(Graphics graphics) {
		// Modes below 11, other than the joint modes 7 and 8, run the staged sequence here; modes
		// 11 to 16 go through the switch further down, and 7 and 8 through the joint branch at the
		// end.
		if (currentSkill.targetMode != 7 && currentSkill.targetMode != 8) {
			if (currentSkill.targetMode < 11) {
				switch (step) {
				case 0:
					if (currentSkill.id == 17) {
						step = 1;
					}
					step = 1;
					return;

				case 1:
					// Cast pose 5, skill exp for the slot holding this skill, and the base damage:
					// randomDamage 80 with power 150 gives 120.
					activeRole.animator.setAction(5);
					// skillSlot becomes the last slot whose id equals currentSkill.id; with no
					// match it keeps its old value.
					for (int i = 0; i < activeRole.skillIds.length; i++) {
						if (activeRole.skillIds[i] == currentSkill.id) {
							activeRole.skillSlot = i;
						}
					}
					// Skill exp grows by 10 at level 0, 9 at level 1 and 8 at level 2; level 3 is the top.
					switch (activeRole.skillLevels[activeRole.skillSlot]) {
					case 0:
						activeRole.skillExp[activeRole.skillSlot] += 10;
						break;
					case 1:
						activeRole.skillExp[activeRole.skillSlot] += 9;
						break;
					case 2:
						activeRole.skillExp[activeRole.skillSlot] += 8;
						break;
					case 3:
						activeRole.skillExp[activeRole.skillSlot] = activeRole.skillExp[activeRole.skillSlot];
						break;
					case 4:
						activeRole.skillExp[activeRole.skillSlot] = activeRole.skillExp[activeRole.skillSlot];
						break;
					default:
						break;
					}
					skillBaseDamage = activeRole.randomDamage() * currentSkill.power / 100;
					step = 2;
					return;

				case 2:
					if (activeRole.isAnimationDone()) {
						// Screen effect 1 starts a shake of 20 ticks with amplitude 10 and decay
						// 3; effects 2 and 3 start a blink or a flash, both run by drawBackdrop.
						if (currentSkill.screenEffect == 1) {
							shakeTick = 0;
							shakeDuration = 20;
							shakeAmplitude = 10;
							shakeDecay = 3;
						} else if (currentSkill.screenEffect == 2) {
							screenBlink = true;
						} else if (currentSkill.screenEffect == 3) {
							screenFlash = true;
						}
						activeRole.animator.setFrame(0);
						activeRole.animator.setAction(0);
						step = 3;
						return;
					}
					return;

				case 3:
					for (int i = 0; i < selectedTargets.length; i++) {
						SpriteHolder.getInstance().draw(graphics, activeRoleId, currentSkill.animId,
								selectedTargets[i].posX, selectedTargets[i].posY);
						// Support modes 4, 5, 6 and 10 play the effect without the targets' hit
						// pose.
						if (currentSkill.targetMode != 4 && currentSkill.targetMode != 5 && currentSkill.targetMode != 10
								&& currentSkill.targetMode != 6) {
							selectedTargets[i].animator.setAction(2);
						}
					}
					if (SpriteHolder.getInstance().checkFinished()) {
						for (int i = 0; i < selectedTargets.length; i++) {
							selectedTargets[i].animator.setAction(0);
						}
						step = 4;
						return;
					}
					return;

				case 4:
					// Applies the skill to each target by mode; popup positions sit 20 px above
					// each target.
					popCount = selectedTargets.length;
					for (int i = 0; i < selectedTargets.length; i++) {
						popX[i] = selectedTargets[i].posX;
						popY[i] = selectedTargets[i].posY - 20;
						// Mode 9 rolls fresh damage without power and adds 140 percent of it as
						// hate, so 50 damage adds 70. It changes only the hp of
						// selectedTargets[0].
						if (currentSkill.targetMode == 9) {
							skillDamage = activeRole.randomDamage();
							activeRole.hate += skillDamage * 140 / 100;
							if (selectedTargets[0].hp > skillDamage) {
								selectedTargets[0].hp -= skillDamage;
							} else {
								selectedTargets[0].hp = 0;
							}
							popValues[i] = skillDamage;
							popTypes[i] = 0;
							startPopups(damageNumbers, popValues, popX, popY, popTypes);
						} else if (currentSkill.targetMode == 5) {
							// Mode 5 sets the target's hp to power percent of maxHp (maxHp 200 and
							// power 30 give 60); hate grows by power * hateFactor / 100, not by
							// the amount healed.
							selectedTargets[0].hp = selectedTargets[0].maxHp * currentSkill.power / 100;
							skillDamage = selectedTargets[0].maxHp * currentSkill.power / 100;
							activeRole.hate += currentSkill.power * currentSkill.hateFactor / 100;
							popValues[0] = skillDamage;
							popTypes[0] = 2;
							startPopups(healNumbers, popValues, popX, popY, popTypes);
						} else if (currentSkill.targetMode == 6) {
							// Mode 6 heals each target by power percent of maxHp, capped at maxHp;
							// the popup shows the full amount even when capped.
							selectedTargets[i].hp = Math.min(selectedTargets[i].hp + selectedTargets[i].maxHp * currentSkill.power / 100, selectedTargets[i].maxHp);
							activeRole.hate += currentSkill.power * currentSkill.hateFactor / 100;
							popValues[i] = selectedTargets[i].maxHp * currentSkill.power / 100;
							popTypes[i] = 2;
							startPopups(healNumbers, popValues, popX, popY, popTypes);
						} else if (currentSkill.targetMode == 4) {
							// Mode 4 with effectType 1 cuts the target's hate by power percent;
							// any other effectType heals power percent of maxHp up to the maximum
							// and adds hate scaled by that maxHp.
							if (currentSkill.effectType == 1) {
								selectedTargets[0].hate -= currentSkill.power * selectedTargets[0].hate / 100;
							} else {
								if (selectedTargets[0].hp + currentSkill.power * selectedTargets[0].maxHp / 100 < selectedTargets[0].maxHp) {
									selectedTargets[0].hp += currentSkill.power * selectedTargets[0].maxHp / 100;
								} else {
									selectedTargets[0].hp = selectedTargets[0].maxHp;
								}
								activeRole.hate += currentSkill.power * currentSkill.hateFactor / 100 * selectedTargets[0].maxHp / 100;
								popValues[0] = currentSkill.power * selectedTargets[0].maxHp / 100;
								popTypes[0] = 2;
								startPopups(healNumbers, popValues, popX, popY, popTypes);
							}
						} else {
							// Damage skills: a critRate roll doubles the base (120 to 240),
							// sealValue is a percent chance of a one-turn seal, woundTurns applies
							// the skill's wound, and effectType 4 and 7 skip damage. A target
							// whose hp does not exceed the damage drops to 0 with a death mark.
							if (DrawUtil.chance(currentSkill.critRate)) {
								skillDamage = skillBaseDamage << 1;
								showIcon(popImages[0], activeRole.posX - 10, activeRole.posY - 70,
										System.currentTimeMillis());
							} else {
								skillDamage = skillBaseDamage;
							}
							if (DrawUtil.chance(currentSkill.sealValue)) {
								selectedTargets[i].sealTurns = 1;
								for (int j = 0; j < selectedTargets.length; j++) {
									showIcon(popImages[1], selectedTargets[j].posX - 10,
											selectedTargets[j].posY - 70, System.currentTimeMillis());
								}
							}
							if (currentSkill.woundTurns > 0) {
								selectedTargets[i].woundTurns = currentSkill.woundTurns;
								selectedTargets[i].woundDamage = currentSkill.woundDamage;
								for (int j = 0; j < selectedTargets.length; j++) {
									showIcon(popImages[3], selectedTargets[j].posX - 10,
											selectedTargets[j].posY - 70, System.currentTimeMillis());
								}
							}
							if (currentSkill.effectType != 7 && currentSkill.effectType != 4) {
								popValues[i] = skillDamage;
								popTypes[i] = 0;
								startPopups(damageNumbers, popValues, popX, popY, popTypes);
								if (selectedTargets[i].hp <= skillDamage) {
									deathX[i] = selectedTargets[i].posX;
									deathY[i] = selectedTargets[i].posY;
									startDeathMarks(deathX, deathY);
									selectedTargets[i].hp = 0;
								} else {
									selectedTargets[i].hp -= skillDamage;
								}
								activeRole.hate += skillDamage * currentSkill.hateFactor / 100;
							}
						}
					}
					// effectType 5 costs 30 percent of maxHp, 60 of 200. Then mp: role 2 pays the
					// cost reduced by GameData.mpSaving, others the flat cost, and a skill with no
					// flat cost charges mpCostPercent of maxMp instead.
					if (currentSkill.effectType == 5) {
						activeRole.hp -= activeRole.maxHp * 30 / 100;
					}
					if (activeRoleId == 2) {
						activeRole.mp -= currentSkill.mpCost * (1 - GameData.mpSaving);
					} else {
						activeRole.mp -= currentSkill.mpCost;
					}
					if (currentSkill.mpCost == 0) {
						activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
					}
					step = 5;
					return;

				case 5:
					if (!popupsActive) {
						step = 6;
						return;
					}
					return;

				case 6:
					playWoundTick(graphics);
					return;

				// Runs levelUpSkills for every hero each frame until message is null; a confirm in
				// state 7 with step 7 also moves on to step 8.
				case 7:
					for (int i = 0; i < party.length; i++) {
						party[i].levelUpSkills();
					}
					if (message == null) {
						messageBlocking = false;
						step = 8;
						return;
					}
					return;

				// Ends the hero's turn: the next ready hero, the enemy phase, or, when
				// checkBattleEnd returns true, the state 7 it set.
				case 8:
					activeRole.acted = true;
					animFrame = 0;
					skillIndex = 0;
					skillIndex = 0;
					menuIndex = 0;
					turnCount++;
					waitCounter = 0;
					targetIndex = 0;
					step = 0;
					if (!checkBattleEnd()) {
						if (getActiveRoles().length == 0) {
							enemyPhase = true;
							state = 5;
							return;
						}
						state = 2;
						break;
					}
					return;

				default:
					break;
				}
				return;
			}
			switch (currentSkill.targetMode) {
			case 11:
				// Mode 11 forces hit 100, combo 100 and crit 90 after saving the hero's own rates,
				// and hands the rest to playAttack; its step 8 restores the rates and charges the
				// percent mp.
				savedComboRate = activeRole.comboRate;
				savedCritRate = activeRole.critRate;
				savedHitRate = activeRole.hitRate;
				activeRole.hitRate = 100;
				activeRole.comboRate = 100;
				activeRole.critRate = 90;
				specialSkillActive = true;
				playAttack(graphics);
				// Clearing usingSkill sends the next frames straight to playAttack.
				usingSkill = false;
				break;

			case 12:
				switch (step) {
				case 0:
					// Mode 12 drops the caster to 1 hp. Half the time the caster guards and the
					// target loses half its hp (300 becomes 150, shown as 150 damage and added as
					// hate); otherwise the miss icon shows. The flag is cleared at step 2, after
					// the effect, which lets the turn end below.
					specialSkillActive = true;
					activeRole.hp = 1;
					if (DrawUtil.chance(50)) {
						activeRole.guarding = true;
						popValues[0] = (int) (selectedTargets[0].hp * 0.5);
						popTypes[0] = 0;
						startPopups(damageNumbers, popValues, popX, popY, popTypes);
						selectedTargets[0].hp = (int) (selectedTargets[0].hp - selectedTargets[0].hp * 0.5);
						activeRole.hate += popValues[0];
					} else {
						showIcon(popImages[6], selectedTargets[0].posX - 10,
								selectedTargets[0].posY - 70, System.currentTimeMillis());
					}
					activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
					step++;
					break;

				case 1:
					SpriteHolder.getInstance().draw(graphics, activeRoleId, currentSkill.animId,
							selectedTargets[0].posX, selectedTargets[0].posY);
					if (SpriteHolder.getInstance().checkFinished()) {
						step++;
					}
					break;

				case 2:
					specialSkillActive = false;
					break;

				default:
					break;
				}
				break;

			case 13:
				switch (step) {
				case 0:
					specialSkillActive = true;
					// Mode 13 cuts hate by 20% on up to three allies.
					for (int i = 0; i < selectedTargets.length; i++) {
						selectedTargets[i].hate -= selectedTargets[i].hate * 20 / 100;
					}
					activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
					step = 1;
					break;

				case 1:
					for (int i = 0; i < selectedTargets.length; i++) {
						SpriteHolder.getInstance().draw(graphics, activeRoleId, currentSkill.animId,
								selectedTargets[i].posX, selectedTargets[i].posY);
					}
					if (SpriteHolder.getInstance().checkFinished()) {
						step = 2;
					}
					break;

				case 2:
					specialSkillActive = false;
					break;

				default:
					break;
				}
				break;

			case 14:
				switch (step) {
				case 0:
					// Mode 14 pays its percent mp, plays the effect over the fallen heroes, then
					// revives with 30 hp and sets the caster's hp to 0; the caster is not marked
					// as acted.
					specialSkillActive = true;
					activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
					step = 1;
					break;

				case 1:
					for (int i = 0; i < getDeadRoles().length; i++) {
						SpriteHolder.getInstance().draw(graphics, activeRoleId, currentSkill.animId,
								getDeadRoles()[i].posX, getDeadRoles()[i].posY);
					}
					if (SpriteHolder.getInstance().checkFinished()) {
						step = 2;
					}
					break;

				case 2:
					for (int i = 0; i < getDeadRoles().length; i++) {
						getDeadRoles()[i].hp = 30;
					}
					activeRole.hp = 0;
					specialSkillActive = false;
					break;

				default:
					break;
				}
				break;

			// Modes 15 and 16 got their defence bonus or guard in beginSkill; here they only pay
			// the percent mp before the shared turn end below.
			case 15:
				activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
				break;

			case 16:
				activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
				break;

			default:
				break;
			}
			// Shared turn end for modes 11 to 16, held back while specialSkillActive is set.
			if (!specialSkillActive) {
				if (currentSkill.targetMode != 14) {
					activeRole.acted = true;
				}
				specialSkillActive = false;
				animFrame = 0;
				skillIndex = 0;
				skillIndex = 0;
				menuIndex = 0;
				turnCount++;
				waitCounter = 0;
				targetIndex = 0;
				step = 0;
				if (!checkBattleEnd()) {
					if (getActiveRoles().length == 0) {
						enemyPhase = true;
						state = 5;
						return;
					}
					state = 2;
					return;
				}
			}
		} else {
			// 双人合击
			switch (step) {
			// Both heroes take fixed places and the cast pose, and the base damage comes from the
			// acting hero's roll.
			case 0:
				for (int i = 0; i < selectedTargets.length; i++) {
					popX[i] = selectedTargets[i].posX;
					popY[i] = selectedTargets[i].posY - 20;
				}
				party[0].animator.setAction(5);
				party[partnerIndex].animator.setAction(5);
				party[0].setPosition(130, 160);
				party[partnerIndex].setPosition(130, 175);
				skillBaseDamage = activeRole.randomDamage() * currentSkill.power / 100;
				step = 1;
				return;

			case 1:
				// Only the leader's animation is waited on; both heroes then return to frame 0 and
				// the idle pose.
				if (party[0].isAnimationDone()) {
					party[0].animator.setFrame(0);
					party[partnerIndex].animator.setFrame(0);
					step = 2;
					return;
				}
				break;

			case 2:
				party[0].animator.setAction(0);
				party[partnerIndex].animator.setAction(0);
				step = 3;
				return;

			case 3:
				for (int i = 0; i < selectedTargets.length; i++) {
					SpriteHolder.getInstance().draw(graphics, activeRoleId, currentSkill.animId, selectedTargets[i].posX,
							selectedTargets[i].posY);
					if (currentSkill.targetMode == 7) {
						selectedTargets[i].animator.setAction(2);
					}
				}
				if (SpriteHolder.getInstance().checkFinished()) {
					step = 4;
					for (int i = 0; i < selectedTargets.length; i++) {
						selectedTargets[i].animator.setAction(0);
					}
					return;
				}
				break;

			// Mode 7 hits every live enemy with the same base damage. Mode 8 works on the live
			// heroes: it shows hate * base / 100 and cuts each hero's hate by power percent, so
			// hate 500 with power 40 leaves 300.
			case 4:
				popCount = selectedTargets.length;
				if (currentSkill.targetMode == 7) {
					for (int i = 0; i < selectedTargets.length; i++) {
						popValues[i] = skillBaseDamage;
						popTypes[i] = 0;
						startPopups(damageNumbers, popValues, popX, popY, popTypes);
						if (selectedTargets[i].hp <= skillBaseDamage) {
							deathX[i] = selectedTargets[i].posX;
							deathY[i] = selectedTargets[i].posY;
							startDeathMarks(deathX, deathY);
							selectedTargets[i].hp = 0;
						} else {
							selectedTargets[i].hp -= skillBaseDamage;
						}
					}
				} else {
					for (int i = 0; i < selectedTargets.length; i++) {
						popValues[i] = selectedTargets[i].hate * skillBaseDamage / 100;
						popTypes[i] = 2;
						startPopups(damageNumbers, popValues, popX, popY, popTypes);
						selectedTargets[i].hate -= selectedTargets[i].hate * currentSkill.power / 100;
					}
				}
				// Both heroes pay mp here, and at step 6 both gain hate of base * hateFactor / 100
				// and are marked as acted.
				party[0].mp -= currentSkill.mpCost;
				// Partner index 1 is role 2, which pays the reduced cost.
				if (partnerIndex == 1) {
					party[partnerIndex].mp -= currentSkill.mpCost * (1 - GameData.mpSaving);
				} else {
					party[partnerIndex].mp -= currentSkill.mpCost;
				}
				for (int i = 0; i < party.length; i++) {
					Pair pair = getPartyPosition(party.length, i);
					party[i].setPosition(pair.first, pair.second);
				}
				step = 5;
				return;

			case 5:
				if (!popupsActive) {
					step = 6;
					return;
				}
				break;

			case 6:
				party[0].hate += skillBaseDamage * currentSkill.hateFactor / 100;
				party[partnerIndex].hate += skillBaseDamage * currentSkill.hateFactor / 100;
				party[0].acted = true;
				party[partnerIndex].acted = true;
				skillIndex = 0;
				animFrame = 0;
				menuIndex = 0;
				turnCount++;
				waitCounter = 0;
				targetIndex = 0;
				step = 0;
				if (!checkBattleEnd()) {
					if (getActiveRoles().length == 0) {
						enemyPhase = true;
						state = 5;
						return;
					}
					state = 2;
				}
				break;

			default:
				break;
			}
		}
	}

	// 飘动的伤害数字
	private void drawDamagePopups(Graphics graphics) {
		// The popups stay live while any slot in use has a non-zero value. Live slots draw and
		// move one frame, and a slot's value becomes 0 after its eleventh move. When none remain,
		// all five slots are parked at -10 and their frame counters reset.
		if (popupsActive) {
			for (int i = 0; i < popCount; i++) {
				if (popValues[i] != 0) {
					livePopups++;
				}
			}
			boolean finished;
			if (livePopups > 0) {
				livePopups = 0;
				finished = false;
			} else {
				finished = true;
			}
			if (!finished) {
				for (int i = 0; i < popCount; i++) {
					if (popValues[i] != 0) {
						DrawUtil.drawDigits(graphics, popValues[i], popX[i], popY[i], popDigits, 13, 13, 20);
					}
					if (popTypes[i] == 0) {
						floatFrames = 10;
						popX[i] -= floatDX[floatFrame[i]];
						popY[i] += floatDY[floatFrame[i]];
						if (floatFrame[i] < floatFrames) {
							floatFrame[i]++;
						} else {
							popValues[i] = 0;
						}
					} else if (popTypes[i] == 1) {
						floatFrames = 10;
						popX[i] += floatDX[floatFrame[i]];
						popY[i] += floatDY[floatFrame[i]];
						if (floatFrame[i] < floatFrames) {
							floatFrame[i]++;
						} else {
							popValues[i] = 0;
						}
					} else {
						floatFrames = 10;
						popY[i] -= 2;
						if (floatFrame[i] < floatFrames) {
							floatFrame[i]++;
						} else {
							popValues[i] = 0;
						}
					}
				}
				return;
			}
			for (int i = 0; i < 5; i++) {
				popX[i] = -10;
				popY[i] = -10;
				floatFrame[i] = 0;
			}
			popCount = 0;
			popupsActive = false;
		}
	}

	/**
	 * Swaps in the digit image and arrays and turns the popups on; callers pass the shared popup
	 * arrays, so the change that matters is the digit image (damage or heal). popCount must
	 * already be set.
	 */
	private void startPopups(Image digits, int[] values, int[] xs, int[] ys, int[] types) {
		popDigits = digits;
		popValues = values;
		popX = xs;
		popY = ys;
		popupsActive = true;
		popTypes = types;
	}

	/**
	 * Keeps a status icon that a one-frame step rolled, so render shows it for 1.7 s.
	 */
	private void showIcon(Image icon, int x, int y, long start) {
		shownIcon = icon;
		shownIconX = x;
		shownIconY = y;
		shownIconTime = start;
	}

	// 我方普通攻击流程
	private void playAttack(Graphics graphics) {
		// One stage per frame: wind-up, moving in and rolling the hit, the hit animation, combo
		// hits, the counter, applying the main damage, the wound tick and the turn end, at steps 0
		// to 8.
		switch (step) {
		case 0:
			activeRole.animator.setAction(1);
			damage = 0;
			// The number anchor is set only when no popup is still moving, so a running popup
			// keeps its slot 0 position.
			if (!popupsActive) {
				popX[0] = selectedTargets[0].posX - 20;
				popY[0] = selectedTargets[0].posY - 20;
			}
			step = 1;
			return;

		case 1:
			if (activeRole.isAnimationDone()) {
				step = 2;
				return;
			}
			break;

		case 2:
			activeRole.setPosition(selectedTargets[0].posX + GameData.attackOffset, selectedTargets[0].posY);
			activeRole.animator.setAction(3);
			selectedTargets[0].playAction(2);
			graphics.setColor(255, 0, 0);
			int roll = DrawUtil.randomInt(100);
			// A roll below hitRate hits, checked in order: a sealRate chance seals for 2 turns; a
			// comboRate chance starts a combo, whose first hit a critical doubles; else a critical
			// doubles damage and may pierce; else a plain hit may pierce. A miss leaves damage 0
			// and shows the miss icon.
			if (roll > -1 && roll < activeRole.hitRate) {
				if (DrawUtil.chance(activeRole.sealRate)) {
					showIcon(popImages[1], selectedTargets[0].posX - 10,
							selectedTargets[0].posY - 70, System.currentTimeMillis());
					selectedTargets[0].sealTurns = 2;
				}
				if (DrawUtil.chance(activeRole.comboRate)) {
					showIcon(popImages[4], selectedTargets[0].posX - 10,
							selectedTargets[0].posY - 70, System.currentTimeMillis());
					if (activeRole.rollCritical()) {
						screenFlash = true;
						damage = activeRole.randomDamage() << 1;
						showIcon(popImages[0], selectedTargets[0].posX - 10,
								selectedTargets[0].posY - 70, System.currentTimeMillis());
					} else {
						damage = activeRole.randomDamage();
					}
					// Clearing counterInit makes playCounter skip its latch, so counterReady keeps
					// the false that every finished exchange leaves, and a combo draws no counter.
					counterInit = false;
					comboHit = true;
					popValues[0] = damage;
					popTypes[0] = 0;
					popCount = 1;
					startPopups(damageNumbers, popValues, popX, popY, popTypes);
				} else if (activeRole.rollCritical()) {
					screenFlash = true;
					damage = activeRole.randomDamage() << 1;
					showIcon(popImages[0], selectedTargets[0].posX - 10,
							selectedTargets[0].posY - 70, System.currentTimeMillis());
					if (activeRole.rollPierce()) {
						showIcon(popImages[5], selectedTargets[0].posX - 10,
								selectedTargets[0].posY - 70, System.currentTimeMillis());
						// Pierce adds defense * pierceFactor, capped at damageCap, or at twice it
						// on a critical: damage 60, defense 20 and pierceFactor 2 give 100, and a
						// cap of 90 leaves 90.
						damage += selectedTargets[0].defense * activeRole.pierceFactor;
						if (damage > activeRole.damageCap << 1) {
							damage = activeRole.damageCap << 1;
						}
					}
				} else {
					damage = activeRole.randomDamage();
					if (activeRole.rollPierce()) {
						showIcon(popImages[5], selectedTargets[0].posX - 10,
								selectedTargets[0].posY - 70, System.currentTimeMillis());
						damage += selectedTargets[0].defense * activeRole.pierceFactor;
						if (damage > activeRole.damageCap) {
							damage = activeRole.damageCap;
						}
					}
				}
				if (DrawUtil.chance(activeRole.woundRate)) {
					selectedTargets[0].woundTurns = activeRole.woundTurnsDealt;
					selectedTargets[0].woundDamage = activeRole.woundDamageDealt;
					showIcon(popImages[3], selectedTargets[0].posX - 10,
							selectedTargets[0].posY - 70, System.currentTimeMillis());
				}
			} else {
				graphics.setColor(255, 0, 0);
				showIcon(popImages[6], selectedTargets[0].posX - 10,
						selectedTargets[0].posY - 70, System.currentTimeMillis());
			}
			// Hate rises by damage * hateRate / 100; a miss adds 0.
			activeRole.hate += damage * GameData.hateRate / 100;
			step = 3;
			return;

		case 3:
			if (activeRole.isAnimationDone()) {
				step = 4;
				popValues[0] = damage;
				popTypes[0] = 0;
				selectedTargets[0].playAction(0);
				lethalPending = true;
				return;
			}
			break;

		case 4:
			Hero attacker = activeRole;
			Unit target = selectedTargets[0];
			if (comboHit) {
				// 连击
				switch (subStep) {
				case 0:
					graphics.setFont(GameData.font);
					savedTargetY = target.posY;
					savedTargetX = target.posX;
					target.playAction(2);
					subStep = 1;
					break;

				case 1:
					// Second combo hit: a fresh roll shown in slot 1, which leaves the target at
					// least 1 hp.
					popValues[1] = attacker.randomDamage();
					popX[1] = target.posX - 20;
					popY[1] = target.posY - 20;
					popTypes[1] = 0;
					popCount = 2;
					activeRole.hate += popValues[1] * GameData.hateRate / 100;
					startPopups(damageNumbers, popValues, popX, popY, popTypes);
					if (target.hp > popValues[1]) {
						target.hp -= popValues[1];
					} else {
						target.hp = 1;
					}
					attacker.animator.setAction(4);
					subStep = 2;
					break;

				case 2:
					DrawUtil.drawImageTimed(graphics, popImages[4], 100, 60, System.currentTimeMillis());
					// For role 1 the target is lifted on ticks 1 to 5 by 15 - 4 * tick, that is up
					// 11, 7 and 3, then down 1 and 5, and drifts 1 px left per frame; its saved
					// spot is restored after the third hit.
					if (attacker.roleId == 1 && attacker.animator.getTick() > 0 && attacker.animator.getTick() < 6) {
						target.posY -= 15 - (attacker.animator.getTick() << 2);
						target.posX--;
					}
					if (attacker.isAnimationDone()) {
						// Third hit in slot 2, which also leaves at least 1 hp, so the two extra
						// hits cannot finish a target; the main damage at step 6 can.
						popValues[2] = attacker.randomDamage();
						popX[2] = target.posX - 20;
						popY[2] = target.posY - 20;
						popTypes[2] = 0;
						popCount = 3;
						activeRole.hate += popValues[2] * GameData.hateRate / 100;
						startPopups(damageNumbers, popValues, popX, popY, popTypes);
						if (target.hp > popValues[2]) {
							target.hp -= popValues[2];
						} else {
							target.hp = 1;
						}
						subStep = 4;
						attacker.animator.setAction(0);
						target.posY = savedTargetY;
						target.posX = savedTargetX;
					}
					break;

				case 3:
					if (attacker.roleId == 1) {
						target.posY -= 5;
					}
					DrawUtil.drawImageTimed(graphics, popImages[4], 100, 60, System.currentTimeMillis());
					if (attacker.isAnimationDone()) {
						target.posY = savedTargetY;
						target.playAction(0);
						subStep = 4;
					}
					break;

				case 4:
					comboHit = false;
					subStep = 0;
					step++;
					break;

				default:
					break;
				}
			} else {
				step++;
			}
			return;

		case 5:
			playCounter(graphics, activeRole, selectedTargets[0], damage);
			return;

		case 6:
			// Main damage lands once the numbers are gone: hp 50 against 70 gives 0.
			if (!popupsActive) {
				if (selectedTargets[0].hp > damage) {
					selectedTargets[0].hp -= damage;
				} else {
					selectedTargets[0].hp = 0;
				}
				step = 7;
				return;
			}
			break;

		case 7:
			playWoundTick(graphics);
			return;

		case 8:
			// Mode 11 ends here: the saved rates return and the percent mp is charged.
			if (specialSkillActive) {
				activeRole.comboRate = savedComboRate;
				activeRole.critRate = savedCritRate;
				activeRole.hitRate = savedHitRate;
				activeRole.mp -= currentSkill.mpCostPercent * activeRole.maxMp / 100;
				specialSkillActive = false;
				savedComboRate = 0;
				savedCritRate = 0;
				savedHitRate = 0;
			}
			activeRole.acted = true;
			animFrame = 0;
			turnCount++;
			waitCounter = 0;
			skillIndex = 0;
			menuIndex = 0;
			step = 0;
			// checkBattleEnd decides between the next hero, the enemy phase and state 7.
			if (!checkBattleEnd()) {
				if (getActiveRoles().length == 0) {
					enemyPhase = true;
					setState((byte) 5);
					return;
				}
				setState((byte) 2);
				return;
			}
			state = 7;
			break;

		default:
			break;
		}
	}

	// 敌方回合
	private void playEnemyTurn(Graphics graphics) {
		// Enemies act one at a time in enemyAlive order while any hero lives; when all have acted,
		// or no hero is left, the else branch closes the phase.
		if (enemyTurn < enemyAlive.length && getLivePartyRoles().length > 0) {
			// A sealed enemy plays the seal effect, loses one seal turn and is skipped.
			if (enemyAlive[enemyTurn].sealTurns > 0) {
				SpriteHolder.getInstance().draw(graphics, 3, 1, enemyAlive[enemyTurn].posX, enemyAlive[enemyTurn].posY);
				DrawUtil.drawImageTimed(graphics, popImages[1], enemyAlive[enemyTurn].posX,
						enemyAlive[enemyTurn].posY - 40, System.currentTimeMillis());
				if (SpriteHolder.getInstance().checkFinished()) {
					enemyAlive[enemyTurn].sealTurns--;
					pickTarget = true;
					animFrame = 0;
					waitCounter = 0;
					targetIndex = 0;
					step = 0;
					enemyTurn++;
					return;
				}
			} else {
				if (!enemyAttacking && !enemyUsingSkill) {
					Enemy enemy = enemyAlive[enemyTurn];
					// A skill needs both a roll below skillRate and a cast action (5) in the
					// animator; otherwise the enemy attacks.
					if (!(DrawUtil.randomInt(100) < enemy.skillRate && enemy.animator.getActionCount() > 5)) {
						enemyAttacking = true;
					} else {
						enemyUsingSkill = true;
					}
				}
				if (enemyUsingSkill) {
					switch (step) {
					case 0:
						enemySkill = GameData.skillTable.getSkill(getLiveEnemies()[enemyTurn].skillId);
						// Skill targets: targetMode + 1 heroes when that is 1 or 2 and fewer than
						// the live heroes, otherwise all live heroes. The first is the highest
						// hate (ties keep the lower index) and the second the highest of the rest:
						// hates 300, 800 and 500 pick heroes 1 and 2.
						if (enemySkill.targetMode + 1 < 3 && getLivePartyRoles().length > enemySkill.targetMode + 1) {
							selectedTargets = new Unit[enemySkill.targetMode + 1];
							if (enemySkill.targetMode + 1 == 1) {
								for (int i = 0; i < partyAlive.length; i++) {
									if (partyAlive[heroTargetIndex].hate < partyAlive[i].hate) {
										heroTargetIndex = i;
									}
								}
								selectedTargets[0] = partyAlive[heroTargetIndex];
							}
							if (enemySkill.targetMode + 1 == 2) {
								for (int i = 0; i < partyAlive.length; i++) {
									if (partyAlive[heroTargetIndex].hate < partyAlive[i].hate) {
										heroTargetIndex = i;
									}
								}
								selectedTargets[0] = partyAlive[heroTargetIndex];
								secondTargetIndex = heroTargetIndex == 0 ? 1 : 0;
								for (int i = 0; i < partyAlive.length; i++) {
									if (partyAlive[secondTargetIndex].hate < partyAlive[i].hate && i != heroTargetIndex) {
										secondTargetIndex = i;
									}
								}
								selectedTargets[1] = partyAlive[secondTargetIndex];
							}
						} else {
							selectedTargets = partyAlive;
						}
						enemyAlive[enemyTurn].playAction(5);
						step = 1;
						break;

					case 1:
						if (enemyAlive[enemyTurn].isMoveDone()) {
							// Skill damage is the enemy's roll times power percent.
							enemyDamage = enemyAlive[enemyTurn].rollDamage() * enemySkill.power / 100;
							step = 2;
						}
						break;

					case 2:
						for (int i = 0; i < selectedTargets.length; i++) {
							// damageReduce and then defenseBonus each cut by percent: 100 with
							// reduce 20 and bonus 50 gives 80 * 50 / 100 = 40. A hero whose hp is
							// below the result falls to 0 with action 8.
							if (selectedTargets[i].damageReduce > 0 || selectedTargets[i].defenseBonus > 0) {
								if ((enemyDamage - enemyDamage * selectedTargets[i].damageReduce / 100)
										* (100 - selectedTargets[i].defenseBonus) / 100 > selectedTargets[i].hp) {
									selectedTargets[i].animator.setAction(8);
									selectedTargets[i].hp = 0;
								} else {
									selectedTargets[i].hp -= (enemyDamage - enemyDamage * selectedTargets[i].damageReduce / 100)
											* (100 - selectedTargets[i].defenseBonus) / 100;
								}
							} else if (enemyDamage > selectedTargets[i].hp) {
								selectedTargets[i].animator.setAction(8);
								selectedTargets[i].hp = 0;
							} else {
								selectedTargets[i].hp -= enemyDamage;
							}
							// Seal and wound from an enemy skill each need a roll against the
							// enemy's skillRate and take their length from the skill.
							if (enemySkill.sealValue > 0 && DrawUtil.chance(enemyAlive[enemyTurn].skillRate)) {
								selectedTargets[i].sealTurns = enemySkill.sealValue;
								showIcon(popImages[1], selectedTargets[i].posX,
										selectedTargets[i].posY - 30, System.currentTimeMillis());
							}
							if (enemySkill.woundTurns > 0 && DrawUtil.chance(enemyAlive[enemyTurn].skillRate)) {
								selectedTargets[i].woundTurns = enemySkill.woundTurns;
								selectedTargets[i].woundDamage = enemySkill.woundDamage;
								showIcon(popImages[3], selectedTargets[i].posX,
										selectedTargets[i].posY - 30, System.currentTimeMillis());
							}
							popX[i] = selectedTargets[i].posX;
							popY[i] = selectedTargets[i].posY;
							// The shown number repeats the applied formula; with damageReduce 0
							// the second form gives the same value.
							if (selectedTargets[i].damageReduce > 0) {
								popValues[i] = (enemyDamage - enemyDamage * selectedTargets[i].damageReduce / 100)
										* (100 - selectedTargets[i].defenseBonus) / 100;
							} else if (selectedTargets[i].defenseBonus > 0) {
								popValues[i] = (enemyDamage - selectedTargets[i].damageReduce) * (100 - selectedTargets[i].defenseBonus) / 100;
							} else {
								popValues[i] = enemyDamage;
							}
							popTypes[i] = 1;
							selectedTargets[i].animator.setAction(2);
						}
						enemyAlive[enemyTurn].playAction(0);
						popCount = selectedTargets.length;
						startPopups(damageNumbers, popValues, popX, popY, popTypes);
						step = 3;
						break;

					// Waits for the effect to finish on a target; step 4 then applies the enemy's
					// own wound tick, which also leaves at least 1 hp.
					case 3:
						for (int i = 0; i < selectedTargets.length; i++) {
							SpriteHolder.getInstance().draw(graphics, 4, enemySkill.animId, selectedTargets[i].posX,
									selectedTargets[i].posY);
							if (SpriteHolder.getInstance().checkFinished()) {
								step = 4;
							}
						}
						break;

					case 4:
						if (!popupsActive) {
							if (enemyAlive[enemyTurn].woundTurns > 0) {
								step = 5;
								woundDamage = enemyAlive[enemyTurn].woundDamage;
								if (enemyAlive[enemyTurn].hp > enemyAlive[enemyTurn].woundDamage) {
									enemyAlive[enemyTurn].hp -= enemyAlive[enemyTurn].woundDamage;
								} else {
									enemyAlive[enemyTurn].hp = 1;
								}
								enemyAlive[enemyTurn].woundTurns--;
								popX[0] = enemyAlive[enemyTurn].posX;
								popY[0] = enemyAlive[enemyTurn].posY;
								popValues[0] = woundDamage;
								popTypes[0] = 1;
								popCount = 1;
								startPopups(damageNumbers, popValues, popX, popY, popTypes);
								break;
							}
							step = 6;
						}
						break;

					case 5:
						SpriteHolder.getInstance().draw(graphics, 1, 2, enemyAlive[enemyTurn].posX, enemyAlive[enemyTurn].posY);
						DrawUtil.drawImageTimed(graphics, popImages[3], enemyAlive[enemyTurn].posX,
								enemyAlive[enemyTurn].posY - 40, System.currentTimeMillis());
						if (!popupsActive && SpriteHolder.getInstance().checkFinished()) {
							step = 6;
						}
						break;

					// Final poses by hp as after items, then the target slots are cleared and the
					// next enemy acts.
					case 6:
						for (int i = 0; i < selectedTargets.length; i++) {
							if (selectedTargets[i].hp == 0) {
								selectedTargets[i].animator.setAction(8);
							} else if (selectedTargets[i].hp > 0 && selectedTargets[i].hp < 50) {
								selectedTargets[i].animator.setAction(7);
							} else {
								selectedTargets[i].animator.setAction(0);
							}
							selectedTargets[i] = null;
						}
						enemyUsingSkill = false;
						animFrame = 0;
						heroTargetIndex = 0;
						waitCounter = 0;
						targetIndex = 0;
						step = 0;
						enemyTurn++;
						break;

					default:
						break;
					}
				}
				if (enemyAttacking) {
					// Target and damage are fixed once per attack: highest hate first, then a
					// guarding pick moves on one index per pass until it lands on a hero not
					// guarding (with heroes 0 and 1 guarding and 2 not, a pick of 0 ends at 2).
					// Damage is the roll minus defence, at least 1: a roll of 30 against defence
					// 40 deals 1.
					if (pickTarget) {
						// 优先攻击仇恨最高的角色
						getLivePartyRoles();
						for (int i = 0; i < partyAlive.length; i++) {
							if (partyAlive[heroTargetIndex].hate < partyAlive[i].hate) {
								heroTargetIndex = i;
							}
						}
						for (int i = 0; i < partyAlive.length; i++) {
							if (partyAlive[heroTargetIndex].guarding) {
								heroTargetIndex = i;
							}
						}
						damage = getLiveEnemies()[enemyTurn].rollDamage() - partyAlive[heroTargetIndex].getDefense();
						if (damage <= 0) {
							damage = 1;
						}
						pickTarget = false;
					}
					switch (step) {
					case 0:
						enemyAlive[enemyTurn].animator.setAction(3);
						enemyAlive[enemyTurn].setPosition(partyAlive[heroTargetIndex].posX - GameData.enemyAttackOffset,
								partyAlive[heroTargetIndex].posY);
						partyAlive[heroTargetIndex].animator.setAction(2);
						step = 1;
						return;

					case 1:
						if (enemyAlive[enemyTurn].animator.getTick() == enemyAlive[enemyTurn].animator.getFrame() - 1 - 1) {
							enemyAlive[enemyTurn].animator.setPosition(enemyAlive[enemyTurn].posX, enemyAlive[enemyTurn].posY);
						}
						if (enemyAlive[enemyTurn].isMoveDone()) {
							step = 2;
							return;
						}
						break;

					case 2:
						enemyAlive[enemyTurn].animator.setAction(2);
						step = 3;
						return;

					case 3:
						// 90 percent of attacks hit; of those, 5 percent double the damage and the
						// rest may start a combo by comboRate. A miss sets damage 0, and
						// lethalPending false keeps playCounter from zeroing the hero early.
						graphics.setColor(255, 0, 0);
						int roll = DrawUtil.randomInt(100);
						if (roll > -1 && roll < 90) {
							int critRoll = DrawUtil.randomInt(100);
							if (critRoll > -1 && critRoll < 5) {
								showIcon(popImages[0], getLivePartyRoles()[heroTargetIndex].posX - 15,
										getLivePartyRoles()[heroTargetIndex].posY - 40, System.currentTimeMillis());
								damage <<= 1;
							} else if (DrawUtil.chance(enemyAlive[enemyTurn].comboRate)) {
								showIcon(popImages[4], getLivePartyRoles()[heroTargetIndex].posX - 15,
										getLivePartyRoles()[heroTargetIndex].posY - 40, System.currentTimeMillis());
								enemyCombo = true;
							}
						} else {
							damage = 0;
							showIcon(popImages[6], getLivePartyRoles()[heroTargetIndex].posX - 15,
									getLivePartyRoles()[heroTargetIndex].posY - 40, System.currentTimeMillis());
							partyAlive[heroTargetIndex].updateStatusIcon();
						}
						popX[0] = partyAlive[heroTargetIndex].posX;
						popY[0] = partyAlive[heroTargetIndex].posY - 20;
						popValues[0] = damage;
						popTypes[0] = 1;
						popCount = 1;
						lethalPending = false;
						step = 4;
						return;

					case 4:
						// Combo: the first hit shows, then after the enemy's move a second roll
						// minus defence (at least 1) shows too. Both apply at once, the first
						// leaving at least 1 hp: hp 50 with hits 30 and 25 goes to 20, then 0. The
						// combo skips the counter and ends at step 8.
						if (enemyCombo) {
							switch (subStep) {
							case 0:
								graphics.setFont(GameData.font);
								enemyAlive[enemyTurn].playAction(4);
								getLivePartyRoles()[heroTargetIndex].animator.setAction(2);
								DrawUtil.drawImageTimed(graphics, popImages[4], 100, 60, System.currentTimeMillis());
								startPopups(damageNumbers, popValues, popX, popY, popTypes);
								subStep = 1;
								return;

							case 1:
								DrawUtil.drawImageTimed(graphics, popImages[4], 100, 60, System.currentTimeMillis());
								if (enemyAlive[enemyTurn].isMoveDone()) {
									subStep = 2;
									comboDamage = enemyAlive[enemyTurn].rollDamage();
									if (comboDamage - partyAlive[heroTargetIndex].getDefense() > 0) {
										popValues[1] = comboDamage - partyAlive[heroTargetIndex].getDefense();
									} else {
										popValues[1] = 1;
									}
									popX[1] = partyAlive[heroTargetIndex].posX - 20;
									popY[1] = partyAlive[heroTargetIndex].posY - 20;
									popTypes[1] = 1;
									popCount = 2;
									startPopups(damageNumbers, popValues, popX, popY, popTypes);
									if (partyAlive[heroTargetIndex].hp > popValues[0]) {
										partyAlive[heroTargetIndex].hp -= popValues[0];
										partyAlive[heroTargetIndex].updateStatusIcon();
									} else {
										partyAlive[heroTargetIndex].hp = 1;
										partyAlive[heroTargetIndex].animator.setAction(8);
									}
									if (partyAlive[heroTargetIndex].hp > popValues[1]) {
										partyAlive[heroTargetIndex].hp -= popValues[1];
										partyAlive[heroTargetIndex].updateStatusIcon();
										return;
									}
									partyAlive[heroTargetIndex].animator.setAction(8);
									partyAlive[heroTargetIndex].hp = 0;
									return;
								}
								return;

							case 2:
								enemyAlive[enemyTurn].animator.setAction(0);
								subStep = 3;
								return;

							case 3:
								for (int i = 0; i < allEnemies.length; i++) {
									Pair pair = getEnemyPosition(allEnemies.length, i);
									allEnemies[i].setPosition(pair.first, pair.second);
									allEnemies[i].animator.setAction(0);
								}
								subStep = 0;
								step = 8;
								return;

							default:
								return;
							}
						}
						enemyAlive[enemyTurn].setPosition(enemyAlive[enemyTurn].posX, enemyAlive[enemyTurn].posY);
						step = 5;
						return;

					case 5:
						playCounter(graphics, enemyAlive[enemyTurn], getLivePartyRoles()[heroTargetIndex], damage);
						return;

					case 6:
						// A plain hit lands here after the counter; a combo was already applied in
						// step 4.
						if (!enemyCombo) {
							if (partyAlive[heroTargetIndex].hp > damage) {
								partyAlive[heroTargetIndex].hp -= damage;
								partyAlive[heroTargetIndex].updateStatusIcon();
							} else {
								partyAlive[heroTargetIndex].animator.setAction(8);
								partyAlive[heroTargetIndex].hp = 0;
							}
						}
						// The attacking enemy then takes its wound damage, keeping at least 1 hp.
						if (enemyAlive[enemyTurn].woundTurns > 0) {
							woundDamage = enemyAlive[enemyTurn].woundDamage;
							if (enemyAlive[enemyTurn].hp > enemyAlive[enemyTurn].woundDamage) {
								enemyAlive[enemyTurn].hp -= enemyAlive[enemyTurn].woundDamage;
							} else {
								enemyAlive[enemyTurn].hp = 1;
							}
							enemyAlive[enemyTurn].woundTurns--;
							popX[0] = enemyAlive[enemyTurn].posX;
							popY[0] = enemyAlive[enemyTurn].posY;
							popValues[0] = woundDamage;
							popTypes[0] = 1;
							popCount = 1;
							startPopups(damageNumbers, popValues, popX, popY, popTypes);
							step = 7;
							return;
						}
						step = 8;
						return;

					case 7:
						SpriteHolder.getInstance().draw(graphics, 1, 2, enemyAlive[enemyTurn].posX, enemyAlive[enemyTurn].posY);
						DrawUtil.drawImageTimed(graphics, popImages[3], enemyAlive[enemyTurn].posX,
								enemyAlive[enemyTurn].posY - 40, System.currentTimeMillis());
						if (!popupsActive && SpriteHolder.getInstance().checkFinished()) {
							step = 8;
							return;
						}
						break;

					case 8:
						enemyCombo = false;
						enemyAttacking = false;
						pickTarget = true;
						animFrame = 0;
						heroTargetIndex = 0;
						waitCounter = 0;
						targetIndex = 0;
						step = 0;
						enemyTurn++;
						break;

					default:
						break;
					}
					return;
				}
			}
		} else {
			// Phase end: the heroes lose one seal turn, live heroes clear acted, defence bonus and
			// guard, all heroes clear defending and shield, and getActiveRoles picks the first to
			// act; state 7 follows instead when checkBattleEnd ends the battle.
			if (!checkBattleEnd()) {
				for (int i = 0; i < party.length; i++) {
					if (party[i].sealTurns > 0) {
						party[i].sealTurns--;
					}
				}
				enemyPhase = false;
				enemyTurn = 0;
				setState((byte) 2);
				for (int i = 0; i < partyAlive.length; i++) {
					partyAlive[i].acted = false;
					partyAlive[i].defenseBonus = 0;
					partyAlive[i].guarding = false;
				}
				getActiveRoles();
				for (int i = 0; i < party.length; i++) {
					party[i].defending = false;
					party[i].shielded = false;
				}
				return;
			}
			state = 7;
		}
	}

	/**
	 * Stores the mark points and restarts the death sprite from frame 0; callers pass the shared
	 * deathX and deathY arrays.
	 */
	private void startDeathMarks(int[] xs, int[] ys) {
		deathX = xs;
		deathY = ys;
		deathSprite.setAction(0);
		deathSprite.setFrame(0);
		deathMarksActive = true;
	}

	/**
	 * Paints the sprite at each non-zero point and advances it one frame; after its last frame the
	 * marks stop and all points go back to 0.
	 */
	private void drawDeathMarks(Graphics graphics) {
		if (deathSprite.getFrame() == deathSprite.lastFrame + 1) {
			deathMarksActive = false;
			for (int i = 0; i < deathX.length; i++) {
				deathX[i] = 0;
				deathY[i] = 0;
			}
		}
		if (deathMarksActive) {
			for (int i = 0; i < deathX.length; i++) {
				if (deathX[i] != 0 && deathY[i] != 0) {
					deathSprite.setPosition(deathX[i], deathY[i]);
					deathSprite.paint(graphics);
				}
			}
			deathSprite.nextFrame();
		}
	}

	/**
	 * True when any enemy in the battle, fallen or not, is elite; that blocks fleeing and doubles
	 * the training points.
	 */
	private boolean hasEliteEnemy() {
		for (int i = 0; i < allEnemies.length; i++) {
			if (allEnemies[i].elite) {
				return true;
			}
		}
		return false;
	}

	// 判断战斗是否结束，胜利时计算奖励
	private boolean checkBattleEnd() {
		// Defeat: clears defending and shield and puts the enemies back in place before state 7.
		if (getLivePartyRoles().length == 0) {
			for (int i = 0; i < party.length; i++) {
				party[i].defending = false;
				party[i].shielded = false;
			}
			for (int i = 0; i < allEnemies.length; i++) {
				Pair pair = getEnemyPosition(allEnemies.length, i);
				allEnemies[i].setPosition(pair.first, pair.second);
				allEnemies[i].animator.setAction(0);
			}
			state = 7;
			return true;
		}
		if (getLiveEnemies().length == 0) {
			for (int i = 0; i < party.length; i++) {
				party[i].defending = false;
				party[i].shielded = false;
				party[i].levelUpSkills();
			}
			// Drops are rolled from the first enemy only: each of goods, weapon and armor drops
			// when DrawUtil.randomInt(100) is below its rate.
			Enemy first = allEnemies[0];
			int[] dropIds = new int[3];
			if (DrawUtil.randomInt(100) < first.dropGoodsRate) {
				dropIds[0] = first.dropGoodsId;
			}
			if (DrawUtil.randomInt(100) < first.dropWeaponRate) {
				dropIds[1] = first.dropWeaponId;
			}
			if (DrawUtil.randomInt(100) < first.dropArmorRate) {
				dropIds[2] = first.dropArmorId;
			}
			drops = dropIds;
			for (int i = 0; i < allEnemies.length; i++) {
				Enemy enemy = allEnemies[i];
				int goldRate = 0;
				// Gold share by how far the enemy is below the leader's level: level equal or
				// higher gives 100 percent, 1 to 3 levels below give 50, 40 and 30 percent, and
				// more than 3 below gives 0.
				if (enemy.level >= GameData.heroes[0].level) {
					goldRate = 100;
				} else if (enemy.level < GameData.heroes[0].level && GameData.heroes[0].level - enemy.level <= 3) {
					goldRate = 60 - 10 * (GameData.heroes[0].level - enemy.level);
				} else if (GameData.heroes[0].level - enemy.level > 3) {
					goldRate = 0;
				}
				goldReward += enemy.gold * goldRate / 100;
				int expPenalty = 0;
				// Exp penalty for an enemy d levels below the leader grows per band; for d up to 7
				// it is 10 * (d - 1) + exp / 2, so exp 100 at d 3 gives 70 and a gain of 30. Gains
				// below 0 become 0.
				if (enemy.level >= GameData.heroes[0].level) {
					expPenalty = 0;
				} else if (GameData.heroes[0].level - enemy.level <= 7) {
					expPenalty = 10 * (GameData.heroes[0].level - enemy.level - 1) + enemy.exp / 2;
				} else if (GameData.heroes[0].level - enemy.level <= 15) {
					expPenalty = 50 * (GameData.heroes[0].level - enemy.level - 1) + enemy.exp / 2;
				} else if (GameData.heroes[0].level - enemy.level <= 23) {
					expPenalty = 100 * (GameData.heroes[0].level - enemy.level - 1) + enemy.exp / 2;
				} else if (GameData.heroes[0].level - enemy.level <= 30) {
					expPenalty = 200 * (GameData.heroes[0].level - enemy.level - 1) + enemy.exp / 2;
				}
				int expGain = enemy.exp - expPenalty;
				if (expGain < 0) {
					expGain = 0;
				}
				expReward += expGain;
			}
			// Both totals are averaged over the enemy count, so golds of 40 and 0 give 20. The
			// leader's money gets the gold once, while every hero gets the exp and the training
			// points.
			expReward /= allEnemies.length;
			goldReward /= allEnemies.length;
			GameData.heroes[0].money += goldReward;
			for (int i = 0; i < party.length; i++) {
				party[i].exp += expReward;
				if (!hasEliteEnemy()) {
					party[i].trainingPoints += 50;
				} else {
					party[i].trainingPoints += 100;
				}
			}
			state = 7;
			return true;
		}
		// The battle goes on: the hate order for the status panel comes from DrawUtil.sortIndices
		// on the hate values.
		for (int i = 0; i < party.length; i++) {
			roleHate[i] = party[i].hate;
			orderedPartyIndices[i] = (byte) (party[i].roleId - 1);
		}
		orderedPartyIndices = DrawUtil.sortIndices(roleHate);
		return false;
	}

	/**
	 * Hero slots 1 to 3 for a party of up to three; any other count or index gets the (0,0) slot.
	 */
	private Pair getPartyPosition(int count, int index) {
		if (count == 1) {
			if (index == 0) {
				return positions[1];
			}
			return positions[0];
		}
		if (count == 2) {
			if (index == 0) {
				return positions[1];
			}
			if (index == 1) {
				return positions[2];
			}
			return positions[0];
		}
		if (count == 3) {
			if (index == 0) {
				return positions[1];
			}
			if (index == 1) {
				return positions[2];
			}
			if (index == 2) {
				return positions[3];
			}
			return positions[0];
		}
		return positions[0];
	}

	// 根据技能的目标方式准备目标
	private void beginSkill() {
		// Sets targetPool, selectedTargets and targetView by targetMode, then goes to state 4 when
		// the player must pick, or straight to state 5 when every candidate is taken.
		if (!enemyPhase) {
			skillBaseDamage = activeRole.randomDamage();
			if (currentSkill.targetMode == 0) {
				targetPool = getLiveEnemies();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				targetCount = targetPool.length;
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				setState((byte) 4);
				return;
			}
			// Mode 1 picks two enemies only when more than two are alive, and with two or fewer
			// all are hit without picking; mode 2 does the same with three.
			if (currentSkill.targetMode == 1) {
				targetPool = getLiveEnemies();
				if (targetPool.length > 2) {
					selectedTargets = new Unit[2];
					targetView = new Unit[2];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 2) {
				targetPool = getLiveEnemies();
				if (targetPool.length > 3) {
					selectedTargets = new Unit[3];
					targetView = new Unit[3];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 3) {
				targetPool = getLiveEnemies();
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			// Modes 4 and 5 pick one live or dead hero when there is more than one candidate, else
			// take the only candidate.
			if (currentSkill.targetMode == 4) {
				targetPool = getLivePartyRoles();
				if (targetPool.length > 1) {
					selectedTargets = new Unit[1];
					targetView = new Unit[1];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 5) {
				targetPool = getDeadRoles();
				if (targetPool.length > 1) {
					selectedTargets = new Unit[1];
					targetView = new Unit[1];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			// Mode 6 targets up to three live heroes and asks for a pick only when more than three
			// are alive.
			if (currentSkill.targetMode == 6) {
				targetPool = getLivePartyRoles();
				if (targetPool.length > 3) {
					selectedTargets = new Unit[3];
					targetView = new Unit[3];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			// Partner index 1 for mode 7 and 2 for mode 8. These match the checks in onKey.
			if (currentSkill.targetMode == 7) {
				partnerIndex = 1;
				targetPool = getLiveEnemies();
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 8) {
				partnerIndex = 2;
				targetPool = getLivePartyRoles();
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			// Modes 15 and 16 need no target: 15 gives a defence bonus of 50, and 16 guards with a
			// 70 percent chance.
			if (currentSkill.targetMode == 15) {
				activeRole.defenseBonus = 50;
				state = 5;
				return;
			}
			if (currentSkill.targetMode == 16) {
				if (DrawUtil.chance(70)) {
					activeRole.guarding = true;
				}
				state = 5;
				return;
			}
			// Modes 11, 12 and 9 each pick a single live enemy.
			if (currentSkill.targetMode == 11) {
				targetPool = getLiveEnemies();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				targetCount = targetPool.length;
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				setState((byte) 4);
				return;
			}
			if (currentSkill.targetMode == 12) {
				targetPool = getLiveEnemies();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				targetCount = targetPool.length;
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				setState((byte) 4);
				return;
			}
			if (currentSkill.targetMode == 13) {
				targetPool = getLivePartyRoles();
				if (targetPool.length > 3) {
					selectedTargets = new Unit[3];
					targetView = new Unit[3];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 14) {
				targetPool = getDeadRoles();
				if (targetPool.length > 1) {
					selectedTargets = new Unit[1];
					targetView = new Unit[1];
					for (int i = 0; i < targetView.length; i++) {
						targetView[i] = targetPool[i];
					}
					targetCount = targetPool.length;
					setState((byte) 4);
					return;
				}
				selectedTargets = targetPool;
				setState((byte) 5);
				return;
			}
			if (currentSkill.targetMode == 9) {
				targetPool = getLiveEnemies();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				targetCount = targetPool.length;
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				setState((byte) 4);
				return;
			}
			// Mode 10 targets the caster itself and sets defending and shielded at once.
			if (currentSkill.targetMode == 10) {
				activeRole.defending = true;
				activeRole.shielded = true;
				selectedTargets = new Unit[1];
				selectedTargets[0] = activeRole;
				setState((byte) 5);
			}
		}
	}

	// 使用物品
	private void beginItem() {
		// Category 4 is used up at once and rolls a flee at 80 percent, or fails with an elite
		// present. Category 3 targets a fallen hero and does nothing when nobody is down; every
		// other category targets a live hero.
		if (!enemyPhase) {
			selectedItem = GameData.goodsTable.getGoods(itemIds[itemIndex]);
			if (selectedItem.category == 4) {
				GameData.heroes[0].inventory.consumeStackable(selectedItem.id);
				fleeing = true;
				if (!hasEliteEnemy()) {
					fleeSuccess = DrawUtil.chance(80);
				} else {
					fleeSuccess = false;
				}
				subState = 5;
				return;
			}
			if (selectedItem.category != 3) {
				targetPool = getLivePartyRoles();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				targetCount = targetPool.length;
				setState((byte) 4);
				return;
			}
			if (getDeadRoles().length != 0) {
				targetPool = getDeadRoles();
				selectedTargets = new Unit[1];
				targetView = new Unit[1];
				for (int i = 0; i < targetView.length; i++) {
					targetView[i] = targetPool[i];
				}
				targetCount = targetPool.length;
				setState((byte) 4);
				return;
			}
		}
	}

	/**
	 * Returns the enemies not defeated, in battle order, and stores the same array in enemyAlive.
	 */
	private Enemy[] getLiveEnemies() {
		Vector liveEnemies = new Vector();
		for (int i = 0; i < allEnemies.length; i++) {
			if (!allEnemies[i].isDefeated()) {
				liveEnemies.addElement(allEnemies[i]);
			}
		}
		liveEnemies.trimToSize();
		enemyAlive = new Enemy[liveEnemies.size()];
		for (int j = 0; j < liveEnemies.size(); j++) {
			enemyAlive[j] = (Enemy) liveEnemies.elementAt(j);
		}
		liveEnemies.removeAllElements();
		return enemyAlive;
	}

	/**
	 * Returns the heroes not dead, in party order, and stores the same array in partyAlive;
	 * holders of the old array keep it.
	 */
	private Hero[] getLivePartyRoles() {
		Vector liveHeroes = new Vector();
		for (int i = 0; i < party.length; i++) {
			if (!party[i].isDead()) {
				liveHeroes.addElement(party[i]);
			}
		}
		liveHeroes.trimToSize();
		partyAlive = new Hero[liveHeroes.size()];
		for (int j = 0; j < liveHeroes.size(); j++) {
			partyAlive[j] = (Hero) liveHeroes.elementAt(j);
		}
		liveHeroes.removeAllElements();
		return partyAlive;
	}

	/**
	 * Returns the fallen heroes in party order, as a new array on each call with no cache.
	 */
	private Hero[] getDeadRoles() {
		Vector deadHeroes = new Vector();
		for (int i = 0; i < party.length; i++) {
			if (party[i].isDead()) {
				deadHeroes.addElement(party[i]);
			}
		}
		deadHeroes.trimToSize();
		Hero[] heroes = new Hero[deadHeroes.size()];
		for (int j = 0; j < deadHeroes.size(); j++) {
			heroes[j] = (Hero) deadHeroes.elementAt(j);
		}
		deadHeroes.removeAllElements();
		return heroes;
	}

	// 本回合还能行动的角色，顺便选出当前行动者
	private Hero[] getActiveRoles() {
		// Sealed heroes are marked as acted, so a seal costs the turn. With nobody ready the
		// method starts the enemy phase itself; otherwise the first ready hero becomes activeRole.
		// Each getLivePartyRoles call in the loop rebuilds partyAlive.
		Vector readyHeroes = new Vector();
		for (int i = 0; i < getLivePartyRoles().length; i++) {
			if (getLivePartyRoles()[i].sealTurns > 0) {
				getLivePartyRoles()[i].acted = true;
			}
			if (!getLivePartyRoles()[i].acted) {
				readyHeroes.addElement(getLivePartyRoles()[i]);
			}
		}
		readyHeroes.trimToSize();
		Hero[] heroes = new Hero[readyHeroes.size()];
		for (int j = 0; j < heroes.length; j++) {
			heroes[j] = (Hero) readyHeroes.elementAt(j);
		}
		readyHeroes.removeAllElements();
		if (heroes.length == 0) {
			enemyPhase = true;
			setState((byte) 5);
		} else {
			activeRoleId = heroes[0].roleId;
			activeRole = party[findActiveIndex()];
			roleCount = (byte) heroes.length;
		}
		return heroes;
	}

	/**
	 * Enemy slots 4 to 8 by count; a lone enemy uses slot 5, and counts above five or out-of-range
	 * indices get the (0,0) slot.
	 */
	private Pair getEnemyPosition(int count, int index) {
		if (count == 1) {
			if (index == 0) {
				return positions[5];
			}
			return positions[0];
		}
		if (count == 2) {
			if (index == 0) {
				return positions[4];
			}
			if (index == 1) {
				return positions[5];
			}
			return positions[0];
		}
		if (count == 3) {
			if (index == 0) {
				return positions[4];
			}
			if (index == 1) {
				return positions[5];
			}
			if (index == 2) {
				return positions[6];
			}
			return positions[0];
		}
		if (count == 4) {
			if (index == 0) {
				return positions[4];
			}
			if (index == 1) {
				return positions[5];
			}
			if (index == 2) {
				return positions[6];
			}
			if (index == 3) {
				return positions[7];
			}
			return positions[0];
		}
		if (count == 5) {
			if (index == 0) {
				return positions[4];
			}
			if (index == 1) {
				return positions[5];
			}
			if (index == 2) {
				return positions[6];
			}
			if (index == 3) {
				return positions[7];
			}
			if (index == 4) {
				return positions[8];
			}
			return positions[0];
		}
		return positions[0];
	}
}
