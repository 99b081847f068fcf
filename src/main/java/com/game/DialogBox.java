/*
 * Shows story speech bubbles and message screens, and steps them with key 5 (or code -5). A story
 * line runs through open, which wraps the text and places the bubble by the speaker. Then draw
 * runs once per frame, typing one more character and colouring marked spans. Then handleKey skips
 * typing and turns two-line pages until it calls reset. showText and showMenu instead set up
 * full-screen typed text, a centred toast or a council page, which drawMessage renders and
 * handleMessageKey pages or closes via the static clear. Each entry sets GameScreen.phase and
 * subState, and reset or clear puts them back.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Speech bubble and message box. Story dialog (open, draw, handleKey) shares its static fields
 * with the council text, toast and full-screen text modes (showMenu, showText(s, Z), showText,
 * drawMessage, handleMessageKey), so starting one mode overwrites the other's text.
 */
public final class DialogBox {

    /*引用字库*/
    private Font font;

    /*用于对话框*/
    private int[] boxPixels;
    private Image box, boxShort, boxTall;

    /* 议事对话框，剧情对话框共用*/
    private static Image background; //背景
    /**
     * open and the one-argument showText wrap new text only while this is null, so reset or clear
     * must run before new text can appear.
     */
    private static int[] textPixels;
    private static String[] lines;
    /**
     * Moves in steps of two, as a page holds at most two lines; lineIndex (0 or 1) picks the
     * typing line within the page.
     */
    private int lineBase; //当前页的首行
    private int lineIndex;
    /**
     * Characters shown on the typing line; draw adds one per call, plus one more to hide a marker
     * digit.
     */
    private int charIndex;
    /**
     * Set when the page's last line is fully typed; the next confirm key then turns the page or
     * closes.
     */
    private boolean pageEnd;
    private static boolean closeOnDone; //对话框关闭

    //议事系统
    private static boolean menuMode; //是否议事中
    private static String[] menuLines;
    private static String text;
    private int textWidth = 15;
    private int textImageWidth;
    private static Image textImage;
    private boolean textMode;

    //剧情对话框
    private int scrollX;
    private int scrollY;
    private Image portrait;
    private Sprite sprite;
    private boolean hasSprite;
    private String speakerName;
    private int boxX = 40;
    private int boxWidth = 170;
    private int boxHeight = 80;
    private int textOffsetY;
    private Image tailImage;

    /**
     * Tail point: the speaker's position minus the map scroll, raised 60 pixels.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Width of 树; marked pieces are placed at their character count times this width.
     */
    private int charWidth;
    private int lineHeight;
    private int highlightColor;
    /**
     * For a marker R at index p with digit d, highlightStart is p+3 and highlightEnd is p+d+3;
     * draw subtracts 1 for string bounds and 3 for screen columns. The Next pair does the same for
     * the page's second line.
     */
    private int highlightStart;
    private int highlightEnd;
    private int highlightStartNext;
    private int highlightEndNext;
    /**
     * Typed length of the first line, used as its highlight cut-off while the second line types.
     */
    private int endIndex;
    /**
     * Which page line carries a marker; both flags clear on a page turn.
     */
    private boolean highlightOn = false;
    private boolean highlightOnNext = false;


    //载入对话框资源
    public DialogBox() {
        GameData.font.getHeight();
        DrawUtil.loadImage("/ui/u7.png");
        DrawUtil.loadImage("/ui/u8.png");
        this.font = GameData.font;

        // Static, so each new instance reloads it for every instance.
        background = DrawUtil.loadImage("/m_5.png");
    }

    /** 展开对话框，speakerKind为0时指向玩家，否则指向NPC或物件*/
    public final void open(byte speakerKind, int speakerId, int faceId, byte faceAction, String name, String message) {
        // Both bubble images come from one 70-row buffer; the 50-row image uses only its first 50
        // rows.
        boxPixels = new int[boxWidth * 70];
        // 半透明深色底
        for (int i = 0; i < boxPixels.length; i++) {
            boxPixels[i] = 0xAA1C1C1C;
        }
        boxShort = Image.createRGBImage(boxPixels, boxWidth, 50, true);
        boxTall = Image.createRGBImage(boxPixels, boxWidth, 70, true);
        boxPixels = null;

        highlightColor = 0xffffff;
        charWidth = font.stringWidth("树");

        lineHeight = font.getHeight();
        // Wrapped at 155 pixels (boxWidth minus 15), but only when no text is pending; otherwise
        // message is ignored and the pending lines are shown.
        if (lines == null) {
            lines = DrawUtil.wrapText(message, boxWidth - 15, font);
        }

        scrollX = GameData.gameMap.getX();
        scrollY = GameData.gameMap.getY();
        speakerName = name;
        if (speakerKind != 0) {  //NPC
            // Scans pickups and creatures together, up to the longer length, testing the pickup
            // first at each index; the first id match wins, and with no match the pointer keeps
            // its old value.
            int scanCount = GameData.pickups.length > GameData.creatures.length ? GameData.pickups.length : GameData.creatures.length;
            for (int i = 0; i < scanCount; i++) {
                if ((i < GameData.pickups.length) && (GameData.pickups[i].id == speakerId)) {// NPC
                    pointerX = GameData.pickups[i].centerX - scrollX;
                    pointerY = GameData.pickups[i].centerY - scrollY - 60;
                    break;
                } else if ((i < GameData.creatures.length) && (GameData.creatures[i].id == speakerId)) { //object
                    pointerX = GameData.creatures[i].posX - scrollX;
                    pointerY = GameData.creatures[i].posY - scrollY - 60;
                    break;
                }
            }
        } else { //player
            // For the player, speakerId is 1-based into heroes.
            pointerX = GameData.heroes[speakerId - 1].posX - scrollX;
            pointerY = GameData.heroes[speakerId - 1].posY - scrollY - 60;
        }
        // A pointerX up to 70 puts the box at 5, from 170 at 60, otherwise at 40; e.g. pointerX
        // 120 gives a box spanning 40 to 210.
        if (pointerX <= 70) {
            boxX = 5;
        } else if (pointerX >= 170) {
            boxX = 60;
        } else {
            boxX = 40;
        }
        tailImage = DrawUtil.loadImage("/123.png");
        // faceId 1 to 4 loads an animated sprite, above 4 a still image, and 0 clears the
        // portrait; a negative id drops the sprite flag but keeps the old portrait.
        if (faceId > 0 && faceId <= 4) {
            hasSprite = true;
            sprite = new Sprite("/p" + faceId + ".sprite", "/p" + faceId + ".png");
            sprite.setAction(faceAction);
        } else {
            if (faceId != 0) {
                hasSprite = false;
                if (faceId > 4) {
                    portrait = DrawUtil.loadImage("/p" + faceId + ".png");
                }
            } else {
                hasSprite = false;
                portrait = null;
            }
        }
        // One wrapped line gets the 50-pixel box; more lines get 70 pixels, enough for a two-line
        // page.
        if (lines.length == 1) {
            box = boxShort;
            boxHeight = 50;
        } else {
            box = boxTall;
            boxHeight = 70;
        }
        // Keeps the tail within the box's width: a pointer past the right edge moves the box to 60
        // (240 - 170 - 10), and one at or left of the left edge moves it to 5.
        if (pointerX > boxX + boxWidth) {
            boxX = 240 - boxWidth - 10;
        } else if (pointerX <= boxX) {
            boxX = 5;
        }
        // reset and clear set these back to 0 and 1.
        GameScreen.phase = 2;
        GameScreen.subState = 2;
    }

    //绘制对话框
    public final void draw(Graphics g) {
        // The portrait is drawn first, on the side away from the tail: with the pointer in the
        // right half it goes at the left edge, otherwise at the right edge.
        g.setFont(font);
        //绘制人物
        if (pointerX > GameData.screenWidth / 2) {
            if (hasSprite) {
                sprite.paint(g, 0, GameData.screenHeight);
            } else if (portrait != null) {
                g.drawImage(portrait, 0, GameData.screenHeight - portrait.getHeight(), 0);
            }
        } else {
            if (hasSprite) {
                sprite.paint(g, GameData.screenWidth - sprite.getWidth(), GameData.screenHeight);
            } else if (portrait != null) {
                g.drawImage(portrait, GameData.screenWidth - portrait.getWidth(), GameData.screenHeight - portrait.getHeight(), 0);
            }
        }

        //绘画对话框
        if (pointerY - boxHeight >= 0) {
            // If the box fits above the pointer, it ends at pointerY with the tail hanging 14
            // pixels below; otherwise it starts 28 pixels below the pointer and the tail rises
            // into it.
            g.drawRegion(tailImage, 0, 0, tailImage.getWidth(), tailImage.getHeight(), 6, pointerX, pointerY, 0);
            g.drawImage(box, boxX, pointerY - boxHeight, 0);
            g.setColor(0xffffff);
            g.drawLine(boxX, pointerY - boxHeight, box.getWidth() + boxX, pointerY - boxHeight);
            // The edge meeting the tail is drawn in two pieces, leaving pointerX to pointerX+7
            // open for it.
            g.drawLine(boxX, pointerY - boxHeight + box.getHeight(), pointerX - 1, pointerY - boxHeight + box.getHeight());
            g.drawLine(pointerX + 8, pointerY - boxHeight + box.getHeight(), boxX + box.getWidth(), pointerY - boxHeight + box.getHeight());
            g.drawLine(boxX + box.getWidth(), pointerY - boxHeight, boxX + box.getWidth(), pointerY);
            g.drawLine(boxX, pointerY - boxHeight, boxX, pointerY);
            g.drawLine(pointerX, pointerY, pointerX, pointerY + 14);
            g.drawLine(pointerX, pointerY + 14, pointerX + 8, pointerY);

            // The name sits at pointerY+textOffsetY, the text 20 pixels lower and the second line
            // a lineHeight further; e.g. boxHeight 70 and pointerY 100 put the name at 35 and the
            // text at 55.
            textOffsetY = -boxHeight + 5;
        } else {
            g.drawRegion(tailImage, 0, 0, tailImage.getWidth(), tailImage.getHeight(), 4, pointerX, pointerY + 4, 0);
            g.drawImage(box, boxX, pointerY + 28, 0);
            g.setColor(0xffffff);
            g.drawLine(boxX, pointerY + 28 + box.getHeight(), box.getWidth() + boxX, pointerY + 28 + box.getHeight());
            g.drawLine(boxX + box.getWidth(), pointerY + 28, boxX + box.getWidth(), pointerY + 28 + box.getHeight());
            g.drawLine(boxX, pointerY + 28, pointerX - 1, pointerY + 28);
            g.drawLine(pointerX + 8, pointerY + 28, boxX + box.getWidth(), pointerY + 28);
            g.drawLine(boxX, pointerY + 28, boxX, pointerY + 28 + box.getHeight());
            g.drawLine(pointerX, pointerY + 14, pointerX, pointerY + 28);
            g.drawLine(pointerX + 1, pointerY + 15, pointerX + 8, pointerY + 28);
            textOffsetY = 30;
        }

        //绘制名字
        DrawUtil.drawShadowText(speakerName, boxX + 2, pointerY + textOffsetY, 20, 0xFCB747, g);

        //绘制内容
        if (lineIndex == 0) {
            if (highlightOn == true) {
                // A marked line is drawn in up to three pieces that skip the two marker
                // characters. For 去R2长安城 (R at index 1), the plain piece is 去. The red piece 长安
                // sits at column 1 and grows with charIndex until it ends before index 5. Then 城
                // follows at column 3.
                DrawUtil.drawShadowText(lines[lineBase].substring(0, highlightStart - 3), boxX + 2, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
                if ((charIndex >= (highlightStart - 1)) && (charIndex <= (highlightEnd - 1))) {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightStart - 1, charIndex), boxX + 2 + (highlightStart - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, highlightColor, g);
                } else {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightStart - 1, highlightEnd - 1), boxX + 2 + (highlightStart - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, highlightColor, g);
                }
                if (highlightEnd <= charIndex) {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightEnd - 1, charIndex), boxX + 2 + (highlightEnd - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
                }
            } else {
                DrawUtil.drawShadowText(lines[lineBase].substring(0, charIndex), boxX + 2, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
            }
        } else {
            // While the second line types, the first line is drawn whole; each line keeps its own
            // marker fields.
            if (highlightOn == true) {
                if (lineIndex == 0) {
                    endIndex = charIndex;
                } else {
                    endIndex = lines[lineBase].length();
                }
                DrawUtil.drawShadowText(lines[lineBase].substring(0, highlightStart - 3), boxX + 2, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
                if ((endIndex >= (highlightStart - 1)) && (endIndex <= (highlightEnd - 1))) {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightStart - 1, endIndex), boxX + 2 + (highlightStart - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, highlightColor, g);
                } else {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightStart - 1, highlightEnd - 1), boxX + 2 + (highlightStart - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, highlightColor, g);
                }
                if (highlightEnd <= endIndex) {
                    DrawUtil.drawShadowText(lines[lineBase].substring(highlightEnd - 1, endIndex), boxX + 2 + (highlightEnd - 3) * charWidth, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
                }
            } else {
                DrawUtil.drawShadowText(lines[lineBase], boxX + 2, pointerY + textOffsetY + 0xE + 6, 20, 0xffffff, g);
            }
            if (highlightOnNext == true) {
                DrawUtil.drawShadowText(lines[lineBase + 1].substring(0, highlightStartNext - 3), boxX + 2, pointerY + textOffsetY + 0xE + 6 + lineHeight, 20, 0xffffff, g);
                if ((charIndex >= (highlightStartNext - 1)) && (charIndex <= (highlightEndNext - 1))) {
                    DrawUtil.drawShadowText(lines[lineBase + 1].substring(highlightStartNext - 1, charIndex), boxX + 2 + (highlightStartNext - 3) * charWidth, pointerY + textOffsetY + 0xE + 6 + lineHeight, 20, highlightColor, g);
                } else {
                    DrawUtil.drawShadowText(lines[lineBase + 1].substring(highlightStartNext - 1, highlightEndNext - 1), boxX + 2 + (highlightStartNext - 3) * charWidth, pointerY + textOffsetY + 0xE + 6 + lineHeight, 20, highlightColor, g);
                }
                if (highlightEndNext <= charIndex) {
                    DrawUtil.drawShadowText(lines[lineBase + 1].substring(highlightEndNext - 1, charIndex), boxX + 2 + (highlightEndNext - 3) * charWidth, pointerY + textOffsetY + 0xE + 6 + lineHeight, 20, 0xffffff, g);
                }
            } else {
                DrawUtil.drawShadowText(lines[lineBase + 1].substring(0, charIndex), boxX + 2, pointerY + textOffsetY + 0xE + 6 + lineHeight, 20, 0xffffff, g);
            }
        }

        //文字逐个显示

        if (charIndex <= lines[lineBase + lineIndex].length() - 1) {
            // One character per call: a 6-character line takes 6 calls, and the 7th call moves on.
            charIndex++;
            //判断是否高亮

            if (lineIndex == 0) {
                // Checks the character just revealed; an R must be followed by one decimal digit
                // d, and together they colour the next d characters.
                if (lines[lineBase].substring(charIndex - 1, charIndex).equals("R")) {
                    highlightColor = 0xff4000;
                    highlightOn = true;
                    highlightStart = charIndex + 2;
                    highlightEnd = charIndex + Integer.parseInt(lines[lineBase].substring(charIndex, charIndex + 1)) + 2;
                    // Skips the digit so it is never shown.
                    charIndex++;
                }
            }
            // Second-line markers go to the Next fields.
            if (lineIndex == 1) {
                if (lineIndex == 1) {
                    if (lines[lineBase + 1].substring(charIndex - 1, charIndex).equals("R")) {
                        highlightColor = 0xff4000;
                        highlightOnNext = true;
                        highlightStartNext = charIndex + 2;
                        highlightEndNext = charIndex + Integer.parseInt(lines[lineBase + 1].substring(charIndex, charIndex + 1)) + 2;
                        charIndex++;
                    }
                }
            }
        } else {
            lineIndex++;
            if ((lineIndex <= 1) && (lineBase + lineIndex <= lines.length - 1)) {
                charIndex = 0;
            } else {
                lineIndex--;
                pageEnd = true;
            }
        }
    }

    /**
     * Ends a story dialog: frees images and text, rewinds to the first page, clears the item menu
     * flag and sets phase 0 and subState 1. The null lines let the next open wrap fresh text.
     */
    public final void reset() {
        boxShort = null;
        boxTall = null;
        lines = null;
        speakerName = null;
        boxPixels = null;
        box = null;
        sprite = null;
        portrait = null;
        tailImage = null;
        lineBase = 0;
        lineIndex = 0;
        charIndex = 0;
        pageEnd = false;
        highlightOn = false;
        highlightOnNext = false;
        GameScreen.itemMenuOpen = false;
        GameScreen.phase = 0;
        GameScreen.subState = 1;
    }

    //响应对话框按键
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // -5 is handled the same way as KEY_NUM5.
            case Canvas.KEY_NUM5:
            case -5:
                // With the item menu flag set, the key goes straight to reset.
                if (!GameScreen.itemMenuOpen) {

                    if (charIndex <= lines[lineBase + lineIndex].length() - 1) {
                        // This press only jumps to the line's last character, or to a colour
                        // marker not yet typed so that the next draw still reads it; the next
                        // draw finishes the line.
                        int marker = lines[lineBase + lineIndex].indexOf('R', charIndex);
                        charIndex = marker >= 0 ? marker : lines[lineBase + lineIndex].length() - 1;
                        return;
                    }

                    if (pageEnd) {
                        pageEnd = false;

                        // Lines remain after this one, so the next page opens. With 5 lines, pages
                        // start at 0, 2 and 4; on page 4, the check 4 < 4 fails and the dialog
                        // closes.
                        if (lineBase + lineIndex < lines.length - 1) {
                            lineBase = lineBase + 2;
                            lineIndex = 0;
                            charIndex = 0;
                            highlightOn = false;
                            highlightOnNext = false;
                            return;
                        } else {
                            lineIndex = 0;
                            lineBase = 0;
                            charIndex = 0;
                            lines = null;
                            boxX = 40;
                            highlightOn = false;
                            highlightOnNext = false;
                        }
                    } else {
                        // The line is typed but draw has not yet set pageEnd, so the key is
                        // ignored.
                        return;
                    }

                }
                reset();
                return;

            default:
                return;
        }
    }

    /**
     * Full-screen typed text that shares lines and the paging fields with the bubble. Pending
     * lines take precedence over messTxt, and closeOnDone lets the final clear reset phase.
     */
    public final void showText(String messTxt) {
        textMode = true;
        if (lines == null) {
            lines = DrawUtil.wrapText(messTxt, boxWidth - 15, font);
        }
        closeOnDone = true;
        GameScreen.subState = 6;
        GameScreen.phase = 2;
    }

    /**
     * Council page: the text is wrapped at 165 pixels into menuLines and drawn over the background
     * until clear.
     */
    public final static void showMenu(String councilText) {

        menuMode = true;
        closeOnDone = true;
        menuLines = DrawUtil.wrapText(councilText, 165, GameData.font);
        GameScreen.subState = 6;
        GameScreen.phase = 2;
    }

    /**
     * The toast box width is the text width rounded down to tens plus 10: 143 gives 150, 150 gives
     * 160, and null text gives 70. phase becomes 2 only when isShouldClose is set, matching clear,
     * which resets phase only then.
     */
    public final void showText(String txt, boolean isShouldClose) {
        closeOnDone = isShouldClose;
        textMode = false;
        menuMode = false;
        text = txt;
        if (text != null) {
            textWidth = GameData.font.stringWidth(text);
        } else {
            textWidth = 60;
        }
        textImageWidth = textWidth / 10 * 10 + 10;
        textPixels = new int[textImageWidth * 25];

        for (int i = 0; i < textPixels.length; i++) {
            // 半透明深色底
            textPixels[i] = 0xAA1C1C1C;
        }
        textImage = Image.createRGBImage(textPixels, textImageWidth, 25, true);

        GameScreen.subState = 6;
        if (isShouldClose) {
            GameScreen.phase = 2;
        }
        textPixels = null;
    }

    /** 绘制议事对话框、提示框及剧情文字*/
    public final void drawMessage(Graphics g) {
        g.setFont(GameData.font);
        // Mode order: council page first, then the toast when textMode is false, else full-screen
        // text.
        if (menuMode) {
            g.setFont(GameData.font);
            g.drawImage(background, 0, 0, 0);
            //字幕
            g.setColor(0xffffff);
            DrawUtil.drawScrollLines(g, menuLines, 45, 30, 210, 200);
        } else {
            if (!textMode) {
                // Centred: (screenWidth - width) >> 1 halves the free space; the box sits at y 150
                // and the text 3 pixels lower.
                g.drawImage(textImage, (GameData.screenWidth - textImageWidth) >> 1, 150, 0);
                g.setColor(0xffffff);
                g.drawRect((GameData.screenWidth - textImageWidth) >> 1, 150, textImageWidth, 25);
                g.setFont(GameData.font);
                if (null != text) {
                    DrawUtil.drawShadowText(text, (GameData.screenWidth - textWidth) >> 1, 153, 20, 0xffffff, g);
                } else {
                    // A toast without text clears after one draw.
                    clear();
                }
            } else {
                // Typed and paged as in draw, but without markers, at y 130 and 150.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                if (lineIndex == 0) {
                    DrawUtil.drawShadowText(lines[lineBase].substring(0, charIndex), 10, 130, 20, 0xffffff, g);
                } else {
                    DrawUtil.drawShadowText(lines[lineBase], 10, 130, 20, 0xffffff, g);
                    DrawUtil.drawShadowText(lines[lineBase + 1].substring(0, charIndex), 10, 150, 20, 0xffffff, g);
                }

                if (charIndex <= lines[lineBase + lineIndex].length() - 1) {
                    charIndex++;
                } else {
                    lineIndex++;
                    if ((lineIndex <= 1) && (lineBase + lineIndex <= lines.length - 1)) {
                        charIndex = 0;
                    } else {
                        lineIndex--;
                        pageEnd = true;
                    }
                }
            }

        }
    }

    /**
     * For full-screen text the key jumps to the line end, turns pages and clears after the last
     * page; for a council page or toast it clears at once.
     */
    public final void handleMessageKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM5:
            case -5:
                if (textMode && !menuMode) {
                    if (charIndex <= lines[lineBase + lineIndex].length() - 1) {
                        charIndex = lines[lineBase + lineIndex].length() - 1;
                        return;
                    }

                    if (pageEnd) {
                        pageEnd = false;

                        if (lineBase + lineIndex < lines.length - 1) {
                            lineBase = lineBase + 2;
                            lineIndex = 0;
                            charIndex = 0;
                            highlightOn = false;
                            highlightOnNext = false;
                        } else {
                            lineIndex = 0;
                            lineBase = 0;
                            charIndex = 0;
                            lines = null;
                            boxX = 40;
                            highlightOn = false;
                            highlightOnNext = false;

                            clear();
                        }
                    }
                } else {
                    clear();
                    return;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Also nulls lines, ending any story text; subState always becomes 1, and phase becomes 0 only
     * when closeOnDone is set.
     */
    public final static void clear() {
        textPixels = null;
        menuLines = null;
        text = null;
        textImage = null;
        menuMode = false;
        lines = null;
        if (closeOnDone) {
            GameScreen.phase = 0;
        }
        GameScreen.subState = 1;
    }
}
