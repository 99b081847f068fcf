/*
 * Runs an in-game pause menu: a top list of six entries, each opening a page for party status,
 * items, skills, training upgrades, equipment or system actions such as save, load, music, help
 * and quit. render draws the top list or, once detailOpen is set, the page chosen by screenState;
 * handleKeyInput moves menuIndex or passes keys to handleDetailKey. Cursor fields such as
 * selectedIndex, scrollIndex, subIndex, subMode, listCount, equipState and maxIndex are shared by
 * both sides. Some pages are computed or acted on during render, so a key's effect can complete on
 * the next frame. Saves go to a record store holding map bytes in record 1 and hero bytes in
 * record 2.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.GameMap;

public final class GameMenuScreen
{
	/**
	 * Page drawn while detailOpen is true. The values used are 1, 2, 4, 8, 22, 50 and 98. Confirm
	 * on the top menu picks one from menuIndex, the system menu's help entry sets 98, and closing
	 * help sets 50 again.
	 */
	private byte screenState;
	/**
	 * Top-list cursor, 0 to 5. It wraps in both directions and picks the page opened on confirm.
	 */
	private int menuIndex;
	/**
	 * Cursor inside the open page. On the inventory page it counts only non-empty rows, not
	 * inventory slot numbers, so lastSlot carries the real slot. It is reset to 0 after every
	 * top-menu key and whenever the member or tab changes.
	 */
	private byte selectedIndex;
	/**
	 * Holds two unrelated counts. On the inventory page render rebuilds it each frame as the
	 * running number of non-empty entries. On the equipment page it is the cursor into items.
	 */
	private byte scrollIndex;
	/**
	 * Highest value selectedIndex may take. Confirm sets it to 4 or 5 for fixed-size pages; render
	 * recomputes it for the inventory and skill pages. Those pages therefore need one render
	 * before up and down keys use a correct range.
	 */
	private byte maxIndex;
	/**
	 * Inventory tab, 0 to 2, wrapping. It is also the first index into inventory.itemIds and
	 * counts; only tab 0 lets an item be used.
	 */
	private byte tabIndex;
	/**
	 * Party member shown on the status, skill, training and equipment pages. It wraps over
	 * GameData.heroes.length with the left and right keys.
	 */
	private byte charIndex;
	/**
	 * Pixel widths of the three status bars, in the order hp, mp, exp. Each is between 2 and 53.
	 */
	private byte[] barWidths = new byte[3];
	private int originX;
	private int originY;
	/**
	 * Step counter for the images[13] pair in drawPortrait. It runs 0 to 5 and then restarts.
	 */
	private int blinkFrame;
	/**
	 * True while the training page's confirmation popup is up. The first confirm sets it and the
	 * second applies or rejects the upgrade; moving the cursor clears it.
	 */
	private boolean confirmPending = false;
	/**
	 * False shows the top list and true shows the page for screenState. Only the close key (-7)
	 * outside the help page sets it back to false.
	 */
	private boolean detailOpen = false;
	/**
	 * Filled per member when the status page is opened, so they stay a snapshot until it is opened
	 * again.
	 */
	private String[] levelTexts;
	private String[] attackTexts;
	/**
	 * Two entries: index 0 comes from heroes[1] and index 1 from heroes[2], each filled only when
	 * the party is that large.
	 */
	private String[] affectionTexts;
	/**
	 * Taken from heroes[0].money when the inventory page opens and not refreshed while it stays
	 * open.
	 */
	private String goldText;
	private String defenseText;
	private String dodgeText;
	private String comboText;
	private String counterText;
	private String critText;
	private boolean extraFlag = false;
	/**
	 * One label character per equipment slot 0 to 4, drawn beside the slot's item name on the
	 * equipment page.
	 */
	private char[] slotChars = new char[] { '\u6b66', '\u8863', '\u978b', '\u9970', '\u5b9d' };
	/**
	 * Stage of the inventory popup: 0 plain list, 1 two-choice popup, 2 member picker. Only tab 0
	 * advances it.
	 */
	private byte subMode;
	/**
	 * Cursor inside a popup. It has 2 rows on the inventory page and 3 on the equipment page,
	 * where render itself acts on values 1 and 2 once equipState reaches 2.
	 */
	private int subIndex;
	/**
	 * Holds two unrelated counts. On the equipment page it is the number of entries
	 * refreshItemList put into items. In the inventory member picker it is the index of the member
	 * who receives the item.
	 */
	private int listCount;
	private Image numberImage;
	/**
	 * Inventory slot index of the highlighted row, written by render on the inventory page and
	 * read when an item is used.
	 */
	private int lastSlot;
	/**
	 * 0 or 1. Training and equipment pages show four rows, slots firstVisible to firstVisible + 3,
	 * so slot 4 becomes visible only when it is selected.
	 */
	private int firstVisible = 0;
	/**
	 * Help page number, 0 to 2. Each step shifts the text by 140 px, the height of the help clip.
	 */
	private int pageOffset = 0;
	/**
	 * Save and quit dialogs share message. While either is up, up and down keys on the system menu
	 * are ignored.
	 */
	private boolean saveDialog = false;
	private boolean quitDialog = false;
	private String message;
	/**
	 * Equipment page stage: 0 slot list, 1 action popup, 2 action chosen by subIndex, 3
	 * level-too-low notice. Confirm steps it forward, and render finishes stage 2 for the remove
	 * and back rows.
	 */
	private int equipState;
	/**
	 * Candidate items for the selected equipment slot, rebuilt by refreshItemList. Entries from
	 * listCount onward are null.
	 */
	private BaseItem[] items;
	private String titleText;
	private String[] menuLabels;
	private String[] helpLines;
	private Font font;
	/**
	 * Sprite action of each party member taken at construction. drawPortrait forces action 1, and
	 * closing a page puts these back.
	 */
	private int[] savedActions;
	/**
	 * The 39 interface images, indexed 0 to 38 by the drawing code.
	 */
	public Image[] images;

	/**
	 * savedActions has 4 entries, so heroes.length must not exceed 4. When gameState is 7 nothing
	 * is saved and the entries stay 0. The images come from /ui/u0.png through /ui/u38.png.
	 */
	public GameMenuScreen()
	{
		font = GameData.font;
		savedActions = new int[4];
		if (GameScreen.gameState != 7)
		{
			for (int i = 0; i < GameData.heroes.length; i++)
			{
				// Recorded because drawPortrait later switches members to action 1 and the close
				// key restores this value.
				savedActions[i] = GameData.heroes[i].sprite.getAction();
			}
		}
		images = new Image[39];
		for (int i = 0; i < 39; i++)
		{
			images[i] = DrawUtil.loadImage("/ui/u" + i + ".png");
		}
		// Panel origin is read once here; later changes to GameData.panelX or panelY are not seen
		// by this instance.
		originX = GameData.panelX;
		originY = GameData.panelY;
		// Digit image passed to DrawUtil.drawDigits for the status page's hp, mp and exp values.
		numberImage = DrawUtil.loadImage("/num04.png");
		// Six system-menu labels whose order matches runMenuAction's cases 0 to 5. The spaces in
		// label 3 leave room for the on or off mark render draws 42 px to the right of the label's
		// left edge.
		menuLabels = new String[]
		{ "\u4efb\u52a1", "\u8bfb\u6863", "\u5b58\u6863", "\u58f0\u97f3    ", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
	}

	/**
	 * Draws one frame and also updates state: stat texts, maxIndex, scrollIndex, lastSlot,
	 * firstVisible, blinkFrame and sprite frames. On the inventory and equipment pages it also
	 * carries out popup choices whose effect was selected by the previous key. Calling it twice
	 * per key can therefore advance animations twice.
	 */
	public final void render(Graphics g)
	{
		g.setFont(font);
		if (!detailOpen)
		{
			// Six rows 25 px apart starting at y 94. Each row is a cap from images[2], six 10-px
			// pieces of images[3], a label from images[15 + i] centred in 70 px, and an icon from
			// images[21 + i].
			for (int i = 0; i < 6; i++)
			{
				if (i != menuIndex)
				{
					g.drawImage(images[2], 0, 94 + i * 25, 20);
					for (int j = 0; j < 6; j++)
					{
						g.drawImage(images[3], images[2].getWidth() + j * 10, 94 + i * 25, 20);
					}
					g.drawImage(images[i + 15], (70 - images[i + 15].getWidth()) / 2, 96 + i * 25, 20);
					g.drawImage(images[i + 21], 68, 94 + i * 25 - 4, 20);
				} else
				{
					g.drawImage(images[2], 20, 94 + i * 25, 20);
					for (int j = 0; j < 6; j++)
					{
						g.drawImage(images[3], 20 + images[2].getWidth() + j * 10, 94 + i * 25, 20);
					}
					g.drawImage(images[i + 15], 20 + (70 - images[i + 15].getWidth()) / 2, 96 + i * 25, 20);
					g.drawImage(images[i + 21], 88, 94 + i * 25 - 4, 20);
				}
			}
		} else
		{
			g.setFont(font);
			drawFrame(g);
			switch (screenState)
			{
				// Status page for charIndex: portrait, level strip, hp, mp and exp bars, then a
				// box of combat stats.
				case 1:
				{
					drawPortrait(g);
					// Title image centred in the 176-px panel width, the same centring every page
					// title uses.
					g.drawImage(images[15], originX + (176 - images[15].getWidth()) / 2, originY + 4, 20);
					// Level strip built from a cap, middle pieces and a mirrored cap, with the
					// label at x + 8 and the level value at x + 63.
					g.drawImage(images[7], originX + 80, originY + 24, 20);
					for (int i = 0; i < 3; i++)
					{
						g.drawImage(images[8], originX + 90 + i * 10, originY + 24, 20);
					}
					g.drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), Sprite.TRANS_MIRROR, 152, originY
							+ 24, 20);
					g.drawImage(images[7], originX + 80 + 50, originY + 24, 20);
					g.drawImage(images[8], originX + 80 + 60, originY + 24, 20);
					g.drawImage(images[8], originX + 80 + 70, originY + 24, 20);
					g.drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), Sprite.TRANS_MIRROR, originX + 80 + 80, originY
							+ 24, 20);
					g.setColor(0xFFFFFF);
					DrawUtil.drawText(g, "\u7b49\u7ea7 ", originX + 80 + 8, originY + 24 + 2, 20);
					DrawUtil.drawText(g, levelTexts[charIndex], originX + 80 + 63, originY + 24 + 2, 20);
					g.setColor(0x5939A8);
					g.fillRect(originX + 80, originY + 24 + 25, 90, 60);
					drawBox(g, originX + 80, originY + 24 + 25, 90, 60);
					g.setColor(6107528);
					g.fillRect(originX + 80 + 30, originY + 24 + 29, 57, 52);
					// Width is 2 + value * 51 / maximum. For example, hp 30 of 120 gives 2 + 1530
					// / 120 = 14, and a full bar gives 53, the width of the background strip.
					// maxHp and maxMp must be non-zero.
					barWidths[0] = (byte) (2 + GameData.heroes[charIndex].hp * 51 / GameData.heroes[charIndex].maxHp);
					barWidths[1] = (byte) (2 + GameData.heroes[charIndex].mp * 51 / GameData.heroes[charIndex].maxMp);
					// The exp bar grows with exp/nextExp and is full once exp reaches nextExp.
					if (GameData.heroes[charIndex].exp < GameData.heroes[charIndex].nextExp)
					{
						// Integer division rounds down, so exp 99 of 100 gives 2 + 50 = 52, one
						// pixel short of the full 53.
						barWidths[2] = (byte) (2 + GameData.heroes[charIndex].exp * 51 / GameData.heroes[charIndex].nextExp);
					} else
					{
						barWidths[2] = 53;
					}
					// Each bar has three layers, rows 18 px apart. The 53x10 background is taken
					// from the top of images[0], the fill from row 10 + 8 * i cut to barWidths[i],
					// and a 4x6 cap is redrawn over the left end.
					for (int i = 0; i < 3; i++)
					{
						BaseCanvas.drawImageRegion(images[0], 0, 0, 53, 10, originX + 166 - images[0].getWidth(), originY
								+ 57 + i * 18, 20, g);
						BaseCanvas.drawImageRegion(images[0], 0, 10 + (i << 3), barWidths[i], 8, originX + 166
								- images[0].getWidth(), originY + 57 + i * 18, 20, g);
						BaseCanvas.drawImageRegion(images[0], 0, 0, 4, 6, originX + 166 - images[0].getWidth(), originY
								+ 57 + i * 18, 20, g);
					}
					g.setColor(0xFFD800);
					DrawUtil.drawText(g, "\u8840", originX + 80 + 6, originY + 52, 20);
					DrawUtil.drawText(g, "\u5185", originX + 80 + 6, originY + 70, 20);
					DrawUtil.drawText(g, "\u7ecf", originX + 80 + 6, originY + 88, 20);
					// Each pair places the current value at offset 58 and the maximum at offset 63
					// on the same row, with rows 18 px apart for hp, mp and exp.
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].hp, originX + 80 + 58, originY + 28 + 30, numberImage, 6,
							7, 24);
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].maxHp, originX + 80 + 63, originY + 28 + 30, numberImage, 6, 7,
							20);
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].mp, originX + 80 + 58, originY + 28 + 30 + 18, numberImage,
							6, 7, 24);
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].maxMp, originX + 80 + 63, originY + 28 + 30 + 18, numberImage,
							6, 7, 20);
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].exp, originX + 80 + 58, originY + 28 + 30 + 36, numberImage,
							6, 7, 24);
					DrawUtil.drawDigits(g, GameData.heroes[charIndex].nextExp, originX + 80 + 63, originY + 28 + 30 + 36, numberImage,
							6, 7, 20);
					g.setColor(0x5939A8);
					g.fillRect(originX + 8, 109 + originY, 160, 75);
					drawBox(g, originX + 8, 109 + originY, 160, 75);
					g.setColor(6107528);
					g.setColor(0xFFD800);
					DrawUtil.drawText(g, "\u653b", originX + 14, 110 + originY, 20);
					DrawUtil.drawText(g, "\u9632", originX + 14, 127 + originY, 20);
					DrawUtil.drawText(g, "\u66b4\u51fb", originX + 14, 144 + originY, 20);
					DrawUtil.drawText(g, "\u597d\u611f", originX + 14, 161 + originY, 20);
					DrawUtil.drawText(g, "\u95ea\u907f", originX + 101, 110 + originY, 20);
					DrawUtil.drawText(g, "\u8fde\u51fb", originX + 101, 127 + originY, 20);
					DrawUtil.drawText(g, "\u53cd\u5f39", originX + 101, 144 + originY, 20);
					// Rebuilt every frame from the member shown, so these five values follow
					// charIndex without reopening the page.
					defenseText = Integer.toString(GameData.heroes[charIndex].defense);
					dodgeText = Integer.toString(GameData.heroes[charIndex].agility);
					critText = Integer.toString(GameData.heroes[charIndex].critRate);
					comboText = Integer.toString(GameData.heroes[charIndex].comboRate);
					counterText = Integer.toString(GameData.heroes[charIndex].counterRate);
					g.setColor(0xFFFFFF);
					// Attack and level come from the snapshot built when the page was opened; the
					// other values were built just above.
					DrawUtil.drawText(g, attackTexts[charIndex], originX + 34, 111 + originY, 20);
					DrawUtil.drawText(g, defenseText, originX + 34, 128 + originY, 20);
					DrawUtil.drawText(g, critText, originX + 54, 145 + originY, 20);
					DrawUtil.drawText(g, dodgeText, originX + 139, 111 + originY, 20);
					DrawUtil.drawText(g, comboText, originX + 139, 128 + originY, 20);
					DrawUtil.drawText(g, counterText, originX + 139, 145 + originY, 20);
					// affectionTexts[1] comes from heroes[2] and affectionTexts[0] from heroes[1].
					// Each is shown only when the party reaches that size.
					if (GameData.heroes.length > 2)
					{
						DrawUtil.drawText(g, "\u9b48\uff1a", originX + 43, 161 + originY, 20);
						DrawUtil.drawText(g, affectionTexts[1], originX + 68, 162 + originY, 20);
						g.drawImage(images[14], originX + 80, 167 + originY, 20);
					}
					if (GameData.heroes.length > 1)
					{
						DrawUtil.drawText(g, "\u539f\uff1a", originX + 101, 161 + originY, 20);
						DrawUtil.drawText(g, affectionTexts[0], originX + 126, 162 + originY, 20);
						g.drawImage(images[14], originX + 80 + 63, 167 + originY, 20);
					}
					break;
				}
				// Inventory page: tabbed list of up to 15 slots per tab, a description box, a gold
				// strip and the use and member-picker popups.
				case 2:
				{
					g.drawImage(images[16], originX + (176 - images[16].getWidth()) / 2, originY + 4, 20);
					g.setColor(0x5939A8);
					g.fillRect(originX + 8, originY + 41, 104 + originY, 90);
					g.fillRect(originX + 8, originY + 41 + 91, 104 + originY, 50);
					drawBox(g, originX + 8, originY + 41, 104 + originY, 90);
					drawBox(g, originX + 8, originY + 41 + 91, 104 + originY, 50);
					g.drawImage(images[27], originX + 52, originY + 187, 0);
					g.setColor(0xFFD800);
					// Gold text is centred in a 60-px strip using the width of the current money
					// digits.
					DrawUtil.drawText(g, goldText, originX + 52 + 6
							+ (60 - font.stringWidth(String.valueOf(GameData.heroes[0].money))) / 2, originY + 185, 0);
					// The active tab's header is 80 px wide and the other two are 40, always 160
					// in total. The active label is drawn in a different colour. For all three
					// labels the centring uses the width of the same string.
					if (tabIndex == 0)
					{
						drawHeaderBar(g, originX + 8, originY + 25, 80);
						drawHeaderBar(g, originX + 88, originY + 25, 40);
						drawHeaderBar(g, originX + 128, originY + 25, 40);
						g.setColor(0xFFFFFF);
						DrawUtil.drawText(g, "\u836f\u54c1", originX + 8 + (80 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						g.setColor(0xFFD800);
						DrawUtil.drawText(g, "\u6b66\u5668", originX + 8 + 80 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						DrawUtil.drawText(g, "\u5176\u5b83", originX + 8 + 120 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						g.drawImage(images[9], originX + 6, originY + 185, 20);
						g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16,
								originY + 185, 20);
						g.drawImage(images[37], originX + 6 + 4, originY + 185 + 3, 0);
					} else if (tabIndex == 1)
					{
						drawHeaderBar(g, originX + 8, originY + 25, 40);
						drawHeaderBar(g, originX + 8 + 40, originY + 25, 80);
						drawHeaderBar(g, originX + 8 + 120, originY + 25, 40);
						g.setColor(0xFFFFFF);
						DrawUtil.drawText(g, "\u6b66\u5668", originX + 8 + 40 + (80 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						g.setColor(0xFFD800);
						DrawUtil.drawText(g, "\u836f\u54c1", originX + 8 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						DrawUtil.drawText(g, "\u5176\u5b83", originX + 8 + 120 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
					} else if (tabIndex == 2)
					{
						drawHeaderBar(g, originX + 8, originY + 25, 40);
						drawHeaderBar(g, originX + 8 + 40, originY + 25, 40);
						drawHeaderBar(g, originX + 8 + 80, originY + 25, 80);
						g.setColor(0xFFFFFF);
						DrawUtil.drawText(g, "\u5176\u5b83", originX + 8 + 80 + (80 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						g.setColor(0xFFD800);
						DrawUtil.drawText(g, "\u836f\u54c1", originX + 8 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
						DrawUtil.drawText(g, "\u6b66\u5668", originX + 8 + 40 + (40 - font.stringWidth("\u836f\u54c1")) / 2,
								originY + 25 + 1, 20);
					}
					// Reset so the loop below can count non-empty entries; the count becomes both
					// the row number and, afterwards, maxIndex.
					scrollIndex = 0;
					// Empty slots, where getItemName returns null, are skipped without using a
					// row, so shown rows are packed even when slots have gaps.
					for (int i = 0; i < 15; i++)
					{
						g.setColor(0xFFD800);
						// Clipped to the list box. The shift 80 * (selectedIndex / 4) scrolls four
						// 20-px rows at a time. For example, selectedIndex 5 is on page 1, so
						// entry 5 lands at 49 + 100 - 80 = 69.
						g.setClip(originX + 14, originY + 49, 198, 80);
						if (GameData.heroes[0].inventory.getItemName(tabIndex, i) != null)
						{
							if (scrollIndex != selectedIndex)
							{
								DrawUtil.drawText(g, GameData.heroes[0].inventory.getItemName(tabIndex, i), originX + 18, originY + 49 + scrollIndex
										* 20 - (80 * (selectedIndex / 4)), 20);
								// Item id 39 takes its count from heroes[0].specialItemCount
								// instead of the slot's stack count.
								if (GameData.heroes[0].inventory.itemIds[tabIndex][i] != 39)
								{
									DrawUtil.drawText(g, GameData.heroes[0].inventory.counts[tabIndex][i] + "\u4e2a", originX + 18 + 95,
											originY + 49 + scrollIndex * 20 - (80 * (selectedIndex / 4)), 20);
								} else
								{
									DrawUtil.drawText(g, GameData.heroes[0].specialItemCount + "\u4e2a", originX + 18 + 95, originY + 49
											+ scrollIndex * 20 - (80 * (selectedIndex / 4)), 20);
								}
							} else
							{
								g.setColor(0x3D2579);
								g.fillRect(originX + 14, originY + 49 + 1 + scrollIndex * 20 - (80 * (selectedIndex / 4)),
										135, 16);
								g.setColor(0xFFFFFF);
								DrawUtil.drawText(g, GameData.heroes[0].inventory.getItemName(tabIndex, i), originX + 18, originY + 49 + scrollIndex
										* 20 - (80 * (selectedIndex / 4)), 20);
								// Keeps the real slot of the highlighted row, because
								// selectedIndex counts only packed rows and the use action must
								// read itemIds[0][lastSlot].
								lastSlot = i;
								if (GameData.heroes[0].inventory.itemIds[tabIndex][i] != 39)
								{
									DrawUtil.drawText(g, GameData.heroes[0].inventory.counts[tabIndex][i] + "\u4e2a", originX + 18 + 95,
											originY + 49 + scrollIndex * 20 - (80 * (selectedIndex / 4)), 20);
								} else
								{
									DrawUtil.drawText(g, GameData.heroes[0].specialItemCount + "\u4e2a", originX + 18 + 95, originY + 49
											+ scrollIndex * 20 - (80 * (selectedIndex / 4)), 20);
								}
								// Clip is lifted so the description can be drawn below the list
								// box; the next loop pass sets the list clip again.
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								g.setColor(0xFFD800);
								// description of the selected entry, looked up in the table of its tab
								Inventory inventory = GameData.heroes[0].inventory;
								String description;
								switch (tabIndex)
								{
									case 0:
									{
										// An id of 0 leaves description null instead of looking up
										// the table.
										if (inventory.itemIds[tabIndex][i] != 0)
										{
											description = GameData.goodsTable.getGoods(inventory.itemIds[tabIndex][i]).summary;
										} else
										{
											description = null;
										}
										break;
									}
									case 1:
									{
										if (inventory.itemIds[tabIndex][i] != 0)
										{
											description = GameData.weaponTable.getWeapon(inventory.itemIds[tabIndex][i]).summary;
										} else
										{
											description = null;
										}
										break;
									}
									case 2:
									{
										if (inventory.itemIds[tabIndex][i] != 0)
										{
											description = GameData.clothTable.getCloth(inventory.itemIds[tabIndex][i]).summary;
										} else
										{
											description = null;
										}
										break;
									}
									default:
									{
										description = null;
										break;
									}
								}
								DrawUtil.drawWrappedText(g, description, originX + 18,
										originY + 49 + 90, 185, 38);
							}
							scrollIndex++;
						}
					}
					// The highest valid row. An empty tab gives -1, which the down key checks
					// before taking a modulo.
					maxIndex = (byte) (scrollIndex - 1);
					switch (subMode)
					{
						// The two-choice popup is drawn only on tab 0. subIndex highlights one of
						// two 30-px rows.
						case 1:
						{
							g.setColor(0x5939A8);
							g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							if (tabIndex == 0)
							{
								g.fillRect(originX + 58, 145, 50, 60);
								g.setColor(0x3D2579);
								g.fillRect(originX + 58, subIndex * 30 + 145, 50, 30);
								drawBox(g, originX + 58, 145, 50, 60);
								if (subIndex == 0)
								{
									g.setColor(0xFFFFFF);
									DrawUtil.drawText(g, "\u4f7f\u7528", originX + 56 + (50 - font.stringWidth("\u4f7f\u7528"))
											/ 2, 145 + (30 - font.getHeight()) / 2, 20);
									g.setColor(0xFFD800);
									DrawUtil.drawText(g, "\u8fd4\u56de", originX + 58 + (50 - font.stringWidth("\u4f7f\u7528"))
											/ 2, 175 + (30 - font.getHeight()) / 2, 20);
								} else if (subIndex == 1)
								{
									g.setColor(0xFFD800);
									DrawUtil.drawText(g, "\u4f7f\u7528", originX + 56 + (50 - font.stringWidth("\u4f7f\u7528"))
											/ 2, 145 + (30 - font.getHeight()) / 2, 20);
									g.setColor(0xFFFFFF);
									DrawUtil.drawText(g, "\u8fd4\u56de", originX + 58 + (50 - font.stringWidth("\u4f7f\u7528"))
											/ 2, 175 + (30 - font.getHeight()) / 2, 20);
								}
							}
							break;
						}
						case 2:
						{
							switch (subIndex)
							{
								// The second choice closes the popup here in render, after confirm
								// moved subMode to 2; no item is used.
								case 1:
								{
									subIndex = 0;
									subMode = 0;
									listCount = 0;
									break;
								}
								case 0:
								{
									// Member picker: one 50-px box per member with name, hp and
									// mp. listCount highlights the member who will receive the
									// item.
									g.setColor(0x5939A8);
									g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
									g.fillRect(originX + 58, 100, 60, 50 * GameData.heroes.length);
									g.setColor(0x3D2579);
									g.fillRect(originX + 58, listCount * 50 + 100, 60, 50);
									for (int i = 0; i < GameData.heroes.length; i++)
									{
										drawBox(g, originX + 58, 100 + i * 50, 60, 50);
									}
									for (int i = 0; i < GameData.heroes.length; i++)
									{
										g.setColor(0);
										DrawUtil.drawText(g, GameData.heroes[i].name,
												originX + 58 + (60 - font.stringWidth(GameData.heroes[i].name)) / 2, 100 + 2 + i
														* 50, 0);
										DrawUtil.drawText(g,
												GameData.heroes[i].hp + "/" + GameData.heroes[i].maxHp,
												originX + 58
														+ (60 - font.stringWidth(GameData.heroes[i].hp + "/" + GameData.heroes[i].maxHp)) / 2,
												100 + 2 + 15 + i * 50, 0);
										DrawUtil.drawText(g,
												GameData.heroes[i].mp + "/" + GameData.heroes[i].maxMp,
												originX + 58
														+ (60 - font.stringWidth(GameData.heroes[i].mp + "/" + GameData.heroes[i].maxMp)) / 2,
												100 + 2 + 15 + 15 + i * 50, 0);
									}
									break;
								}
							}
							break;
						}
					}
					break;
				}
				// Skill page for charIndex: portrait, the list of non-zero skill ids, level and
				// mastery of the highlighted skill, and its description.
				case 4:
				{
					drawFrame(g);
					drawPortrait(g);
					g.drawImage(images[17], originX + (176 - images[17].getWidth()) / 2, originY + 4, 20);
					g.setColor(0x5939A8);
					g.fillRect(originX + 80, originY + 24, 90, 85);
					drawBox(g, originX + 80, originY + 24, 90, 85);
					g.fillRect(originX + 8, 135 + originY, 160, 45);
					drawBox(g, originX + 8, 135 + originY, 160, 45);
					g.setColor(0xFFD800);
					DrawUtil.drawText(g, "\u7b49\u7ea7:", originX + 10, 115 + originY, 20);
					DrawUtil.drawText(g, "\u719f\u7ec3:", originX + 80 + 8, 115 + originY, 20);
					// Counts non-zero skill ids and then subtracts one to get the highest cursor
					// value. A member with no skills keeps maxIndex 0.
					maxIndex = 0;
					for (int i = 0; i < GameData.heroes[charIndex].skillIds.length; i++)
					{
						if (GameData.heroes[charIndex].skillIds[i] != 0)
						{
							maxIndex++;
						}
					}
					if (maxIndex != 0)
					{
						// selectedIndex indexes skillIds directly, so the highlighted description
						// matches the counted rows when non-zero ids fill the front of the array.
						Skill skill = GameData.skillTable.getSkill(GameData.heroes[charIndex].skillIds[selectedIndex]);
						// Text is the skill's description, its power and descTail joined, wrapped
						// to 185 px.
						DrawUtil.drawWrappedText(g, skill.description + skill.power + skill.descTail,
								originX + 16, originY + 139, 185, 35);
					}
					if (maxIndex > 0)
					{
						maxIndex--;
					}
					// Rows are 20 px apart inside the clipped box and scroll 60 px per three rows.
					// For example, selectedIndex 4 shifts every row up by 60.
					for (int i = 0; i < GameData.heroes[charIndex].skillIds.length; i++)
					{
						g.setClip(originX + 80, originY + 24, 90, 85);
						if (GameData.heroes[charIndex].skillIds[i] != 0)
						{
							g.setColor(0xFFD800);
							if (selectedIndex != i)
							{
								DrawUtil.drawText(g, GameData.skillTable.getSkill(GameData.heroes[charIndex].skillIds[i]).name, originX + 75
										+ (90 - font.stringWidth(GameData.skillTable.getSkill(GameData.heroes[charIndex].skillIds[i]).name)) / 2, originY
										+ 30 + i * 20 - (60 * (selectedIndex / 3)), 20);
							} else
							{
								g.setColor(0xFFFFFF);
								DrawUtil.drawText(g, GameData.skillTable.getSkill(GameData.heroes[charIndex].skillIds[i]).name, originX + 75
										+ (90 - font.stringWidth(GameData.skillTable.getSkill(GameData.heroes[charIndex].skillIds[i]).name)) / 2, originY
										+ 30 + i * 20 - (60 * (selectedIndex / 3)), 20);
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								// Skills 19 and 20 show the affection of heroes[1] and heroes[2]
								// instead of their own level and mastery.
								if (GameData.heroes[charIndex].skillIds[i] == 19)
								{
									DrawUtil.drawText(g, "(" + GameData.heroes[1].affection + "\u7ea7)", originX + 50, 115
											+ originY, 20);
								} else if (GameData.heroes[charIndex].skillIds[i] == 20)
								{
									DrawUtil.drawText(g, "(" + GameData.heroes[2].affection + "\u7ea7)", originX + 50, 115
											+ originY, 20);
								} else
								{
									// Stored levels start at 0 and are shown plus one; skillExp is
									// drawn with a percent sign.
									DrawUtil.drawText(g,
											"(" + (GameData.heroes[charIndex].skillLevels[i] + 1) + "\u7ea7)", originX + 50, 115
													+ originY, 20);
									DrawUtil.drawText(g, GameData.heroes[charIndex].skillExp[i] + "%", originX + 80 + 47, 115
											+ originY, 20);
								}
							}
						}
					}
					break;
				}
				// Training page: four of the five skill-book slots for charIndex with their
				// levels, the member's trainingPoints, a description and the upgrade confirmation
				// popup.
				case 8:
				{
					drawFrame(g);
					drawPortrait(g);
					// Only selectedIndex 4 shifts the window, so rows show slots 0 to 3 or 1 to 4.
					if (selectedIndex == 4)
					{
						firstVisible = 1;
					} else
					{
						firstVisible = 0;
					}
					g.drawImage(images[19], originX + (176 - images[19].getWidth()) / 2, originY + 4, 20);
					g.setColor(0x5939A8);
					drawHeaderBar(g, originX + 80, originY + 24, 90);
					g.fillRect(originX + 80, originY + 24 + 20, 90, 65);
					g.fillRect(originX + 8, 24 + 89 + originY, 160, 65);
					drawBox(g, originX + 8, 24 + 89 + originY, 160, 65);
					g.drawImage(images[34], originX + 48, originY + 184, 0);
					g.setColor(0xFFD800);
					DrawUtil.drawText(g, String.valueOf(GameData.heroes[charIndex].trainingPoints), originX + 48 + 10
							+ (60 - font.stringWidth(String.valueOf(GameData.heroes[0].money))) / 2, originY + 185, 0);
					g.setColor(0x3D2579);
					// Highlight row is 12 px tall at 46 + 16 * (selectedIndex - firstVisible). For
					// example, slot 4 with firstVisible 1 sits at row 3, y 94.
					g.fillRect(originX + 83, originY + 46 + ((selectedIndex - firstVisible) << 4), 85, 12);
					drawBox(g, originX + 80, originY + 24 + 20, 90, 65);
					g.setColor(0xFFD800);
					g.drawImage(images[9], originX + 6, originY + 185, 20);
					g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16,
							originY + 185, 20);
					g.drawImage(images[38], originX + 6 + 4, originY + 185 + 3, 0);
					// charIndex 0 and 1 each have their own header text, and every other index
					// shares the third.
					if (charIndex == 0)
					{
						titleText = "\u5f71\u82e5\u51b3";
					} else if (charIndex == 1)
					{
						titleText = "\u5343\u56fd\u7b56";
					} else
					{
						titleText = "\u6df7\u5143\u7ecf";
					}
					DrawUtil.drawText(g, titleText, originX + 80 + 1 + (90 - font.stringWidth(titleText)) / 2, originY
							+ 24 + 1, 0);
					for (int i = 0; i < 4; i++)
					{
						if (selectedIndex != i + firstVisible)
						{
							g.setColor(0xFFD800);
						} else
						{
							g.setColor(0xFFFFFF);
						}
						// Book name comes from bookTable through the member's skillSlots entry;
						// the slot level is drawn beside it.
						DrawUtil.drawText(g, GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[i + firstVisible]).name, originX
								+ 80 + 6, originY + 24 + 20 + (i << 4), 0);
						DrawUtil.drawText(g, String.valueOf(GameData.heroes[charIndex].skillSlotLevels[i + firstVisible]), originX
								+ 80 + 60, originY + 24 + 20 + (i << 4), 0);
						DrawUtil.drawText(g, "\u5c42", originX + 80 + 70, originY + 24 + 20 + (i << 4), 0);
					}
					DrawUtil.drawWrappedText(g, GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).description, originX
							+ 16 - 4, originY + 24 + 89 + 5, 185, 50);
					// Three messages are possible, using the same checks the confirm key applies.
					// Enough points and a level below 5 asks to confirm, enough points at level 5
					// or more reports the cap, and too few points reports that instead.
					if (confirmPending)
					{
						g.setColor(0x5939A8);
						g.fillRect(originX + 80 - 34, 24 + 54 + originY, 100, 30);
						drawBox(g, originX + 80 - 34, 24 + 54 + originY, 100, 30);
						g.setColor(0xFFD800);
						if (GameData.heroes[charIndex].trainingPoints >= GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).price)
						{
							if (GameData.heroes[charIndex].skillSlotLevels[selectedIndex] >= 5)
							{
								DrawUtil.drawText(g, "\u7b49\u7ea7\u5df2\u6ee1\uff01", originX + 80 - 34
										+ (100 - font.stringWidth("\u7b49\u7ea7\u5df2\u6ee1\uff01")) / 2, 24 + 60
										+ originY, 0);
							} else
							{
								DrawUtil.drawText(g, "\u786e\u5b9a\u8981\u5347\u7ea7\uff1f", originX + 80 - 34
										+ (100 - font.stringWidth("\u786e\u5b9a\u8981\u5347\u7ea7\uff1f")) / 2, 24 + 60
										+ originY, 0);
							}
						} else
						{
							DrawUtil.drawText(g, "\u5386\u7ec3\u503c\u4e0d\u591f", originX + 80 - 34
									+ (100 - font.stringWidth("\u5386\u7ec3\u503c\u4e0d\u591f")) / 2, 24 + 60 + originY, 0);
						}
					}
					break;
				}
				// Equipment page: five slots for charIndex, four visible at a time, with the
				// action popup, candidate list and level notice drawn on top according to
				// equipState.
				case 22:
				{
					drawFrame(g);
					drawPortrait(g);
					if (selectedIndex == 4)
					{
						firstVisible = 1;
					} else
					{
						firstVisible = 0;
					}
					g.drawImage(images[18], originX + (176 - images[18].getWidth()) / 2, originY + 4, 20);
					g.setColor(0x5939A8);
					g.fillRect(originX + 80, originY + 24, 90, 85);
					g.setColor(0x3D2579);
					// Highlight rows are 18 px apart, matching the slot rows drawn below.
					g.fillRect(originX + 80, originY + 24 + 5 + (selectedIndex - firstVisible) * 18, 90, 15);
					drawBox(g, originX + 80, originY + 24, 90, 85);
					g.setColor(0x5939A8);
					g.fillRect(originX + 8, 24 + 89 + originY, 160, 65);
					drawBox(g, originX + 8, 24 + 89 + originY, 160, 65);
					g.setColor(0xFFD800);
					g.drawImage(images[9], originX + 6, originY + 185, 20);
					g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16,
							originY + 185, 20);
					g.drawImage(images[36], originX + 6 + 4, originY + 185 + 3, 0);
					// The equipped item's description is hidden in stage 2, where the candidate
					// list draws its own description in the same box.
					if (GameData.heroes[charIndex].equipment[selectedIndex] != null && equipState != 2)
					{
						DrawUtil.drawWrappedText(g, GameData.heroes[charIndex].equipment[selectedIndex].summary, originX + 16 - 4,
								originY + 24 + 89 + 4, 185, 50);
					}
					// Each row shows the slot's label character and the equipped item's name, or a
					// placeholder text when the slot is empty; only the colour differs for the
					// selected row.
					for (int i = 0; i < 4; i++)
					{
						g.setColor(0xFFD800);
						if (selectedIndex != i + firstVisible)
						{
							g.drawChar(slotChars[i + firstVisible], originX + 80 + 2, originY + 24 + 4 + i * 18, 20);
							if (GameData.heroes[charIndex].equipment[i + firstVisible] != null)
							{
								DrawUtil.drawText(g, GameData.heroes[charIndex].equipment[i + firstVisible].name, originX + 80 + 25,
										originY + 24 + 4 + i * 18, 20);
							} else
							{
								DrawUtil.drawText(g, "\u65e0", originX + 80 + 30, originY + 24 + 4 + i * 18, 20);
							}
						} else
						{
							g.setColor(0xFFFFFF);
							g.drawChar(slotChars[i + firstVisible], originX + 80 + 2, originY + 24 + 4 + i * 18, 20);
							if (GameData.heroes[charIndex].equipment[i + firstVisible] != null)
							{
								DrawUtil.drawText(g, GameData.heroes[charIndex].equipment[i + firstVisible].name, originX + 80 + 25,
										originY + 24 + 4 + i * 18, 20);
							} else
							{
								DrawUtil.drawText(g, "\u65e0", originX + 80 + 30, originY + 24 + 4 + i * 18, 20);
							}
						}
					}
					switch (equipState)
					{
						// Action popup with three 20-px rows. Row 0 opens the candidate list, row
						// 1 removes the item and row 2 goes back, as case 2 below carries out.
						case 1:
						{
							g.setColor(0x5939A8);
							g.fillRect(originX + 68, originY + 44, 40, 60);
							g.setColor(0x3D2579);
							g.fillRect(originX + 68, originY + 44 + subIndex * 20, 40, 20);
							drawBox(g, originX + 68, originY + 44, 40, 60);
							g.setColor(0);
							DrawUtil.drawText(g, "\u66f4\u6362", originX + 68 + (40 - font.stringWidth("\u66f4\u6362")) / 2, originY
									+ 44 + 4, 20);
							DrawUtil.drawText(g, "\u5378\u4e0b", originX + 68 + (40 - font.stringWidth("\u66f4\u6362")) / 2, originY
									+ 44 + 4 + 18, 20);
							DrawUtil.drawText(g, "\u8fd4\u56de", originX + 68 + (40 - font.stringWidth("\u66f4\u6362")) / 2, originY
									+ 44 + 4 + 36, 20);
							break;
						}
						case 2:
						{
							switch (subIndex)
							{
								// Removal is done here during render. equipSelected(false) returns
								// the equipped item to the inventory and clears the slot id, then
								// every member's stats are recalculated and the page goes back to
								// the slot list.
								case 1:
								{
									equipSelected(false);
									for (int i = 0; i < GameData.heroes.length; i++)
									{
										GameData.heroes[i].recalculateStats();
									}
									equipState = 0;
									subIndex = 0;
									break;
								}
								case 2:
								{
									equipState = 0;
									break;
								}
								// Candidate list with up to five 15-px rows. With more than five
								// entries and scrollIndex 5 or above, the window ends on the
								// cursor; for example, scrollIndex 7 draws items 3 to 7 in rows 0
								// to 4.
								case 0:
								{
									g.setColor(0x5939A8);
									g.fillRect(originX + 8 + 58, originY + 34, 70, 80);
									g.setColor(0xFFFFFF);
									g.setColor(0x3D2579);
									g.fillRect(originX + 8 + 58, originY + 34 + 3 + scrollIndex * 15, 70, 15);
									drawBox(g, originX + 8 + 58, originY + 34, 70, 80);
									g.setColor(0x3D2579);
									if (listCount > 0)
									{
										if (listCount > 5)
										{
											if (scrollIndex < 5)
											{
												for (int i = 0; i < 5; i++)
												{
													if (i != scrollIndex)
													{
														g.setColor(0xFFD800);
														DrawUtil.drawText(g, items[i].name, originX + 8 + 58
																+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36
																+ i * 15, 0);
													} else
													{
														g.setColor(0xFFFFFF);
														DrawUtil.drawText(g, items[i].name, originX + 8 + 58
																+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36
																+ i * 15, 0);
													}
												}
											} else
											{
												for (int i = scrollIndex - 5 + 1; i < scrollIndex + 1; i++)
												{
													if (i != scrollIndex)
													{
														g.setColor(0xFFD800);
														DrawUtil.drawText(g, items[i].name, originX + 8 + 58
																+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36
																+ (i - (scrollIndex - 4)) * 15, 0);
													} else
													{
														g.setColor(0xFFFFFF);
														DrawUtil.drawText(g, items[i].name, originX + 8 + 58
																+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36
																+ (i - (scrollIndex - 4)) * 15, 0);
													}
												}
											}
										} else
										{
											for (int i = 0; i < listCount; i++)
											{
												if (i != scrollIndex)
												{
													g.setColor(0xFFD800);
													DrawUtil.drawText(g, items[i].name, originX + 8 + 58
															+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36 + i
															* 15, 0);
												} else
												{
													g.setColor(0xFFFFFF);
													DrawUtil.drawText(g, items[i].name, originX + 8 + 58
															+ (70 - font.stringWidth(items[i].name)) / 2, originY + 36 + i
															* 15, 0);
												}
											}
										}
										// Description of the item under the cursor replaces the
										// equipped item's text in the lower box.
										DrawUtil.drawWrappedText(g, items[scrollIndex].summary, originX + 16,
												originY + 24 + 89 + 4, 185, 50);
									} else
									{
										g.setColor(0xFFD800);
										DrawUtil.drawText(g, "\u6ca1\u6709\u53ef", originX + 68, originY + 36, 0);
										DrawUtil.drawText(g, "\u66f4\u6362\u7684", originX + 68, originY + 53, 0);
										DrawUtil.drawText(g, "\u88c5\u5907\uff01", originX + 68, originY + 70, 0);
									}
									break;
								}
							}
							break;
						}
						// Stage 3 shows a notice at fixed screen coordinates when the member's
						// level is below the candidate's required level. It uses the weapon table
						// for slot 0 and the cloth table for the other slots.
						case 3:
						{
							if (selectedIndex == 0)
							{
								if (GameData.heroes[charIndex].level < GameData.weaponTable.getWeapon(items[scrollIndex].id).level)
								{
									g.setColor(0x5939A8);
									g.fillRect(65, 150, 80, 40);
									drawBox(g, 65, 150, 80, 40);
									g.setColor(0xFF4040);
									DrawUtil.drawText(g, "\u7b49\u7ea7\u4e0d\u591f!", 65, 150, 0);
								}
							} else if (GameData.heroes[charIndex].level < GameData.clothTable.getCloth(items[scrollIndex].id).clothLevel)
							{
								g.setColor(0x5939A8);
								g.fillRect(65, 150, 80, 40);
								drawBox(g, 65, 150, 80, 40);
								g.setColor(0xFF4040);
								DrawUtil.drawText(g, "\u7b49\u7ea7\u4e0d\u591f!", 65, 150, 0);
							}
							break;
						}
					}
					break;
				}
				// System menu: six labels, 20 px apart, plus the save or quit message box.
				case 50:
				{
					drawFrame(g);
					g.drawImage(images[20], originX + (176 - images[20].getWidth()) / 2, originY + 4, 20);
					g.setColor(0xFFD800);
					g.drawImage(images[9], originX + 6, originY + 185, 20);
					g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16,
							originY + 185, 20);
					g.drawImage(images[37], originX + 6 + 4, originY + 185 + 3, 0);
					g.setColor(0x3D2579);
					// Highlight bar follows selectedIndex, one 20-px row per label.
					g.fillRect(originX + 8, originY + 30 + selectedIndex * 20, 160, 15);
					for (int i = 0; i < menuLabels.length; i++)
					{
						if (i != selectedIndex)
						{
							g.setColor(0xFFD800);
							DrawUtil.drawText(g, menuLabels[i], originX + 8 + (160 - font.stringWidth(menuLabels[i])) / 2,
									originY + 30 + i * 20, 0);
							// Label 3 gets a second string chosen by MusicPlayer.enabled, 0 or 1;
							// any other value draws none.
							if (i == 3 && MusicPlayer.enabled == 0)
							{
								DrawUtil.drawText(g, "\u5173", originX + 8 + 42 + (160 - font.stringWidth(menuLabels[i])) / 2,
										originY + 30 + i * 20, 0);
							}
							if (i == 3 && MusicPlayer.enabled == 1)
							{
								DrawUtil.drawText(g, "\u5f00", originX + 8 + 42 + (160 - font.stringWidth(menuLabels[i])) / 2,
										originY + 30 + i * 20, 0);
							}
						} else
						{
							g.setColor(0xFFFFFF);
							DrawUtil.drawText(g, menuLabels[i], originX + 8 + (160 - font.stringWidth(menuLabels[i])) / 2,
									originY + 30 + i * 20, 0);
							if (i == 3 && MusicPlayer.enabled == 0)
							{
								DrawUtil.drawText(g, "\u5173", originX + 8 + 42 + (160 - font.stringWidth(menuLabels[i])) / 2,
										originY + 30 + i * 20, 0);
							}
							if (i == 3 && MusicPlayer.enabled == 1)
							{
								DrawUtil.drawText(g, "\u5f00", originX + 8 + 42 + (160 - font.stringWidth(menuLabels[i])) / 2,
										originY + 30 + i * 20, 0);
							}
						}
					}
					// The box is the message width plus 20 px, centred. For example, a screen 240
					// px wide and a message 100 px wide give x = (240 - 120) >> 1 = 60.
					if (saveDialog)
					{
						g.setColor(0x3D2579);
						g.fillRect((GameData.screenWidth - (font.stringWidth(message) + 20)) >> 1, originY + 64, font.stringWidth(message) + 20,
								20);
						drawBox(g, (GameData.screenWidth - (font.stringWidth(message) + 20)) >> 1, originY + 64, font.stringWidth(message) + 20,
								20);
						g.setColor(0xFFD800);
						DrawUtil.drawText(g, message, (GameData.screenWidth - font.stringWidth(message)) >> 1, originY + 64 + 1, 0);
					}
					if (quitDialog)
					{
						g.setColor(0x3D2579);
						g.fillRect((GameData.screenWidth - (font.stringWidth(message) + 20)) >> 1, originY + 64, font.stringWidth(message) + 20,
								20);
						drawBox(g, (GameData.screenWidth - (font.stringWidth(message) + 20)) >> 1, originY + 64, font.stringWidth(message) + 20,
								20);
						g.setColor(0xFFD800);
						DrawUtil.drawText(g, message, (GameData.screenWidth - font.stringWidth(message)) >> 1, originY + 64 + 1, 0);
					}
					break;
				}
				case 98:
				{
					drawFrame(g);
					drawHelp(g);
					break;
				}
			}
		}
	}

	/**
	 * Fills 11 columns of 16 px (176 px, the width used to centre titles) and 6 rows of 32 px.
	 * Rows 0 and 1 are drawn plain and rows 2 to 5 mirrored.
	 * Anchor 20 is Graphics.TOP|LEFT.
	 */
	public final void drawFrame(Graphics g)
	{
		g.setFont(font);
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 11; j++)
			{
				if (i / 2 == 0)
				{
					g.drawImage(images[4], originX + (j << 4), originY + 16 + (i << 5), 20);
				} else
				{
					g.drawRegion(images[4], 0, 0, images[4].getWidth(), images[4].getHeight(), Sprite.TRANS_MIRROR, originX + (j << 4), originY
							+ 16 + (i << 5), 20);
				}
			}
		}
		{
			// Top edge: a corner image at x 133 and a mirrored one at x 0, joined by nine 10-px
			// pieces from x 43.
			g.drawImage(images[1], originX + 133, originY, 20);
			g.drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), Sprite.TRANS_MIRROR, originX + 0, originY, 20);
			for (int i = 0; i < 9; i++)
			{
				g.drawImage(images[3], originX + 43 + i * 10, originY, 20);
			}
			// Side edges: 18 pieces, 10 px apart, from y 23 at x 0 and at x 169 (176 - 7).
			for (int i = 0; i < 18; i++)
			{
				g.drawImage(images[6], originX + 0, originY + 16 + 7 + i * 10, 20);
				g.drawImage(images[6], originX + 176 - 7, originY + 16 + 7 + i * 10, 20);
			}
			// Bottom edge at y 201: a mirrored corner at x 1, a corner at x 163 and 15 pieces from
			// x 13.
			g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_MIRROR, originX + 1, 201 + originY, 20);
			g.drawImage(images[5], originX + 163, originY + 201, 20);
			for (int i = 0; i < 15; i++)
			{
				g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 5, originX + 13 + i * 10,
						201 + originY, 20);
			}
			// Button at the lower right from two halves of images[9], with images[35] centred in
			// its 38 px.
			g.drawImage(images[9], originX + 137, originY + 185, 20);
			g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 137 + 16, originY + 185,
					20);
			g.drawImage(images[35], originX + 137 + (38 - images[35].getWidth()) / 2, originY + 185 + 3, 0);
		}
	}

	/**
	 * Forces sprite action 1, which the close key later undoes. The frame advances on every call
	 * except for roleId 1.
	 */
	private void drawPortrait(Graphics g)
	{
		g.setFont(font);
		g.setColor(7559853);
		g.fillRect(originX + 8, 24 + originY, 70, 85);
		drawBox(g, originX + 8, 24 + originY, 70, 85);
		g.drawImage(images[10], originX + 8 + 20, originY + 24 + 45, 20);
		g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_MIRROR, originX + 43, originY
				+ 24 + 45, 20);
		g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), 3, originX + 43, originY
				+ 24 + 45 + 10, 20);
		g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), 1, originX + 8 + 20, originY + 24
				+ 45 + 10, 20);
		// Sprite is placed at a fixed point inside the 70x85 portrait box before painting.
		GameData.heroes[charIndex].sprite.setPosition(originX + 44, originY + 79);
		if (GameData.heroes[charIndex].sprite.getAction() != 1)
		{
			GameData.heroes[charIndex].sprite.setAction(1);
		}
		GameData.heroes[charIndex].sprite.paint(g);
		if (GameData.heroes[charIndex].roleId != 1)
		{
			GameData.heroes[charIndex].sprite.nextFrame();
		}
		// Label image is chosen as images[roleId + 27], so roleId must stay between 0 and 11 to
		// index the 39 images.
		g.drawImage(images[GameData.heroes[charIndex].roleId + 27], originX + 8
				+ (70 - images[GameData.heroes[charIndex].roleId + 27].getWidth()) / 2, 24 + 65 + originY, 20);
		// For blinkFrame 0 to 4 the pair is drawn moving one pixel further out each call on both
		// sides; at 5 nothing is drawn and the count restarts, a cycle of six calls.
		if (blinkFrame < 5)
		{
			g.drawImage(images[13], originX + 8 + 8 - blinkFrame, originY + 24 + 51, 20);
			g.drawRegion(images[13], 0, 0, images[13].getWidth(), images[13].getHeight(), Sprite.TRANS_MIRROR, originX + 63
					+ blinkFrame, originY + 24 + 51, 20);
			blinkFrame++;
		} else
		{
			blinkFrame = 0;
		}
	}

	/**
	 * Frame of four 10-px corner pieces from images[11] in different orientations, with edges of
	 * images[12] every 5 px. A height of 85 gives (85 - 20) / 5 = 13 side pieces, and a width of
	 * 90 gives (90 - 20) / 5 + 1 = 15 top and bottom pieces.
	 */
	public final void drawBox(Graphics g, int x, int y, int width, int height)
	{
		g.drawImage(images[11], x, y, 20);
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_MIRROR, x + width - 10, y, 20);
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), 1, x, y + height - 10, 20);
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), 3, x + width - 10, y + height
				- 10, 20);
		for (int i = 0; i < (height - 20) / 5; i++)
		{
			g.drawRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), 7, x + width - 3, y + 10 + i * 5,
					20);
			g.drawRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), 6, x, y + 10 + i * 5, 20);
		}
		for (int i = 0; i < (width - 20) / 5 + 1; i++)
		{
			// The top piece is anchored LEFT | BOTTOM at y + 3, so it ends 3 px below the top of
			// the box.
			g.drawImage(images[12], x + 10 + i * 5, y + 3, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), 3, x + 10 + i * 5, y + height
					- 3, 20);
		}
	}

	/**
	 * Same pattern as drawBox with images[5] corners and 10-px images[6] edges. A width of 176
	 * gives (176 - 26) / 10 = 15 top and bottom pieces.
	 */
	public final void drawBorderBox(Graphics g, int x, int y, int width, int height)
	{
		g.drawImage(images[5], x + width - 13, y + height - 7, 20);
		g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_MIRROR, x + 0, y + height - 7, 20);
		g
				.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 1, x + width
						- 13, y + 0, 20);
		g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), 3, x + 0, y + 0, 20);
		for (int i = 0; i < (height - 14) / 10; i++)
		{
			g.drawImage(images[6], x + width - 7, y + 17 + i * 10, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 3, x + 0, y + 7 + i * 10, 20);
		}
		for (int i = 0; i < (width - 26) / 10; i++)
		{
			g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 6, x + 13 + i * 10,
					y + 0, 20);
			g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), 5, x + 13 + i * 10,
					y + height - 7, 20);
		}
	}

	/**
	 * A cap, (width - 20) / 10 middle pieces and a mirrored cap at x + width - 10. A width of 80
	 * gives six pieces from x + 10 to x + 60, and 40 gives two.
	 */
	public final void drawHeaderBar(Graphics g, int x, int y, int width)
	{
		g.drawImage(images[7], x, y, 20);
		for (int k = 0; k < (width - 20) / 10; k++)
		{
			g.drawImage(images[8], x + 10 + k * 10, y, 20);
		}
		g.drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), Sprite.TRANS_MIRROR, x + width - 10, y, 20);
	}

	/**
	 * The number keys 2, 4, 5, 6 and 8 are each paired with a negative code that acts the
	 * same. On the top menu, confirm opens the page for menuIndex and
	 * sets maxIndex where the page's cursor range is fixed. selectedIndex is reset after every
	 * key.
	 */
	public final void handleKeyInput(int keyCode)
	{
		if (!detailOpen)
		{
			switch (keyCode)
			{
				case -5:
				case Canvas.KEY_NUM5:
				{
					// Each top entry picks its page. Pages whose row count is fixed get maxIndex
					// here; the inventory and skill pages get it from render.
					switch (menuIndex)
					{
						case 0:
						{
							// Level and attack texts are built per member; render builds the other
							// stat texts for the member shown. charIndex is reset so the status page
							// opens on the first member.
							levelTexts = new String[GameData.heroes.length];
							attackTexts = new String[GameData.heroes.length];
							affectionTexts = new String[2];
							for (int i = 0; i < GameData.heroes.length; i++)
							{
								levelTexts[i] = Integer.toString(GameData.heroes[i].level);
								attackTexts[i] = GameData.heroes[i].minAttack + "-"
										+ GameData.heroes[i].maxAttack;
								if (GameData.heroes.length > 1)
								{
									affectionTexts[0] = Integer.toString(GameData.heroes[1].affection);
								}
								if (GameData.heroes.length > 2)
								{
									affectionTexts[1] = Integer.toString(GameData.heroes[2].affection);
								}
							}
							screenState = 1;
							charIndex = 0;
							maxIndex = 4;
							break;
						}
						case 1:
						{
							// Gold text is built once here, so it shows the amount at the time the
							// page opened.
							goldText = String.valueOf(GameData.heroes[0].money);
							screenState = 2;
							break;
						}
						case 2:
						{
							// maxIndex is left to render, which counts the member's skills.
							screenState = 4;
							charIndex = 0;
							break;
						}
						case 3:
						{
							screenState = 22;
							charIndex = 0;
							maxIndex = 4;
							break;
						}
						case 4:
						{
							// charIndex is not reset for this page, so it opens on the member last
							// shown by any page.
							screenState = 8;
							maxIndex = 4;
							break;
						}
						case 5:
						{
							screenState = 50;
							maxIndex = 5;
							break;
						}
					}
					// Set for every menuIndex, so the next keys go to handleDetailKey.
					detailOpen = true;
					break;
				}
				case -2:
				case Canvas.KEY_NUM8:
				{
					// Down wraps 5 back to 0; up below wraps 0 to 5.
					menuIndex = ++menuIndex % 6;
					break;
				}
				case -1:
				case Canvas.KEY_NUM2:
				{
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = 5;
					}
					break;
				}
				// The close key on the top list sets GameScreen.subState to 1, the same value the
				// system menu's first entry sets.
				case -7:
				{
					GameScreen.subState = 1;
					break;
				}
			}
			selectedIndex = 0;
		} else
		{
			handleDetailKey(keyCode);
		}
	}

	/**
	 * Help page: title, a right-bottom label, and helpLines clipped to a 140-px window whose text
	 * moves by pageOffset * 140. Lines are 17 px apart, so one page shows about eight lines.
	 */
	private void drawHelp(Graphics g)
	{
		g.setColor(0xFFFFFF);
		DrawUtil.drawText(g, "\u6e38\u620f\u5e2e\u52a9", GameData.screenWidth >> 1, 20, 17);
		DrawUtil.drawText(g, "\u8fd4\u56de", GameData.screenWidth, GameData.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		g.setClip(20, GameData.panelY + 28, 200, 140);
		for (int i = 0; i < helpLines.length; i++)
		{
			DrawUtil.drawText(g, helpLines[i], 40, GameData.panelY + 47 + i * 17 - pageOffset * 140, 36);
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	/**
	 * Gives the item currently in the slot back to heroes[0].inventory, a weapon through addWeapon
	 * and other gear through addUnique with count 1. It then sets the slot's id to
	 * items[scrollIndex] and takes that item from the inventory, or sets the id to 0 when equip is
	 * false. items[scrollIndex] must be valid whenever equip is true.
	 */
	private void equipSelected(boolean equip)
	{
		if (selectedIndex == 0)
		{
			if (GameData.heroes[charIndex].equipment[selectedIndex] != null)
			{
				GameData.heroes[0].inventory.addWeapon(GameData.heroes[charIndex].equipment[selectedIndex].id);
			}
		} else if (GameData.heroes[charIndex].equipment[selectedIndex] != null)
		{
			GameData.heroes[0].inventory.addUnique(GameData.heroes[charIndex].equipment[selectedIndex].id, 1);
		}
		switch (selectedIndex)
		{
			case 0:
			{
				if (equip)
				{
					GameData.heroes[charIndex].weaponId = items[scrollIndex].id;
					Inventory inventory = GameData.heroes[0].inventory;
					byte id = items[scrollIndex].id;
					// take one piece of the new weapon out of the weapon list
					for (int i = 0; i < 15; i++)
					{
						if (inventory.itemIds[1][i] == id)
						{
							if (inventory.counts[1][i] > 1)
							{
								inventory.counts[1][i]--;
							} else
							{
								inventory.counts[1][i] = 0;
								inventory.itemIds[1][i] = 0;
							}
						}
					}
				} else
				{
					GameData.heroes[charIndex].weaponId = 0;
				}
				break;
			}
			case 1:
			{
				if (equip)
				{
					GameData.heroes[charIndex].armorId = items[scrollIndex].id;
					GameData.heroes[0].inventory.consumeUnique(items[scrollIndex].id);
				} else
				{
					GameData.heroes[charIndex].armorId = 0;
				}
				break;
			}
			case 2:
			{
				if (equip)
				{
					GameData.heroes[charIndex].bootsId = items[scrollIndex].id;
					GameData.heroes[0].inventory.consumeUnique(items[scrollIndex].id);
				} else
				{
					GameData.heroes[charIndex].bootsId = 0;
				}
				break;
			}
			case 3:
			{
				if (equip)
				{
					GameData.heroes[charIndex].ringId = items[scrollIndex].id;
					GameData.heroes[0].inventory.consumeUnique(items[scrollIndex].id);
				} else
				{
					GameData.heroes[charIndex].ringId = 0;
				}
				break;
			}
			case 4:
			{
				if (equip)
				{
					GameData.heroes[charIndex].amuletId = items[scrollIndex].id;
					GameData.heroes[0].inventory.consumeUnique(items[scrollIndex].id);
				} else
				{
					GameData.heroes[charIndex].amuletId = 0;
				}
				break;
			}
		}
		// Rebuilt because the inventory has just changed; the list reflects the new contents on
		// the next frame.
		refreshItemList();
	}

	/**
	 * Rebuilds items and listCount from the 15 slots of the shared inventory for the slot at
	 * selectedIndex. Weapons come from list 1 and must have ownerType equal to the member's
	 * roleId. Gear comes from list 2, matched on slotType 2 to 5 for slots 1 to 4. Slots 1 and 2
	 * also require the member's roleId; slots 3 and 4 accept any role. The array is new on each
	 * call, so entries at listCount and beyond are null.
	 */
	private void refreshItemList()
	{
		items = new BaseItem[15];
		listCount = 0;
		switch (selectedIndex)
		{
			case 0:
			{
				for (int i = 0; i < 15; i++)
				{
					if (GameData.heroes[0].inventory.itemIds[1][i] != 0
							&& GameData.weaponTable.getWeapon(GameData.heroes[0].inventory.itemIds[1][i]).ownerType == GameData.heroes[charIndex].roleId)
					{
						items[listCount] = GameData.weaponTable.getWeapon(GameData.heroes[0].inventory.itemIds[1][i]);
						listCount++;
					}
				}
				break;
			}
			case 1:
			{
				for (int i = 0; i < 15; i++)
				{
					if (GameData.heroes[0].inventory.itemIds[2][i] != 0
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).slotType == 2
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).ownerType == GameData.heroes[charIndex].roleId)
					{
						items[listCount] = GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]);
						listCount++;
					}
				}
				break;
			}
			case 2:
			{
				for (int i = 0; i < 15; i++)
				{
					if (GameData.heroes[0].inventory.itemIds[2][i] != 0
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).slotType == 3
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).ownerType == GameData.heroes[charIndex].roleId)
					{
						items[listCount] = GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]);
						listCount++;
					}
				}
				break;
			}
			case 3:
			{
				for (int i = 0; i < 15; i++)
				{
					if (GameData.heroes[0].inventory.itemIds[2][i] != 0
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).slotType == 4)
					{
						items[listCount] = GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]);
						listCount++;
					}
				}
				break;
			}
			case 4:
			{
				for (int i = 0; i < 15; i++)
				{
					if (GameData.heroes[0].inventory.itemIds[2][i] != 0
							&& GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]).slotType == 5)
					{
						items[listCount] = GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[2][i]);
						listCount++;
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles keys while a page is open. The help page's own keys are handled first, and then the
	 * general switch below runs for the other keys. -7 on the help page returns to state 50 without
	 * reaching the close branch.
	 */
	private void handleDetailKey(int keyCode)
	{
		if (screenState == 98)
		{
			// help screen: close it or scroll between its pages
			switch (keyCode)
			{
				case -7:
				{
					screenState = 50;
					return;
				}
				case -2:
				case Canvas.KEY_NUM8:
				{
					// Scrolling stops at pages 0 and 2, so the text moves by 0, 140 or 280 px.
					if (pageOffset < 2)
					{
						pageOffset++;
					}
					break;
				}
				case -1:
				case Canvas.KEY_NUM2:
				{
					if (pageOffset > 0)
					{
						pageOffset--;
					}
					break;
				}
			}
		}
		switch (keyCode)
		{
			case -5:
			case Canvas.KEY_NUM5:
			{
				switch (screenState)
				{
					case 2:
					{
						// Stages 0 and 1 both advance only on tab 0. In stage 1 confirm moves to
						// stage 2 whichever row is chosen; render then closes the popup when the
						// second row was chosen.
						switch (subMode)
						{
							case 0:
							{
								if (tabIndex == 0)
								{
									subMode++;
								}
								break;
							}
							case 1:
							{
								if (tabIndex == 0)
								{
									subMode++;
								}
								break;
							}
							case 2:
							{
								// Here listCount is the member cursor of the picker, not a list
								// size.
								int memberIndex = listCount;
								// lastSlot comes from the last render. The slot is checked again
								// so that an emptied slot uses nothing.
								if (tabIndex == 0 && GameData.heroes[0].inventory.itemIds[0][lastSlot] != 0)
								{
									Goods goods = GameData.goodsTable.getGoods(GameData.heroes[0].inventory.itemIds[0][lastSlot]);
									// Category 1 adds the goods' hpRestore to hp and category 2 adds
									// its mpRestore to mp, both capped at the maximum. For
									// example, hp 80 of 100 with 30 gives 100. Only these two
									// categories remove a piece from the inventory; any other
									// category closes the popup without using anything.
									if (goods.category == 1)
									{
										if (GameData.heroes[memberIndex].hp + goods.hpRestore <= GameData.heroes[memberIndex].maxHp)
										{
											GameData.heroes[memberIndex].hp += goods.hpRestore;
										} else
										{
											GameData.heroes[memberIndex].hp = GameData.heroes[memberIndex].maxHp;
										}
										GameData.heroes[0].inventory.consumeStackable(GameData.heroes[0].inventory.itemIds[0][lastSlot]);
									} else if (goods.category == 2)
									{
										if (GameData.heroes[memberIndex].mp + goods.mpRestore <= GameData.heroes[memberIndex].maxMp)
										{
											GameData.heroes[memberIndex].mp += goods.mpRestore;
										} else
										{
											GameData.heroes[memberIndex].mp = GameData.heroes[memberIndex].maxMp;
										}
										GameData.heroes[0].inventory.consumeStackable(GameData.heroes[0].inventory.itemIds[0][lastSlot]);
									}
								}
								// Popup closes whether or not anything was used.
								subMode = 0;
								subIndex = 0;
								listCount = 0;
								break;
							}
						}
						break;
					}
					// First confirm opens the popup. The second applies the upgrade only when
					// points are at least the book's price and the level is below 5, then closes
					// the popup either way. For example, 50 points, price 30 and level 2 become 20
					// points and level 3.
					case 8:
					{
						if (confirmPending)
						{
							confirmPending = false;
							if (GameData.heroes[charIndex].trainingPoints >= GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).price
									&& GameData.heroes[charIndex].skillSlotLevels[selectedIndex] < 5)
							{
								GameData.heroes[charIndex].skillSlotLevels[selectedIndex]++;
								GameData.heroes[charIndex].trainingPoints -= GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).price;
								GameData.heroes[charIndex].upgradeStat(GameData.heroes[charIndex].roleId, selectedIndex);
							}
						} else
						{
							confirmPending = true;
						}
						break;
					}
					case 22:
					{
						switch (equipState)
						{
							// Candidates are rebuilt before the action popup opens, so a list
							// chosen next matches the current member and slot.
							case 0:
							{
								refreshItemList();
								equipState++;
								break;
							}
							case 1:
							{
								// The choice is left in subIndex; render acts on rows 1 and 2, and
								// row 0 shows the candidate list.
								equipState++;
								break;
							}
							case 2:
							{
								// A weapon is gated by the weapon table's level and other gear by
								// its clothLevel, each compared with the member's level. A level
								// that is too low moves on to sub-state 3. In both outcomes every
								// member's stats are recalculated and the list is rebuilt.
								if (listCount > 0)
								{
									if (selectedIndex == 0)
									{
										if (GameData.heroes[charIndex].level >= GameData.weaponTable.getWeapon(items[scrollIndex].id).level)
										{
											equipSelected(true);
											equipState = 0;
											scrollIndex = 0;
											subIndex = 0;
										} else
										{
											equipState++;
										}
									} else if (GameData.heroes[charIndex].level >= GameData.clothTable.getCloth(items[scrollIndex].id).clothLevel)
									{
										equipSelected(true);
										equipState = 0;
										scrollIndex = 0;
										subIndex = 0;
									} else
									{
										equipState++;
									}
									for (int i = 0; i < GameData.heroes.length; i++)
									{
										GameData.heroes[i].recalculateStats();
									}
									refreshItemList();
								} else
								{
									subIndex = 0;
									scrollIndex = 0;
									equipState = 0;
								}
								break;
							}
							case 3:
							{
								// Dismisses the level notice and returns to the slot list.
								subIndex = 0;
								scrollIndex = 0;
								equipState = 0;
								break;
							}
						}
						break;
					}
					case 50:
					{
						runMenuAction(GameData.recordStore, GameData.storeName, GameData.gameMap);
						break;
					}
				}
				break;
			}
			case -4:
			case Canvas.KEY_NUM6:
			{
				switch (screenState)
				{
					case 1:
					case 4:
					case 8:
					{
						// Wraps forward over the party and resets the cursor, since row counts
						// differ per member.
						charIndex = (byte) (++charIndex % GameData.heroes.length);
						selectedIndex = 0;
						break;
					}
					case 2:
					{
						switch (subMode)
						{
							case 0:
							{
								// Changing tab resets both the row count and the cursor, as the
								// tabs list different slots.
								tabIndex = (byte) (++tabIndex % 3);
								scrollIndex = 0;
								selectedIndex = 0;
								break;
							}
						}
						break;
					}
					case 22:
					{
						if (equipState == 0)
						{
							// The candidate list filters on roleId, so it is rebuilt for the new
							// member.
							charIndex = (byte) (++charIndex % GameData.heroes.length);
							selectedIndex = 0;
							refreshItemList();
						}
					}
				}
				break;
			}
			case -3:
			case Canvas.KEY_NUM4:
			{
				switch (screenState)
				{
					case 1:
					case 4:
					case 8:
					{
						charIndex--;
						if (charIndex < 0)
						{
							charIndex = (byte) (GameData.heroes.length - 1);
						}
						selectedIndex = 0;
						break;
					}
					case 2:
					{
						switch (subMode)
						{
							case 0:
							{
								tabIndex--;
								scrollIndex = 0;
								if (tabIndex < 0)
								{
									tabIndex = (byte) (3 - 1);
								}
								selectedIndex = 0;
								break;
							}
						}
						break;
					}
					case 22:
					{
						if (equipState == 0)
						{
							charIndex--;
							if (charIndex < 0)
							{
								charIndex = (byte) (GameData.heroes.length - 1);
							}
							refreshItemList();
							selectedIndex = 0;
						}
					}
				}
				break;
			}
			case -2:
			case Canvas.KEY_NUM8:
			{
				switch (screenState)
				{
					case 2:
					{
						switch (subMode)
						{
							case 0:
							{
								// An empty tab has maxIndex -1, which would make the modulo divide
								// by zero. With three entries the cursor runs 0, 1, 2, 0.
								if (maxIndex + 1 != 0)
								{
									selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
								}
								break;
							}
							case 1:
							{
								// Two popup rows, wrapping.
								subIndex = (byte) (++subIndex % 2);
								break;
							}
							case 2:
							{
								// Member cursor wraps over the party.
								listCount = (byte) (++listCount % GameData.heroes.length);
								break;
							}
						}
						break;
					}
					case 4:
					case 8:
					case 50:
					{
						// While a dialog is shown the cursor stays put. Moving also clears
						// confirmPending, so the training popup closes. On the skill page with no
						// skills, maxIndex 0 keeps the cursor at 0.
						if (!saveDialog && !quitDialog)
						{
							selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
							confirmPending = false;
						}
						break;
					}
					case 22:
					{
						switch (equipState)
						{
							case 0:
							{
								// Slot cursor over the five slots, since confirm set maxIndex to
								// 4.
								selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
								break;
							}
							case 1:
							{
								// Three action rows, wrapping.
								subIndex = (byte) (++subIndex % 3);
								break;
							}
							case 2:
							{
								// List cursor wraps within listCount and does nothing on an empty
								// list.
								if (listCount != 0)
								{
									scrollIndex = (byte) (++scrollIndex % listCount);
								}
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case -1:
			case Canvas.KEY_NUM2:
			{
				switch (screenState)
				{
					case 2:
					{
						switch (subMode)
						{
							case 0:
							{
								selectedIndex--;
								confirmPending = false;
								if (selectedIndex < 0)
								{
									selectedIndex = maxIndex;
								}
								break;
							}
							case 1:
							{
								subIndex--;
								if (subIndex < 0)
								{
									subIndex = 1;
								}
								break;
							}
							case 2:
							{
								listCount--;
								if (listCount < 0)
								{
									listCount = GameData.heroes.length - 1;
								}
								break;
							}
						}
						break;
					}
					case 4:
					case 8:
					case 50:
					{
						if (!saveDialog && !quitDialog)
						{
							selectedIndex--;
							confirmPending = false;
							if (selectedIndex < 0)
							{
								selectedIndex = maxIndex;
							}
						}
						break;
					}
					case 22:
					{
						switch (equipState)
						{
							case 0:
							{
								selectedIndex--;
								if (selectedIndex < 0)
								{
									selectedIndex = maxIndex;
								}
								break;
							}
							case 1:
							{
								subIndex--;
								if (subIndex < 0)
								{
									subIndex = 2;
								}
								break;
							}
							case 2:
							{
								// Wraps to the last candidate, listCount - 1.
								scrollIndex--;
								if (scrollIndex < 0)
								{
									scrollIndex = (byte) (listCount - 1);
								}
								break;
							}
						}
						break;
					}
				}
				break;
			}
			// Returns to the top list and clears every popup and dialog stage along with
			// GameScreen.saveAllowed. Members 1 onward get back their saved sprite actions and
			// heroes[0] takes GameScreen.leaderAction. menuIndex, tabIndex, charIndex and
			// pageOffset keep their values.
			case -7:
			{
				detailOpen = false;
				extraFlag = false;
				selectedIndex = 0;
				scrollIndex = 0;
				subIndex = 0;
				subMode = 0;
				listCount = 0;
				equipState = 0;
				saveDialog = false;
				quitDialog = false;
				GameScreen.saveAllowed = false;
				for (int i = 1; i < GameData.heroes.length; i++)
				{
					GameData.heroes[i].sprite.setAction(savedActions[i]);
				}
				GameData.heroes[0].sprite.setAction(GameScreen.leaderAction);
				break;
			}
			// The second confirm key repeats the confirm-key behaviour for the training, equipment
			// and system pages, but not for the inventory page.
			case -6:
			{
				if (screenState == 8)
				{
					if (confirmPending)
					{
						confirmPending = false;
						if (GameData.heroes[charIndex].trainingPoints >= GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).price
								&& GameData.heroes[charIndex].skillSlotLevels[selectedIndex] < 5)
						{
							GameData.heroes[charIndex].skillSlotLevels[selectedIndex]++;
							GameData.heroes[charIndex].trainingPoints -= GameData.bookTable.getBook(GameData.heroes[charIndex].skillSlots[selectedIndex]).price;
							GameData.heroes[charIndex].upgradeStat(GameData.heroes[charIndex].roleId, selectedIndex);
						}
					} else
					{
						confirmPending = true;
					}
				}
				if (screenState == 22)
				{
					switch (equipState)
					{
						case 0:
						{
							refreshItemList();
							equipState++;
							break;
						}
						case 1:
						{
							equipState++;
							break;
						}
						case 2:
						{
							if (listCount > 0)
							{
								if (selectedIndex == 0)
								{
									if (GameData.heroes[charIndex].level >= GameData.weaponTable.getWeapon(items[scrollIndex].id).level)
									{
										equipSelected(true);
										equipState = 0;
										scrollIndex = 0;
										subIndex = 0;
									} else
									{
										equipState++;
									}
								} else if (GameData.heroes[charIndex].level >= GameData.clothTable.getCloth(items[scrollIndex].id).clothLevel)
								{
									equipSelected(true);
									equipState = 0;
									scrollIndex = 0;
									subIndex = 0;
								} else
								{
									equipState++;
								}
								for (int i = 0; i < GameData.heroes.length; i++)
								{
									GameData.heroes[i].recalculateStats();
								}
								refreshItemList();
							} else
							{
								subIndex = 0;
								scrollIndex = 0;
								equipState = 0;
							}
							break;
						}
						case 3:
						{
							subIndex = 0;
							scrollIndex = 0;
							equipState = 0;
							break;
						}
					}
				}
				if (screenState == 50)
				{
					runMenuAction(GameData.recordStore, GameData.storeName, GameData.gameMap);
				}
			}
		}
	}

	/**
	 * Runs the system-menu entry at selectedIndex. Entries 2 and 5 take two presses: the first
	 * shows message. The second press dismisses it for save, or sets gameState 8 for quit. Saving
	 * is allowed only when the map's MapSet saveFlag is 1 or GameScreen.saveAllowed is set; otherwise the
	 * first press shows the refusal message instead.
	 */
	private void runMenuAction(RecordStore store, String recordName, GameMap map)
	{
		switch (selectedIndex)
		{
			case 0:
			{
				// Sets GameScreen.subState to 1 and shows the quest hint; the page itself stays
				// open.
				GameScreen.subState = 1;
				GameScreen.showQuestHint();
				break;
			}
			case 1:
			{
				loadRecords(store, recordName, map);
				break;
			}
			case 2:
			{
				// Saving is refused unless the current map's entry in mapSet has saveFlag 1 or
				// GameScreen.saveAllowed is set.
				if (GameData.mapSet.get(GameData.gameMap.mapId).saveFlag != 1 && !GameScreen.saveAllowed)
				{
					if (!saveDialog)
					{
						saveDialog = true;
						message = "\u6b64\u5730\u4e0d\u80fd\u5b58\u6863\uff01";
					} else
					{
						saveDialog = false;
						GameScreen.saveAllowed = false;
					}
				} else if (!saveDialog)
				{
					// prepareSave runs before saveRecords, which writes gameMap.toBytes().
					GameData.gameMap.prepareSave();
					saveDialog = true;
					// The message depends on the result of saveRecords, and the dialog stays up
					// until the next confirm.
					message = saveRecords() ? "\u5b58\u6863\u6210\u529f\uff01" : "\u5b58\u6863\u5931\u8d25\uff01";
				} else
				{
					saveDialog = false;
					GameScreen.saveAllowed = false;
				}
				break;
			}
			case 3:
			{
				// Music state flips between 0 and 1. Turning it on plays GameScreen.music.track
				// again.
				if (MusicPlayer.enabled == 1)
				{
					MusicPlayer.enabled = 0;
					GameScreen.music.stop();
				} else
				{
					MusicPlayer.enabled = 1;
					GameScreen.music.play(GameScreen.music.track);
				}
				break;
			}
			case 4:
			{
				// Help text is re-wrapped to screenWidth - 110 px each time help opens.
				helpLines = DrawUtil.wrapText(MenuCanvas.controlsText, GameData.screenWidth - 110, GameData.font);
				screenState = 98;
				break;
			}
			case 5:
			{
				if (!quitDialog)
				{
					quitDialog = true;
					message = "\u786e\u8ba4\u8fd4\u56de\uff1f";
				} else
				{
					// The second confirm sets GameScreen.gameState to 8 and hides the dialog.
					GameScreen.gameState = 8;
					quitDialog = false;
				}
				break;
			}
		}
	}

	/**
	 * Record 1 holds the map bytes and record 2 the hero bytes. In a newly created store, record
	 * ids start at 1, so the two addRecord calls give ids 1 and 2. A non-empty store is expected
	 * to hold both. Errors are printed; the result tells whether both records were written, and
	 * the store is closed either way.
	 */
	public static boolean saveRecords()
	{
		try
		{
			// Opened with create set and kept in GameData.recordStore, which the finally block
			// closes.
			GameData.recordStore = RecordStore.openRecordStore(GameData.storeName, true);
			// Both byte arrays are built before any write, so an exception while building them
			// leaves the store unchanged.
			byte[] mapBytes = GameData.gameMap.toBytes();
			byte[] heroBytes = GameScreen.serialize(GameData.heroes);
			if (GameData.recordStore.getNumRecords() != 0)
			{
				GameData.recordStore.setRecord(1, mapBytes, 0, mapBytes.length);
				GameData.recordStore.setRecord(2, heroBytes, 0, heroBytes.length);
			} else
			{
				GameData.recordStore.addRecord(mapBytes, 0, mapBytes.length);
				GameData.recordStore.addRecord(heroBytes, 0, heroBytes.length);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			try
			{
				GameData.recordStore.closeRecordStore();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when the named store holds any record. Opening with create set means a missing
	 * store is created empty and reported as false. The store is closed before returning, and any
	 * exception gives false.
	 */
	public static boolean hasRecords(RecordStore store, String recordName)
	{
		try
		{
			RecordStore openedStore = RecordStore.openRecordStore(recordName, true);
			if (openedStore.getNumRecords() != 0)
			{
				openedStore.closeRecordStore();
				return true;
			}
			openedStore.closeRecordStore();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads records 1 and 2 back in the order saveRecords wrote them, resetting the skill table
	 * first. phase becomes 1 only when records were present; an empty store changes nothing. The
	 * store is closed either way.
	 */
	public static void loadRecords(RecordStore store, String recordName, GameMap map)
	{
		RecordStore openedStore = null;
		try
		{
			openedStore = RecordStore.openRecordStore(recordName, true);
			// Prints the record count to standard output.
			System.out.println("num2:" + openedStore.getNumRecords());
			if (openedStore.getNumRecords() != 0)
			{
				// Skill table is reset only when it exists, before the saved records are applied.
				if (GameData.skillTable != null)
				{
					GameData.skillTable.loadSkills();
				}
				// Map bytes are applied first, then hero bytes, in the same order as saveRecords
				// writes them.
				map.load(openedStore.getRecord(1));
				GameScreen.deserialize(openedStore.getRecord(2));
				GameScreen.phase = 1;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				openedStore.closeRecordStore();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops references to strings, text arrays, the item list and the labels so they can be
	 * collected; images and font are kept. Render and key handling read several of these fields,
	 * so the object must not be used after this.
	 */
	public final void release()
	{
		numberImage = null;
		slotChars = null;
		message = null;
		titleText = null;
		if (levelTexts != null)
		{
			for (int i = 0; i < levelTexts.length; i++)
			{
				levelTexts[i] = null;
			}
		}
		levelTexts = null;
		if (attackTexts != null)
		{
			for (int i = 0; i < attackTexts.length; i++)
			{
				attackTexts[i] = null;
			}
		}
		attackTexts = null;
		if (affectionTexts != null)
		{
			for (int i = 0; i < affectionTexts.length; i++)
			{
				affectionTexts[i] = null;
			}
		}
		affectionTexts = null;
		goldText = null;
		defenseText = null;
		dodgeText = null;
		comboText = null;
		counterText = null;
		critText = null;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				items[i] = null;
			}
		}
		items = null;
		if (menuLabels != null)
		{
			for (int i = 0; i < menuLabels.length; i++)
			{
				menuLabels[i] = null;
			}
		}
		menuLabels = null;
	}
}
