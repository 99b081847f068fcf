/*
 * Runs an in-game shop screen as a small state machine. open fills items from the shared goods,
 * weapon, cloth or gift tables and picks a starting mode; render draws the panel for the current
 * mode; tick animates the browsing arrows; onKey moves between modes and applies trades. Buying
 * goes through commitTrade, which writes into party[0]'s three inventory bags and debits its
 * money, while selling rebuilds items from those bags with loadPlayerItems and pays half the
 * value. Gifts raise a companion's affection, and refining spends platinum to raise the refine
 * level of weapon 1 in the weapon table. The selection fields and dialog flags are shared by every
 * mode, and several key handlers reset them on the way out. Leaving the shop calls releaseAll,
 * which drops GameData.shopMenu and GameScreen.menuScreen, so both must be set again before the
 * next visit.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * open must run after construction and before any list mode is drawn or handled, because only open
 * fills items and visibleRows. The constructor alone leaves items null and mode at 0.
 */
public final class ShopMenu {
    /**
     * The list in use: the catalogue built by open, or the player's owned entries once
     * loadPlayerItems replaces it in sell mode. Entries come straight from the table getters. For
     * types 0 to 2, a variant other than 0, 1 or 2 leaves every entry null.
     */
    private BaseItem[] items;
    private Image arrowImage;
    /**
     * Holds qin1.png to qin7.png at indexes 0 to 6. The refine screen draws index 4 as the top
     * picture, one of indexes 0 to 3 for the current level, and a 49 by 13 frame cut from index 6
     * for each level above 0.
     */
    private Image[] qinImages;
    /**
     * Set while the quantity dialog (mode 1) or the confirm prompt (mode 3) is up. While it is
     * true, the list keys of that mode are not handled.
     */
    private boolean buyDialogOpen = false;
    /**
     * Top-left of the shop panel. It is copied from GameData.panelX and panelY in the constructor
     * and again in open, and all panel-relative drawing adds it.
     */
    private int originX;
    private int originY;
    private Font font;
    // 0 main menu, 1 buy, 2 sell, 3 artifact shop, 4 gift target, 5 refine
    private byte mode;
    /**
     * Drawn centred at the top of the panel in the list, artifact and refine modes.
     */
    private String title;
    /**
     * The type given to open, 0 to 6. commitTrade and onKey branch on it: 4 leaves through
     * BattleScreen.goBack, 5 pays for gifts without touching the bags, and 6 buys platinum into
     * specialItemCount.
     */
    private int shopType;
    /**
     * Row of the three-entry main menu (0 buy, 1 sell, 2 exit). During a gift it is the recipient
     * index, where 0 means party[1].
     */
    private int cursor;
    /**
     * Rebuilt from party[0].money on every list or sell render, so it always shows the current
     * balance.
     */
    private String moneyText;
    /**
     * Set by the first select after a gift is paid for. render then shows the delivered banner,
     * and the next select applies the affection gain and clears it.
     */
    private boolean giftDelivered = false;
    /**
     * Runs 0 to 6 and is advanced by tick in mode 3. render moves the left arrow left and the
     * right arrow right by this many pixels.
     */
    private int arrowOffset;
    /**
     * Width and height of one level frame in qinImages[6]. render sets them to 49 and 13 on each
     * mode 5 draw.
     */
    private int qinFrameWidth;
    private int qinFrameHeight;
    /**
     * Copy of weapon 1's refineLevel, read again on each mode 5 draw.
     */
    private int shownRefineLevel;
    /**
     * Second step of an artifact purchase. Set when the prompt is accepted with enough money, and
     * cleared by the final select that calls commitTrade.
     */
    private boolean purchaseConfirmed = false;
    /**
     * Quantity in the sell dialog, from 0 up to ownedCounts[selectedIndex].
     */
    private int sellCount;
    /**
     * Quantity in the buy dialog, 0 to 127. commitTrade may lower it to fit a stack and then
     * clears it. For gifts it is kept, so the affection step can use it.
     */
    private int buyCount;
    /**
     * Index into items of the highlighted entry. The scrolled list views are derived from it.
     */
    private int selectedIndex;
    /**
     * Rows that fit on screen: up to 5 in the buy list (set by open) and up to 6 in the sell list
     * (set by loadPlayerItems). Several handlers also read 0 as an empty list, and the mode 1 and
     * mode 3 exits zero it.
     */
    private int visibleRows;
    private boolean sellDialogOpen = false;
    /**
     * While true, render overlays refineMessage. The next -6 or select in mode 5 clears it instead
     * of acting.
     */
    private boolean refineMessageShown;
    private String refineMessage;
    /**
     * Number of filled entries at the front of items after loadPlayerItems. With 0, the sell list
     * shows the empty marker and the sell dialog cannot open.
     */
    private int ownedCount;
    /**
     * Owned count of each entry of items after loadPlayerItems (the shared tables keep their level).
     */
    private int[] ownedCounts;
    /**
     * Result of the last commitTrade: true when units were placed, or paid for in the gift shop.
     * In mode 1 it switches the dialog to its after-purchase state until a select clears it.
     */
    private boolean purchased = false;
    /**
     * Bag index chosen by commitTrade for the current purchase: 0, 1 or 2.
     */
    private int targetBag;

    /**
     * Loads the arrow and seven qin images, and takes the shared font and panel origin. mode stays
     * 0 and items stays null until open runs.
     */
    public ShopMenu() {
        arrowImage = DrawUtil.loadImage("/arrow.png");
        qinImages = new Image[7];
        // Image names are 1-based: index i loads qin(i+1).png, so qinImages[0] is qin1.png and
        // qinImages[6] is qin7.png.
        for (int i = 0; i < 7; i++) {
            qinImages[i] = DrawUtil.loadImage("/qin" + (i + 1) + ".png");
        }
        font = GameData.font;
        originX = GameData.panelX;
        originY = GameData.panelY;
    }

    /**
     * Builds the catalogue for a shop type and sets the starting mode. Types 0 to 2 (goods,
     * weapons, cloth) open on the buy/sell/exit menu and choose one of three fixed id lists by
     * variant. Type 3 opens the one-at-a-time artifact view, type 4 goes straight to a buy list of
     * goods 1 to 12, type 5 lists every gift behind the affection screen, and type 6 opens the
     * refine screen. Selection fields are not reset here.
     */
    public final void open(int type, int variant) {
        originX = GameData.panelX;
        originY = GameData.panelY;
        shopType = type;
        switch (type) {
            case 0:
                items = new BaseItem[8];
                // Each variant is a fixed list of eight goods ids; an unlisted variant fills
                // nothing.
                if (variant == 0) {
                    items[0] = GameData.goodsTable.getGoods(1);
                    items[1] = GameData.goodsTable.getGoods(2);
                    items[2] = GameData.goodsTable.getGoods(3);
                    items[3] = GameData.goodsTable.getGoods(4);
                    items[4] = GameData.goodsTable.getGoods(5);
                    items[5] = GameData.goodsTable.getGoods(6);
                    items[6] = GameData.goodsTable.getGoods(11);
                    items[7] = GameData.goodsTable.getGoods(12);
                } else if (variant == 1) {
                    items[0] = GameData.goodsTable.getGoods(2);
                    items[1] = GameData.goodsTable.getGoods(3);
                    items[2] = GameData.goodsTable.getGoods(5);
                    items[3] = GameData.goodsTable.getGoods(7);
                    items[4] = GameData.goodsTable.getGoods(8);
                    items[5] = GameData.goodsTable.getGoods(10);
                    items[6] = GameData.goodsTable.getGoods(11);
                    items[7] = GameData.goodsTable.getGoods(12);
                } else if (variant == 2) {
                    items[0] = GameData.goodsTable.getGoods(3);
                    items[1] = GameData.goodsTable.getGoods(4);
                    items[2] = GameData.goodsTable.getGoods(5);
                    items[3] = GameData.goodsTable.getGoods(8);
                    items[4] = GameData.goodsTable.getGoods(9);
                    items[5] = GameData.goodsTable.getGoods(10);
                    items[6] = GameData.goodsTable.getGoods(11);
                    items[7] = GameData.goodsTable.getGoods(12);
                }
                title = "物品商店";
                mode = 0;
                break;
            case 1:
                items = new BaseItem[9];
                if (variant == 0) {
                    items[0] = GameData.weaponTable.getWeapon(1);
                    items[1] = GameData.weaponTable.getWeapon(2);
                    items[2] = GameData.weaponTable.getWeapon(3);
                    items[3] = GameData.weaponTable.getWeapon(4);
                    items[4] = GameData.weaponTable.getWeapon(5);
                    items[5] = GameData.weaponTable.getWeapon(8);
                    items[6] = GameData.weaponTable.getWeapon(9);
                    items[7] = GameData.weaponTable.getWeapon(14);
                    items[8] = GameData.weaponTable.getWeapon(15);
                } else if (variant == 1) {
                    items[0] = GameData.weaponTable.getWeapon(4);
                    items[1] = GameData.weaponTable.getWeapon(5);
                    items[2] = GameData.weaponTable.getWeapon(10);
                    items[3] = GameData.weaponTable.getWeapon(11);
                    items[4] = GameData.weaponTable.getWeapon(16);
                    items[5] = GameData.weaponTable.getWeapon(13);
                    items[6] = GameData.weaponTable.getWeapon(18);
                    items[7] = GameData.weaponTable.getWeapon(19);
                    items[8] = GameData.weaponTable.getWeapon(20);
                } else if (variant == 2) {
                    items[0] = GameData.weaponTable.getWeapon(3);
                    items[1] = GameData.weaponTable.getWeapon(4);
                    items[2] = GameData.weaponTable.getWeapon(5);
                    items[3] = GameData.weaponTable.getWeapon(10);
                    items[4] = GameData.weaponTable.getWeapon(11);
                    items[5] = GameData.weaponTable.getWeapon(16);
                    items[6] = GameData.weaponTable.getWeapon(17);
                    items[7] = GameData.weaponTable.getWeapon(18);
                    items[8] = GameData.weaponTable.getWeapon(19);
                }
                title = "武器商店";
                mode = 0;
                break;
            case 2:
                items = new BaseItem[12];
                if (variant == 0) {
                    items[0] = GameData.clothTable.getCloth(1);
                    items[1] = GameData.clothTable.getCloth(2);
                    items[2] = GameData.clothTable.getCloth(7);
                    items[3] = GameData.clothTable.getCloth(8);
                    items[4] = GameData.clothTable.getCloth(13);
                    items[5] = GameData.clothTable.getCloth(18);
                    items[6] = GameData.clothTable.getCloth(19);
                    items[7] = GameData.clothTable.getCloth(23);
                    items[8] = GameData.clothTable.getCloth(27);
                    items[9] = GameData.clothTable.getCloth(30);
                    items[10] = GameData.clothTable.getCloth(33);
                    items[11] = GameData.clothTable.getCloth(34);
                } else if (variant == 1) {
                    items[0] = GameData.clothTable.getCloth(3);
                    items[1] = GameData.clothTable.getCloth(4);
                    items[2] = GameData.clothTable.getCloth(9);
                    items[3] = GameData.clothTable.getCloth(10);
                    items[4] = GameData.clothTable.getCloth(14);
                    items[5] = GameData.clothTable.getCloth(15);
                    items[6] = GameData.clothTable.getCloth(20);
                    items[7] = GameData.clothTable.getCloth(28);
                    items[8] = GameData.clothTable.getCloth(29);
                    items[9] = GameData.clothTable.getCloth(31);
                    items[10] = GameData.clothTable.getCloth(32);
                    items[11] = GameData.clothTable.getCloth(35);
                } else if (variant == 2) {
                    items[0] = GameData.clothTable.getCloth(3);
                    items[1] = GameData.clothTable.getCloth(4);
                    items[2] = GameData.clothTable.getCloth(9);
                    items[3] = GameData.clothTable.getCloth(21);
                    items[4] = GameData.clothTable.getCloth(22);
                    items[5] = GameData.clothTable.getCloth(25);
                    items[6] = GameData.clothTable.getCloth(26);
                    items[7] = GameData.clothTable.getCloth(29);
                    items[8] = GameData.clothTable.getCloth(32);
                    items[9] = GameData.clothTable.getCloth(36);
                    items[10] = GameData.clothTable.getCloth(37);
                    items[11] = GameData.clothTable.getCloth(38);
                }
                title = "防具商店";
                mode = 0;
                break;
            case 3:
                // Mixes weapons at indexes 0 to 2 with cloth at 3 to 6. commitTrade places each
                // one in a bag by its slotType.
                items = new BaseItem[7];
                items[0] = GameData.weaponTable.getWeapon(6);
                items[1] = GameData.weaponTable.getWeapon(11);
                items[2] = GameData.weaponTable.getWeapon(18);
                items[3] = GameData.clothTable.getCloth(3);
                items[4] = GameData.clothTable.getCloth(19);
                items[5] = GameData.clothTable.getCloth(27);
                items[6] = GameData.clothTable.getCloth(32);
                title = "神器商店";
                mode = 3;
                break;
            case 4:
                items = new BaseItem[12];
                for (int i = 0; i < 12; i++) {
                    items[i] = GameData.goodsTable.getGoods(i + 1);
                }
                title = "战争商店";
                mode = 1;
                break;
            case 5:
                // One entry per gift. getGift is called with 1 to gifts.length, so the ids passed
                // here are 1-based.
                items = new BaseItem[GameData.giftTable.gifts.length];
                for (int i = 0; i < GameData.giftTable.gifts.length; i++) {
                    items[i] = GameData.giftTable.getGift(i + 1);
                }
                title = "礼物商店";
                mode = 4;
                break;
            case 6:
                title = "炼化";
                // Its single entry, cloth 39, is what the buy list sells for money into the
                // platinum balance. The refine screen itself reads weapon 1 from the weapon table.
                items = new BaseItem[1];
                items[0] = GameData.clothTable.getCloth(39);
                mode = 5;
                break;
            default:
                break;
        }
        // visibleRows is the entry count capped at 5, the buy list height: type 6's one item gives
        // 1, and type 3's seven items give 5.
        if (items.length < 5) {
            visibleRows = items.length;
            return;
        }
        visibleRows = 5;
    }

    /**
     * Draws the panel for the current mode. Every mode draws through GameScreen.menuScreen, so
     * render may run only while that static is set, that is, before releaseAll.
     */
    public final void render(Graphics g) {
        switch (mode) {
            case 0:
                g.setFont(GameData.font);
                g.setColor(4596546);
                // The shift binds looser than the subtraction, so screenWidth - 66 >> 1 is
                // (screenWidth - 66) / 2, which centres the 66-px box. On a 176-px-wide screen it
                // starts at x 55.
                g.fillRect(GameData.screenWidth - 66 >> 1, GameData.screenHeight - 64 >> 1, 66, 60);
                g.setColor(5847464);
                // A 16-px highlight bar that moves 17 px per cursor step, matching the label rows
                // at +8, +25 and +42.
                g.fillRect(GameData.screenWidth - 66 >> 1, (GameData.screenHeight - 64) / 2 + 8 + cursor * 17, 66, 16);
                GameScreen.menuScreen.drawBorderBox(g, GameData.screenWidth - 66 >> 1, GameData.screenHeight - 64 >> 1, 66, 64);
                g.setColor(16777215);
                // The shift halves the whole sum: x = ((70 - w) / 2 + screenWidth - 46) >> 1,
                // where w is the width of a two-character sample. With w 24 and a 176 screen, x is
                // (23 + 130) >> 1 = 76. The buy, sell and exit labels all use this x.
                DrawUtil.drawText(g, "买入", (70 - font.stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1,
                        (GameData.screenHeight - 64) / 2 + 8, 20);
                DrawUtil.drawText(g, "卖出", (70 - font.stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1,
                        (GameData.screenHeight - 64) / 2 + 25, 20);
                DrawUtil.drawText(g, "退出", (70 - font.stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1,
                        (GameData.screenHeight - 64) / 2 + 42, 20);
                return;
            case 1:
                GameScreen.menuScreen.drawFrame(g);
                g.setFont(GameData.font);
                g.setColor(16766976);
                // Bottom bar: images[9] is drawn at originX + 6 and again through drawRegion with
                // Sprite.TRANS_MIRROR 16 px further right, then images[37] on top. The sell,
                // artifact and affection screens repeat this trio, and the refine screen uses
                // images[38].
                g.drawImage(GameScreen.menuScreen.images[9], originX + 6, originY + 185, 20);
                g.drawRegion(GameScreen.menuScreen.images[9], 0, 0, GameScreen.menuScreen.images[9].getWidth(),
                        GameScreen.menuScreen.images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16, originY + 185, 20);
                g.drawImage(GameScreen.menuScreen.images[37], originX + 10, originY + 188, 0);
                g.setFont(font);
                g.setColor(255);
                DrawUtil.drawText(g, title, GameData.screenWidth / 2 - font.stringWidth(title) / 2, originY + 2, 20);
                // Unscrolled view while the selection is in the first five rows: rows 0 to
                // visibleRows - 1 are drawn, and the bar is at 25 + 17 * selectedIndex.
                if (selectedIndex < 5) {
                    g.setColor(5847464);
                    g.fillRect(originX + 8, 25 + originY + selectedIndex * 17, 160, 17);
                    for (int row = 0; row < visibleRows; row++) {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, items[row].name, originX + 13, 24 + originY + row * 17, 20);
                        // The buy list shows the full value; the sell list shows half.
                        DrawUtil.drawText(g, items[row].value + "两",
                                113 + originX, 24 + originY + row * 17, 20);
                    }
                } else {
                    // Example with selectedIndex 7 and visibleRows 5: rows 3 to 7 are drawn at
                    // offsets 0 to 4, and the bar sits on offset 4, at y 25 + 68.
                    g.setColor(5847464);
                    g.fillRect(originX + 8, 25 + originY + (visibleRows - 1) * 17, 160, 17);
                    // scrolled: keep the selection on the last visible row
                    for (int row = selectedIndex - visibleRows + 1; row < selectedIndex + 1; row++) {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, items[row].name, originX + 13,
                                24 + originY + (row - (selectedIndex - visibleRows + 1)) * 17, 20);
                        DrawUtil.drawText(g, items[row].value + "两",
                                113 + originX, 24 + originY + (row - (selectedIndex - visibleRows + 1)) * 17, 20);
                    }
                }
                // party[0].money is the money balance throughout this class: it is shown here
                // and debited by commitTrade.
                moneyText = "拥有金钱：" + GameData.heroes[0].money;
                g.setColor(16777215);
                DrawUtil.drawText(g, moneyText, (GameData.screenWidth - font.stringWidth(moneyText)) / 2, 116 + originY, 20);
                g.setColor(5847464);
                g.fillRect(originX + 8, 135 + originY, 160, 45);
                GameScreen.menuScreen.drawBox(g, originX + 8, 135 + originY, 160, 45);
                // Summary of the selected entry, wrapped into a 150 by 40 area inside the 160 by
                // 45 box.
                DrawUtil.drawWrappedText(g, items[selectedIndex].summary, originX + 13, 137 + originY, 150, 40);
                if (buyDialogOpen) {
                    g.setColor(5847464);
                    g.fillRect(GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60);
                    GameScreen.menuScreen.drawBox(g, GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60);
                    // The shortage text shows while buyCount units cost more than money, except
                    // after a purchase. By then money has already been debited, and the
                    // after-purchase view must not switch to it.
                    if (buyCount * items[selectedIndex].value > GameData.heroes[0].money && !purchased) {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, "您的金钱",
                                GameData.screenWidth - font.stringWidth("您的金钱") >> 1, 10 + (GameData.screenHeight - 60) >> 1, 20);
                        DrawUtil.drawText(g, "不足！", GameData.screenWidth - font.stringWidth("不足！") >> 1,
                                40 + (GameData.screenHeight - 60) >> 1, 20);
                    } else {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, items[selectedIndex].name,
                                GameData.screenWidth - font.stringWidth(items[selectedIndex].name) >> 1,
                                5 + (GameData.screenHeight - 60) >> 1, 20);
                        DrawUtil.drawText(g,
                                "花费：" + buyCount * items[selectedIndex].value,
                                GameData.screenWidth - font.stringWidth("花费：" + buyCount * items[selectedIndex].value) >> 1,
                                35 + (GameData.screenHeight - 60) >> 1, 20);
                        DrawUtil.drawText(g, "数量：" + buyCount,
                                GameData.screenWidth
                                - font.stringWidth("数量：" + buyCount)
                                >> 1, 65 + (GameData.screenHeight - 60) >> 1, 20);
                    }
                    // After a purchase, shops other than gifts show a success banner, and the
                    // break leaves the switch just like return. The gift shop draws the recipient
                    // picker instead.
                    if (purchased) {
                        if (shopType != 5) {
                            GameScreen.menuScreen.drawHeaderBar(g, GameData.screenWidth - 90 >> 1, originY + 64, 90);
                            g.setColor(16777215);
                            DrawUtil.drawText(g, "购买成功！",
                                    GameData.screenWidth - font.stringWidth("购买成功！") >> 1, originY + 64, 20);
                            break;
                        }
                        // gift shop: choose which companion receives the gift
                        g.setColor(5847464);
                        // Draws one 40 px row per party member after party[0]: party[1] and, in a
                        // party of three, party[2].
                        g.fillRect(GameData.screenWidth - 40 >> 1, 44 + originY, 50, (GameData.heroes.length - 1) * 40);
                        g.setColor(4007289);
                        // Highlight for the chosen recipient, 40 px per cursor step, matching the
                        // 40-px rows of the picker.
                        g.fillRect(GameData.screenWidth - 40 >> 1, 44 + originY + cursor * 40, 50, 40);
                        GameScreen.menuScreen.drawBox(g, GameData.screenWidth - 40 >> 1, 44 + originY, 50,
                                (GameData.heroes.length - 1) * 40);
                        g.setColor(16777215);
                        DrawUtil.drawText(g, GameData.heroes[1].name,
                                5 + (GameData.screenWidth - font.stringWidth(GameData.heroes[1].name)) >> 1, 49 + originY, 20);
                        // The affection value is drawn 20 px under each name: the name at 49 and
                        // 89, the value at 69 and 109.
                        DrawUtil.drawText(g, String.valueOf(GameData.heroes[1].affection), 73 + originX, 69 + originY, 20);
                        if (GameData.heroes.length > 2) {
                            DrawUtil.drawText(g, GameData.heroes[2].name, 75 + originX, 89 + originY, 20);
                            DrawUtil.drawText(g, String.valueOf(GameData.heroes[2].affection), 73 + originX, 109 + originY, 20);
                        }
                        if (giftDelivered) {
                            GameScreen.menuScreen.drawHeaderBar(g, GameData.screenWidth - 90 >> 1, originY + 64, 90);
                            g.setColor(16777215);
                            DrawUtil.drawText(g, "送礼成功！",
                                    (GameData.screenWidth - font.stringWidth("购买成功！")) / 2, originY + 64, 20);
                        }
                    }
                }
                return;
            case 2:
                paintSell(g);
                return;
            case 3:
                // One entry at a time: name, price after the label, wrapped summary and money. Two
                // arrows are drawn at fixed screen x 50 and 180, and tick animates them.
                GameScreen.menuScreen.drawFrame(g);
                g.drawImage(GameScreen.menuScreen.images[9], originX + 6, originY + 185, 20);
                g.drawRegion(GameScreen.menuScreen.images[9], 0, 0, GameScreen.menuScreen.images[9].getWidth(),
                        GameScreen.menuScreen.images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16, originY + 185, 20);
                g.drawImage(GameScreen.menuScreen.images[37], originX + 10, originY + 188, 0);
                g.setColor(16777215);
                DrawUtil.drawText(g, title, GameData.screenWidth / 2 - font.stringWidth(title) / 2, originY + 2, 20);
                DrawUtil.drawText(g, items[selectedIndex].name,
                        GameData.screenWidth / 2 - font.stringWidth(items[selectedIndex].name) / 2, originY + 20, 20);
                DrawUtil.drawText(g, "需：" + items[selectedIndex].value,
                        GameData.screenWidth / 2
                        - font.stringWidth("需：" + items[selectedIndex].value) / 2,
                        originY + 40, 20);
                DrawUtil.drawWrappedText(g, items[selectedIndex].summary, originX + 13, 118 + originY, 182, 40);
                g.setColor(16777215);
                DrawUtil.drawText(g, "拥有金钱：" + GameData.heroes[0].money,
                        GameData.screenWidth / 2 - font.stringWidth("拥有金钱：" + GameData.heroes[0].money) / 2, originY + 165, 20);
                if (buyDialogOpen) {
                    GameScreen.menuScreen.drawHeaderBar(g, GameData.screenWidth - 70 >> 1, originY + 64, 70);
                    // Inside the prompt, a price above money shows the shortage text. onKey's
                    // select then only closes the prompt, and nothing is bought.
                    if (items[selectedIndex].value > GameData.heroes[0].money) {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, "金钱不足！",
                                (GameData.screenWidth - font.stringWidth("购买成功！")) / 2, originY + 64, 20);
                    } else {
                        g.setColor(16777215);
                        DrawUtil.drawText(g, "确定购买？",
                                (GameData.screenWidth - font.stringWidth("购买成功！")) / 2, originY + 64, 20);
                    }
                } else if (purchaseConfirmed) {
                    GameScreen.menuScreen.drawHeaderBar(g, GameData.screenWidth - 70 >> 1, originY + 64, 70);
                    g.setColor(16777215);
                    DrawUtil.drawText(g, "购买成功",
                            (GameData.screenWidth - font.stringWidth("购买成功！")) / 2, originY + 64, 20);
                }
                // These arrow positions ignore originX and originY. Anchor 0 is taken as TOP|LEFT
                // by the MIDP drawImage.
                g.drawImage(arrowImage, 50 - arrowOffset, 125, 0);
                DrawUtil.drawMirroredImage(g, arrowImage, 180 + arrowOffset, 125);
                return;
            case 4:
                GameScreen.menuScreen.drawFrame(g);
                g.setColor(5847464);
                // Affection overview for the gift shop. With a companion it lists party[1], and
                // party[2] if present, each with affection and an icon; otherwise it shows the
                // no-companion text. onKey moves from here to the gift list.
                g.fillRect(42 + originX, 35 + originY, 90, 75);
                GameScreen.menuScreen.drawBox(g, 42 + originX, 35 + originY, 90, 75);
                g.setColor(16766976);
                if (GameData.heroes.length > 1) {
                    DrawUtil.drawText(g, "好感", GameData.screenWidth - font.stringWidth("好感") >> 1, 40 + originY, 20);
                    g.drawImage(GameScreen.menuScreen.images[9], originX + 6, originY + 185, 20);
                    g.drawRegion(GameScreen.menuScreen.images[9], 0, 0, GameScreen.menuScreen.images[9].getWidth(),
                            GameScreen.menuScreen.images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16, originY + 185, 20);
                    g.drawImage(GameScreen.menuScreen.images[37], originX + 10, originY + 188, 0);
                    if (GameData.heroes.length > 1) {
                        DrawUtil.drawText(g, "原：", 65 + originX, 60 + originY, 20);
                        DrawUtil.drawText(g, Integer.toString(GameData.heroes[1].affection), 88 + originX, 60 + originY, 20);
                        g.drawImage(GameScreen.menuScreen.images[14], 103 + originX, 63 + originY, 20);
                    }
                    if (GameData.heroes.length > 2) {
                        DrawUtil.drawText(g, "\u9b48\uff1a", 65 + originX, 80 + originY, 20);
                        DrawUtil.drawText(g, Integer.toString(GameData.heroes[2].affection), 88 + originX, 80 + originY, 20);
                        g.drawImage(GameScreen.menuScreen.images[14], 103 + originX, 83 + originY, 20);
                        // This break ends the switch just like the return below.
                        break;
                    }
                } else {
                    DrawUtil.drawText(g, "没有队友！",
                            GameData.screenWidth - font.stringWidth("没有队友！") >> 1, 100 + originY, 20);
                }
                return;
            case 5:
                // The level strip in qinImages[6] is cut in fixed 49 by 13 frames, set again on
                // each draw.
                qinFrameWidth = 49;
                qinFrameHeight = 13;
                // Read from weapon 1 on every render, so a refine made in onKey shows on the next
                // draw.
                shownRefineLevel = GameData.weaponTable.getWeapon(1).refineLevel;
                GameScreen.menuScreen.drawFrame(g);
                g.setColor(16766976);
                g.drawImage(GameScreen.menuScreen.images[9], originX + 6, originY + 185, 20);
                g.drawRegion(GameScreen.menuScreen.images[9], 0, 0, GameScreen.menuScreen.images[9].getWidth(),
                        GameScreen.menuScreen.images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16, originY + 185, 20);
                g.drawImage(GameScreen.menuScreen.images[38], originX + 10, originY + 188, 0);
                DrawUtil.drawText(g, "购买", originX + 75 + (32 - font.stringWidth("药品")) / 2, originY + 184, 20);
                g.setFont(font);
                g.setColor(16777215);
                DrawUtil.drawText(g, title, GameData.screenWidth / 2 - font.stringWidth(title) / 2, originY + 2, 20);
                g.drawImage(qinImages[4], 63 + originX, 25 + originY, 0);
                // Levels 0 to 3 use qinImages[level]. Level 4 reuses qinImages[3], since onKey
                // stops refining at 4.
                if (shownRefineLevel < 4) {
                    g.drawImage(qinImages[shownRefineLevel], GameData.screenWidth - qinImages[shownRefineLevel].getWidth() >> 1,
                            originY + 70, 0);
                } else {
                    g.drawImage(qinImages[3], GameData.screenWidth - qinImages[3].getWidth() >> 1, originY + 70, 0);
                }
                if (shownRefineLevel > 0) {
                    // Cuts row level - 1 of the strip: level 2 reads the frame starting at y 13,
                    // and level 4 the one at y 39. Level 0 draws no strip.
                    g.drawRegion(qinImages[6], 0, (shownRefineLevel - 1) * qinFrameHeight, qinFrameWidth, qinFrameHeight, 0,
                            GameData.screenWidth - qinImages[6].getWidth() >> 1, 50 + originY, 20);
                }
                // Weapon 1 is the refined item. Its summary and its value, which is the platinum
                // cost, are read fresh on each draw.
                DrawUtil.drawWrappedText(g, GameData.weaponTable.getWeapon(1).summary, originX + 10, 18 + originY + 80, 182, 40);
                g.setColor(16777215);
                DrawUtil.drawText(g, "需铂金：" + GameData.weaponTable.getWeapon(1).value,
                        originX + 10, 135 + originY, 20);
                // party[0].specialItemCount is the platinum balance, and the refine key in onKey
                // pays from it.
                DrawUtil.drawText(g, "拥有铂金：" + GameData.heroes[0].specialItemCount,
                        originX + 10, 155 + originY, 20);
                // The result message set by the refine key stays overlaid until the next -6 or
                // select in onKey clears the flag.
                if (refineMessageShown) {
                    GameScreen.menuScreen.drawHeaderBar(g, GameData.screenWidth - 70 >> 1, originY + 64, 70);
                    g.setColor(16777215);
                    DrawUtil.drawText(g, refineMessage, (GameData.screenWidth - font.stringWidth(refineMessage)) / 2,
                            originY + 64, 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only mode 3 animates. While no prompt is open, arrowOffset rises by 1 per call and after 6
     * falls back to 0, so it cycles 0 to 6 over seven calls. With the prompt open, it is held at
     * 0.
     */
    public final void tick() {
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                if (arrowOffset < 6 && !buyDialogOpen) {
                    arrowOffset++;
                    return;
                }
                arrowOffset = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the list built by loadPlayerItems. Prices are half the item value, rounded down, and
     * the number in parentheses is the owned count held in ownedCounts.
     */
    private void paintSell(Graphics g) {
        g.setFont(font);
        GameScreen.menuScreen.drawFrame(g);
        g.setColor(16766976);
        g.drawImage(GameScreen.menuScreen.images[9], originX + 6, originY + 185, 20);
        g.drawRegion(GameScreen.menuScreen.images[9], 0, 0, GameScreen.menuScreen.images[9].getWidth(),
                GameScreen.menuScreen.images[9].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + 16, originY + 185, 20);
        g.drawImage(GameScreen.menuScreen.images[37], originX + 10, originY + 188, 0);
        moneyText = "拥有金钱：" + GameData.heroes[0].money;
        g.setColor(255);
        DrawUtil.drawText(g, title, GameData.screenWidth / 2 - font.stringWidth(title) / 2, originY + 2, 20);
        // ownedCount 0 means loadPlayerItems found nothing. The list and summary are then skipped,
        // and the empty marker is drawn at a fixed screen y of 120.
        if (ownedCount != 0) {
            // Same scrolling as the buy list but with six rows. Selections 0 to 5 draw unscrolled.
            // From 6 on, which needs six visible rows, rows selectedIndex - 5 to selectedIndex are
            // shown with the bar on the last.
            if (selectedIndex < 6) {
                g.setColor(5847464);
                g.fillRect(originX + 8, 25 + originY + selectedIndex * 17, 160, 17);
                for (int row = 0; row < visibleRows; row++) {
                    g.setColor(16777215);
                    DrawUtil.drawText(g, items[row].name, originX + 13, 24 + originY + row * 17, 20);
                    DrawUtil.drawText(g, items[row].value / 2 + "两",
                            111 + originX, 24 + originY + row * 17, 20);
                    DrawUtil.drawText(g, "(" + ownedCounts[row] + ")",
                            145 + originX, 24 + originY + row * 17, 20);
                }
            } else {
                g.setColor(5847464);
                g.fillRect(originX + 8, 25 + originY + (visibleRows - 1) * 17, 160, 17);
                for (int row = selectedIndex - visibleRows + 1; row < selectedIndex + 1; row++) {
                    g.setColor(16777215);
                    DrawUtil.drawText(g, items[row].name, originX + 13,
                            24 + originY + (row - (selectedIndex - visibleRows + 1)) * 17, 20);
                    DrawUtil.drawText(g, items[row].value / 2 + "两",
                            111 + originX, 24 + originY + (row - (selectedIndex - visibleRows + 1)) * 17, 20);
                    DrawUtil.drawText(g, "(" + ownedCounts[row] + ")",
                            145 + originX, 24 + originY + (row - (selectedIndex - visibleRows + 1)) * 17, 20);
                }
            }
            g.setColor(5847464);
            g.fillRect(originX + 8, 135 + originY, 160, 40);
            GameScreen.menuScreen.drawBox(g, originX + 8, 135 + originY, 160, 40);
            DrawUtil.drawWrappedText(g, items[selectedIndex].summary, originX + 11, 135 + originY, 182, 40);
        } else {
            g.setColor(16777215);
            DrawUtil.drawText(g, "（空）", GameData.screenWidth - font.stringWidth("（空）") >> 1, 120, 20);
        }
        g.setColor(16777215);
        // Money is drawn after the list, below its sixth row at y 109.
        DrawUtil.drawText(g, moneyText, (GameData.screenWidth - font.stringWidth(moneyText)) / 2, 116 + originY, 20);
        if (sellDialogOpen) {
            g.setColor(5847464);
            g.fillRect(GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60);
            GameScreen.menuScreen.drawBox(g, GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60);
            g.setColor(16777215);
            DrawUtil.drawText(g, items[selectedIndex].name,
                    GameData.screenWidth - font.stringWidth(items[selectedIndex].name) >> 1,
                    5 + (GameData.screenHeight - 60) >> 1, 20);
            // The total is sellCount * value / 2 with one division at the end, the same as the
            // amount credited in onKey. So 3 units of value 5 pay 7, while the list shows 2 per
            // unit.
            DrawUtil.drawText(g, "卖得：" + sellCount * items[selectedIndex].value / 2,
                    GameData.screenWidth - font.stringWidth("卖得：" + sellCount * items[selectedIndex].value / 2) >> 1,
                    35 + (GameData.screenHeight - 60) >> 1, 20);
            DrawUtil.drawText(g, "数量：" + sellCount,
                    GameData.screenWidth - font.stringWidth("数量：" + sellCount) >> 1,
                    65 + (GameData.screenHeight - 60) >> 1, 20);
        }
    }

    /**
     * Handles one key for the current mode. Select is -5 or KEY_NUM5, and -6 also selects in modes
     * 1, 2 and 4. -7 backs out, -1/KEY_NUM2 and -2/KEY_NUM8 move up and down, and -3/KEY_NUM4 and
     * -4/KEY_NUM6 move left and right. break dispatch and the plain inner breaks both end at the
     * close of the method.
     */
    public final void onKey(int keyCode) {
        dispatch: switch (mode) {
            case 0:
                switch (keyCode) {
                    case -7:
                        // Leaving the shop: releaseAll drops this shop and the menu screen, then
                        // GameScreen is sent to phase 0, sub-state 1. The same steps end most
                        // exits below.
                        cursor = 0;
                        mode = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Select acts on cursor: 0 opens the buy list using the items from open, 1
                        // rebuilds items from the bags and switches to selling, and 2 leaves.
                        if (cursor == 0) {
                            mode = 1;
                            break dispatch;
                        }
                        if (cursor == 1) {
                            mode = 2;
                            loadPlayerItems();
                            break dispatch;
                        }
                        cursor = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        break dispatch;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // cursor wraps: down from 2 goes to 0, and up from 0 goes to 2.
                        if (cursor < 2) {
                            cursor++;
                            break dispatch;
                        }
                        cursor = 0;
                        break dispatch;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (cursor > 0) {
                            cursor--;
                            break dispatch;
                        }
                        cursor = 2;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 1:
                // List state: browse and open the quantity dialog. Opening leaves buyCount as it
                // is, which is 0 after any close or trade, so it must be raised before select
                // buys.
                if (!buyDialogOpen) {
                    switch (keyCode) {
                        case -7:
                            buyCount = 0;
                            selectedIndex = 0;
                            visibleRows = 0;
                            buyDialogOpen = false;
                            // Type 4 hands control back through BattleScreen.goBack instead
                            // of resetting GameScreen.phase.
                            if (shopType == 4) {
                                BattleScreen.goBack();
                                releaseAll();
                                System.gc();
                                break dispatch;
                            }
                            releaseAll();
                            GameScreen.phase = 0;
                            GameScreen.subState = 1;
                            break dispatch;
                        case -6:
                            // Nothing opens while visibleRows is 0, which marks an empty list.
                            if (visibleRows != 0) {
                                buyDialogOpen = true;
                                break dispatch;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (visibleRows != 0) {
                                buyDialogOpen = true;
                                break dispatch;
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Down from the last entry wraps to 0. Up from 0 wraps to the last
                            // entry unless the list is empty.
                            if (selectedIndex < items.length - 1) {
                                selectedIndex++;
                                break dispatch;
                            }
                            selectedIndex = 0;
                            break dispatch;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                break dispatch;
                            }
                            if (visibleRows != 0) {
                                selectedIndex = items.length - 1;
                                break dispatch;
                            }
                            break;
                        default:
                            break dispatch;
                    }
                } else if (!purchased) {
                    switch (keyCode) {
                        case -7:
                            if (visibleRows != 0) {
                                buyDialogOpen = false;
                                buyCount = 0;
                                break dispatch;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Buys only when at least one unit is chosen and the total fits in
                            // money. commitTrade may still buy fewer units if the stack would pass
                            // 127.
                            if (buyCount * items[selectedIndex].value <= GameData.heroes[0].money && buyCount > 0) {
                                commitTrade();
                                break dispatch;
                            }
                            break;
                        // Right adds one and left takes one away, keeping buyCount within 0 to
                        // 127.
                        case -4:
                        case Canvas.KEY_NUM6:
                            buyCount++;
                            if (buyCount > 127) {
                                buyCount = 127;
                            }
                            break dispatch;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (buyCount > 0) {
                                buyCount--;
                                break dispatch;
                            }
                            buyCount = 0;
                            break dispatch;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Down takes 10 off but never goes below 0: 15 becomes 5, while 10 or
                            // less becomes 0. Up adds 10 up to 127, the most a bag count holds.
                            if (buyCount > 10) {
                                buyCount -= 10;
                                break dispatch;
                            }
                            buyCount = 0;
                            break dispatch;
                        case -1:
                        case Canvas.KEY_NUM2:
                            buyCount += 10;
                            if (buyCount > 127) {
                                buyCount = 127;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                } else {
                    // purchased is set. In shops other than the gift shop only select matters: it
                    // closes the dialog and clears the quantity and the result.
                    if (shopType != 5) {
                        switch (keyCode) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                buyDialogOpen = false;
                                buyCount = 0;
                                purchased = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // First gift step: up and down choose the recipient, and select marks the gift
                    // delivered so render shows the banner.
                    if (!giftDelivered) {
                        switch (keyCode) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                giftDelivered = true;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // Recipients are party[1] and party[2]: cursor stays below
                                // party.length - 1.
                                if (cursor < GameData.heroes.length - 2) {
                                    cursor++;
                                    break;
                                }
                                cursor = 0;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (cursor > 0) {
                                    cursor--;
                                    break;
                                }
                                // Up from 0 goes to the last recipient, heroes.length - 2: 1 in a
                                // party of three, 0 in a party of two.
                                cursor = GameData.heroes.length - 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Second gift step: the next select adds the gain to party[cursor + 1], then
                    // resets the gift state. This returns to the list with the dialog closed.
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5: {
                            buyDialogOpen = false;
                            // The gain is buyCount times the rank of the gift whose id is the
                            // item's id. Example: affection 6 plus 2 gifts of rank 2 comes to 10,
                            // which is clamped to 8.
                            int member = cursor;
                            // affection is capped at 8
                            if (GameData.heroes[member + 1].affection
                                    + buyCount * GameData.giftTable.getGift(items[selectedIndex].id).rank <= 8) {
                                GameData.heroes[member + 1].affection +=
                                        buyCount * GameData.giftTable.getGift(items[selectedIndex].id).rank;
                            } else {
                                GameData.heroes[member + 1].affection = 8;
                            }
                            // Recomputed after the affection changes so the member's stats follow the
                            // new value.
                            GameData.heroes[member + 1].applyBonuses();
                            cursor = 0;
                            buyCount = 0;
                            selectedIndex = 0;
                            purchased = false;
                            giftDelivered = false;
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            case 2:
                // Sell list: browse the owned entries. The selection wraps within ownedCount, not
                // within the 45-entry items array.
                if (!sellDialogOpen) {
                    switch (keyCode) {
                        case -7:
                            buyCount = 0;
                            selectedIndex = 0;
                            cursor = 0;
                            ownedCount = 0;
                            sellDialogOpen = false;
                            // Exit clears the sell state; type 4 leaves through
                            // BattleScreen.goBack, as the buy list does.
                            if (shopType == 4) {
                                BattleScreen.goBack();
                                releaseAll();
                                break dispatch;
                            }
                            releaseAll();
                            GameScreen.phase = 0;
                            GameScreen.subState = 1;
                            break dispatch;
                        case -6:
                            if (ownedCount != 0) {
                                sellDialogOpen = true;
                                break dispatch;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (ownedCount != 0) {
                                sellDialogOpen = true;
                                break dispatch;
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            if (selectedIndex < ownedCount - 1) {
                                selectedIndex++;
                                break dispatch;
                            }
                            selectedIndex = 0;
                            break dispatch;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                break dispatch;
                            }
                            if (ownedCount != 0) {
                                selectedIndex = ownedCount - 1;
                                break dispatch;
                            }
                            break;
                        default:
                            break dispatch;
                    }
                } else {
                    switch (keyCode) {
                        case -7:
                            // visibleRows is ownedCount capped at 6, so it is non-zero whenever
                            // the dialog could have opened.
                            if (visibleRows != 0) {
                                sellDialogOpen = false;
                                sellCount = 0;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5: {
                            // slotType picks the bag as in commitTrade. Only the first slot whose id
                            // equals the item's id is reduced, and a slot that reaches 0 is
                            // emptied by zeroing its id.
                            if (items[selectedIndex].slotType < 2) {
                                for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[items[selectedIndex].slotType].length; slot++) {
                                    if (GameData.heroes[0].inventory.itemIds[items[selectedIndex].slotType][slot] == items[selectedIndex].id) {
                                        GameData.heroes[0].inventory.counts[items[selectedIndex].slotType][slot] -= sellCount;
                                        if (GameData.heroes[0].inventory.counts[items[selectedIndex].slotType][slot] <= 0) {
                                            GameData.heroes[0].inventory.counts[items[selectedIndex].slotType][slot] = 0;
                                            GameData.heroes[0].inventory.itemIds[items[selectedIndex].slotType][slot] = 0;
                                        }
                                        GameData.heroes[0].money += items[selectedIndex].value * sellCount / 2;
                                        break;
                                    }
                                }
                            } else {
                                for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[2].length; slot++) {
                                    if (GameData.heroes[0].inventory.itemIds[2][slot] == items[selectedIndex].id) {
                                        GameData.heroes[0].inventory.counts[2][slot] -= sellCount;
                                        if (GameData.heroes[0].inventory.counts[2][slot] <= 0) {
                                            GameData.heroes[0].inventory.counts[2][slot] = 0;
                                            GameData.heroes[0].inventory.itemIds[2][slot] = 0;
                                        }
                                        GameData.heroes[0].money += items[selectedIndex].value * sellCount / 2;
                                        break;
                                    }
                                }
                            }
                            // Reloading rebuilds items and ownedCounts from the bags, so a
                            // sold-out entry drops out and the selection starts again at the top.
                            // A sale of 0 units pays nothing but still reloads.
                            sellDialogOpen = false;
                            sellCount = 0;
                            selectedIndex = 0;
                            loadPlayerItems();
                            break dispatch;
                        }
                        case -4:
                        case Canvas.KEY_NUM6:
                            // ownedCounts holds the count written by loadPlayerItems, so the sale
                            // quantity cannot exceed what the slot holds.
                            if (sellCount < ownedCounts[selectedIndex]) {
                                sellCount++;
                                break dispatch;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            // Left lowers sellCount but not below 0.
                            if (sellCount > 0) {
                                sellCount--;
                                break dispatch;
                            }
                            sellCount = 0;
                            break dispatch;
                        default:
                            break;
                    }
                }
                return;
            case 3:
                // Browsing state: left and right step through the catalogue with wrap-around.
                // Select opens the prompt with buyCount 1, so artifacts are bought one at a time.
                if (!buyDialogOpen && !purchaseConfirmed) {
                    switch (keyCode) {
                        case -7:
                            buyCount = 0;
                            selectedIndex = 0;
                            visibleRows = 0;
                            buyDialogOpen = false;
                            if (shopType == 4) {
                                BattleScreen.goBack();
                                releaseAll();
                                break dispatch;
                            }
                            releaseAll();
                            GameScreen.phase = 0;
                            GameScreen.subState = 1;
                            break dispatch;
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (visibleRows != 0) {
                                buyCount = 1;
                                buyDialogOpen = true;
                                break dispatch;
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (selectedIndex < items.length - 1) {
                                selectedIndex++;
                                break dispatch;
                            }
                            selectedIndex = 0;
                            break dispatch;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                break dispatch;
                            }
                            if (visibleRows != 0) {
                                selectedIndex = items.length - 1;
                                break dispatch;
                            }
                            break;
                        default:
                            break dispatch;
                    }
                } else if (buyDialogOpen) {
                    // Prompt: -7 cancels. Select closes the prompt and, only if money covers the
                    // price, sets purchaseConfirmed for the final select.
                    switch (keyCode) {
                        case -7:
                            buyDialogOpen = false;
                            buyCount = 0;
                            purchaseConfirmed = false;
                            break dispatch;
                        case -5:
                        case Canvas.KEY_NUM5:
                            buyDialogOpen = false;
                            if (items[selectedIndex].value <= GameData.heroes[0].money) {
                                buyCount = 1;
                                purchaseConfirmed = true;
                                break dispatch;
                            }
                            break;
                        default:
                            break dispatch;
                    }
                } else if (purchaseConfirmed) {
                    // Final select: buyCount is still 1 from the prompt, so commitTrade stores the
                    // item in the bag chosen by its slotType and debits the price.
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (buyCount > 0) {
                                buyDialogOpen = false;
                                commitTrade();
                                purchaseConfirmed = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 4:
                // Affection screen: -7 leaves the shop, and -6 or select goes to the gift list
                // when the party has a companion, otherwise it leaves. This gate keeps party[1]
                // present for the gift steps in mode 1.
                switch (keyCode) {
                    case -7:
                        cursor = 0;
                        mode = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        break;
                    case -6:
                        if (GameData.heroes.length > 1) {
                            mode = 1;
                            break dispatch;
                        }
                        cursor = 0;
                        mode = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        break dispatch;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (GameData.heroes.length > 1) {
                            mode = 1;
                            break dispatch;
                        }
                        cursor = 0;
                        mode = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 5:
                // Refine screen: -7 leaves. -6 alternates between trying a refine, which shows the
                // result message, and hiding that message. Select opens the buy list for platinum,
                // or only hides the message if it is up. Leaving that buy list with -7 exits the
                // shop rather than returning here.
                switch (keyCode) {
                    case -7:
                        mode = 0;
                        shopType = 0;
                        releaseAll();
                        GameScreen.phase = 0;
                        GameScreen.subState = 1;
                        return;
                    case -6:
                        if (!refineMessageShown) {
                            refineMessageShown = true;
                            // A refine needs platinum (specialItemCount) of at least the cost and a
                            // refine level below 4, so the level tops out at 4.
                            if (GameData.heroes[0].specialItemCount >= GameData.weaponTable.getWeapon(1).value
                                    && GameData.weaponTable.getWeapon(1).refineLevel < 4) {
                                // Example: 5 platinum, a cost of 3 and level 1 become 2 platinum
                                // and level 2. A second try then fails, because 2 is less than 3.
                                refineMessage = "炼化成功！";
                                GameData.heroes[0].specialItemCount -= GameData.weaponTable.getWeapon(1).value;
                                GameData.weaponTable.getWeapon(1).refineLevel++;
                                Hero.applyWeaponRefine();
                                // After the level rises, any bag 2 slot holding id 39 is cleared
                                // once the payment has used up all the platinum.
                                for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[2].length; slot++) {
                                    if (GameData.heroes[0].inventory.itemIds[2][slot] == 39 && GameData.heroes[0].specialItemCount <= 0) {
                                        GameData.heroes[0].inventory.itemIds[2][slot] = 0;
                                    }
                                }
                                return;
                            }
                            // A failure also leaves refineMessageShown set, so the next -6 or
                            // select only hides it.
                            refineMessage = "炼化失败！";
                            return;
                        }
                        // -6 with the message up just hides it; the break then reaches the end of
                        // onKey.
                        refineMessageShown = false;
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (!refineMessageShown) {
                            mode = 1;
                            return;
                        }
                        refineMessageShown = false;
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flattens bags 0, 1 and 2 (consumables, weapons, armor), 15 slots each, into items in
     * bag-then-slot order, skipping id 0. Each entry's slot count goes into ownedCounts.
     * There are at most 45 entries and the rest stay null. Each bag row must have at least 15
     * slots.
     */
    private void loadPlayerItems() {
        ownedCount = 0;
        items = new BaseItem[45];
        ownedCounts = new int[45];
        for (int bag = 0; bag < 3; bag++) {
            for (int slot = 0; slot < 15; slot++) {
                if (GameData.heroes[0].inventory.itemIds[bag][slot] != 0) {
                    // Bag 0 ids are looked up in the goods table, bag 1 in the weapon table and
                    // bag 2 in the cloth table. ownedCount is both the write index and the final
                    // entry count.
                    if (bag == 0) {
                        items[ownedCount] = GameData.goodsTable.getGoods(GameData.heroes[0].inventory.itemIds[bag][slot]);
                        ownedCounts[ownedCount] = GameData.heroes[0].inventory.counts[bag][slot];
                    }
                    if (bag == 1) {
                        items[ownedCount] = GameData.weaponTable.getWeapon(GameData.heroes[0].inventory.itemIds[bag][slot]);
                        ownedCounts[ownedCount] = GameData.heroes[0].inventory.counts[bag][slot];
                    }
                    if (bag == 2) {
                        items[ownedCount] = GameData.clothTable.getCloth(GameData.heroes[0].inventory.itemIds[bag][slot]);
                        ownedCounts[ownedCount] = GameData.heroes[0].inventory.counts[bag][slot];
                    }
                    ownedCount++;
                }
            }
        }
        // visibleRows is ownedCount capped at 6, the sell list height: 4 owned entries give 4, and
        // 20 give 6.
        if (ownedCount < 6) {
            visibleRows = ownedCount;
            return;
        }
        visibleRows = 6;
    }

    /**
     * Moves the chosen quantity into the player's bags and debits party[0].money, the money
     * balance. With buyCount 0 nothing happens. If the bag has no matching slot and no empty slot,
     * nothing is charged and purchased stays false.
     */
    private void commitTrade() {
        if (buyCount > 0) {
            if (shopType != 5 && shopType != 6) {
                // slotType 0 and 1 map to their own bags, and 2 or above go to bag 2. The sell
                // handler in onKey uses the same mapping.
                if (items[selectedIndex].slotType > 2) {
                    targetBag = 2;
                } else {
                    targetBag = items[selectedIndex].slotType;
                }
                // stack onto an existing slot first
                for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[targetBag].length; slot++) {
                    if (GameData.heroes[0].inventory.itemIds[targetBag][slot] == items[selectedIndex].id) {
                        // A stack holds at most 127; only what fits is bought and charged.
                        if (GameData.heroes[0].inventory.counts[targetBag][slot] + buyCount > 127) {
                            // Example: a stack of 120 with buyCount 10 sets buyCount to 7, fills
                            // the stack to 127 and charges 7 units. An already full stack sets
                            // buyCount to 0, so nothing is added or charged, yet purchased is
                            // still set.
                            buyCount = 127 - GameData.heroes[0].inventory.counts[targetBag][slot];
                        }
                        GameData.heroes[0].inventory.counts[targetBag][slot] += buyCount;
                        GameData.heroes[0].money -= buyCount * items[selectedIndex].value;
                        purchased = true;
                        break;
                    }
                    // Cleared on each slot that does not match, so after a non-empty row it is
                    // true only if the loop stopped on a match.
                    purchased = false;
                }
                // otherwise take the first empty slot
                if (!purchased) {
                    for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[targetBag].length; slot++) {
                        if (GameData.heroes[0].inventory.itemIds[targetBag][slot] == 0) {
                            GameData.heroes[0].inventory.itemIds[targetBag][slot] = items[selectedIndex].id;
                            // Adds to whatever count the slot holds; slots emptied by the sell
                            // handler hold 0. onKey caps buyCount at 127, so a new stack starts
                            // within the cap.
                            GameData.heroes[0].inventory.counts[targetBag][slot] += buyCount;
                            GameData.heroes[0].money -= buyCount * items[selectedIndex].value;
                            purchased = true;
                            break;
                        }
                        purchased = false;
                    }
                }
                // buyCount is cleared even when no slot was found, so the dialog quantity starts
                // again from 0.
                buyCount = 0;
                return;
            }
            // Gifts are paid for but not stored. buyCount is left set here because the gift steps
            // in onKey multiply it into the affection gain and clear it afterwards.
            if (shopType == 5) {
                GameData.heroes[0].money -= buyCount * items[selectedIndex].value;
                purchased = true;
                return;
            }
            // Only the refine shop (type 6) reaches this point. Each unit raises specialItemCount,
            // the platinum balance, by 1 and costs the item's value in money. The item's id is
            // also written into an empty slot of bag 2 if no slot holds it yet. Example: 5 units
            // of value 200 add 5 platinum and take 1000 money.
            targetBag = 2;
            for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[targetBag].length; slot++) {
                if (GameData.heroes[0].inventory.itemIds[targetBag][slot] == items[selectedIndex].id) {
                    GameData.heroes[0].specialItemCount += buyCount;
                    GameData.heroes[0].money -= buyCount * items[selectedIndex].value;
                    purchased = true;
                    break;
                }
                purchased = false;
            }
            if (!purchased) {
                for (int slot = 0; slot < GameData.heroes[0].inventory.itemIds[targetBag].length; slot++) {
                    if (GameData.heroes[0].inventory.itemIds[targetBag][slot] == 0) {
                        GameData.heroes[0].inventory.itemIds[targetBag][slot] = items[selectedIndex].id;
                        GameData.heroes[0].specialItemCount += buyCount;
                        GameData.heroes[0].money -= buyCount * items[selectedIndex].value;
                        purchased = true;
                        break;
                    }
                    purchased = false;
                }
            }
            buyCount = 0;
            return;
        }
    }

    /**
     * Works on GameData.shopMenu, not on this, and also releases and nulls GameScreen.menuScreen.
     * Afterwards both statics are null and nothing may use them until they are set again. A new
     * ShopMenu reloads its images in the constructor.
     */
    private static void releaseAll() {
        ShopMenu shop = GameData.shopMenu;
        // Nulls each entry before dropping the array. items is still null if open never ran, hence
        // the check.
        if (shop.items != null) {
            for (int i = 0; i < shop.items.length; i++) {
                shop.items[i] = null;
            }
        }
        shop.items = null;
        shop.arrowImage = null;
        if (shop.qinImages != null) {
            for (int i = 0; i < shop.qinImages.length; i++) {
                shop.qinImages[i] = null;
            }
        }
        shop.qinImages = null;
        GameData.shopMenu = null;
        // GameScreen.menuScreen must be non-null here: it is released, then cleared.
        GameScreen.menuScreen.release();
        GameScreen.menuScreen = null;
        System.gc();
    }
}
