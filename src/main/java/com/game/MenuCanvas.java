/*
 * Runs the title screen as a small state machine driven by the state byte: 0 plays an intro
 * animation, 1 is the six-icon main menu with two walking characters, 2 is help, 3 is about, 4 is
 * sound settings and 6 is a two-page exit prompt. handleKey changes state and menu selection,
 * update advances the intro and character animation each frame, and paint draws whatever the
 * current state needs. Help and about share textLines, which handleKey fills before switching
 * state. Starting or continuing a game calls releaseResources, after which the canvas's images and
 * sprites are gone.
 */
package com.game;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 主菜单画布 - 负责游戏主菜单的显示和交互
 * 包括开始游戏、继续游戏、帮助、关于、设置等功能
 */
public final class MenuCanvas extends BaseCanvas {

    // ========== 资源 ==========
    private Image[] images;                    // 图片资源数组
    private Image[][] menuIcons;               // 菜单图标 [菜单项][0=未选中, 1=选中]
    private Sprite[] heroSprites;              // 角色精灵
    private Sprite lightSprite;                // 灯光特效精灵
    private Random random;                     // 随机数生成器

    // ========== 控制变量 ==========
    private byte state;                        // 当前状态
    /**
     * Kept within 0..5 by the left/right keys, which wrap around; the constructor sets it to 1
     * when a saved record exists so that item is preselected.
     */
    private byte menuIndex;                   // 当前选中的菜单项
    /**
     * Limited to 0..2 by the help keys; each step moves the text up by 140 pixels, the height of
     * the help clip area.
     */
    private int helpScroll;                    // 帮助页面滚动位置
    /**
     * Rebuilt by handleKey each time help or about is opened; paint in states 2 and 3 draws from
     * it.
     */
    private String[] textLines;               // 帮助/关于文本行数组
    /**
     * Reset to 0 whenever state 6 is entered; only handleSoftKey moves it from 0 to 1.
     */
    private byte exitChoice;                  // 退出确认页（0=第一页, 1=第二页）

    // ========== 文本内容 ==========
    public static String controlsText;        // 操作说明文本
    private String aboutText = "关于\n金龟钓婿之秘宝奇缘\n版本号：1.0.0\n开发商:星辰软件\n联系方式:support@studio.example ";
    private String soundText = "";             // 音效状态文本

    // ========== 精灵位置 ==========
    private int[] spriteX;                     // 精灵X坐标数组
    private int spriteY;                       // 精灵Y坐标

    // ========== 背景层位置 ==========
    private int layer1X, layer1Y;             // 第一层背景位置
    private int layer2X, layer2Y;             // 第二层背景位置
    private int sunX, sunY;                   // 太阳位置
    private int flagX, flagY;                  // 旗子位置
    private int lightX, lightY;               // 灯光精灵绘制位置

    // ========== 动画控制 ==========
    private int frameCounter;                  // 帧计数器
    /**
     * Runs 0..4; 4 marks the intro as finished, which enables keys in handleKey and the blinking
     * hint in paint.
     */
    private byte phase;                        // 动画阶段
    private int phaseTimer;                    // 阶段计时器
    private byte activeSpriteIndex;            // 当前激活的精灵索引
    private Sprite[] activeSprites;            // 活动精灵数组
    private int subTimer;                      // 子阶段计时器
    /**
     * Cycles 0 (walk in), 1 (pause), 2 (walk out) and back to 0 with a new random pair.
     */
    private byte subPhase;                    // 子阶段（入场/等待/退场）

    private Image[] exitImages;                // 退出确认图片

    // ========== 初始化 ==========

    /**
     * 构造函数 - 初始化主菜单画布
     */
    public MenuCanvas() {
        random = new Random();
        state = 0;

        // 加载灯光精灵
        lightSprite = new Sprite("/light.sprite", "/light.png");

        // 加载菜单图片资源
        images = new Image[22];
        // 检查是否有存档，如果有则默认选中"继续游戏"
        if (GameMenuScreen.hasRecords(GameData.recordStore, GameData.storeName)) {
            // With no record the field keeps its default 0, the first item.
            menuIndex = 1;
        }
        // Loads /m_0.png through /m_21.png; the rest of the class refers to these by fixed index.
        for (int i = 0; i < images.length; i++) {
            images[i] = DrawUtil.loadImage("/m_" + i + ".png");
        }

        // 加载角色精灵
        heroSprites = new Sprite[6];
        heroSprites[0] = new Sprite("/h1.sprite", "/h1.png");
        heroSprites[1] = new Sprite("/h2.sprite", "/h2.png");
        heroSprites[2] = new Sprite("/h4.sprite", "/h4.png");
        heroSprites[3] = new Sprite("/n3.sprite", "/n3.png");
        heroSprites[4] = new Sprite("/n4.sprite", "/n4.png");
        heroSprites[5] = new Sprite("/n5.sprite", "/n5.png");

        // 设置所有精灵的初始动作
        for (int i = 0; i < heroSprites.length; i++) {
            // update uses action 5 while a pair is walking and action 0 while it stands in the
            // middle.
            heroSprites[i].setAction(5);
        }

        // 初始化活动精灵数组
        activeSprites = new Sprite[2];
        activeSprites[0] = heroSprites[0];
        activeSprites[1] = heroSprites[1];

        // 初始化精灵位置
        spriteX = new int[2];
        // Both sprites start just past the right edge, the second one 20 pixels further out.
        spriteX[0] = GameData.screenWidth;
        spriteX[1] = GameData.screenWidth + 20;
        spriteY = GameData.screenHeight - 50;

        // 初始化菜单图标
        menuIcons = new Image[6][2];
        menuIcons[0][0] = images[13];
        menuIcons[0][1] = images[9];   // 开始游戏
        menuIcons[1][0] = images[12];
        menuIcons[1][1] = images[4];   // 继续游戏
        menuIcons[2][0] = images[10];
        menuIcons[2][1] = images[2];   // 帮助
        menuIcons[3][0] = images[11];
        menuIcons[3][1] = images[3];   // 关于
        menuIcons[4][0] = images[14];
        menuIcons[4][1] = images[18];  // 设置
        menuIcons[5][0] = images[15];
        menuIcons[5][1] = images[19];  // 退出

        // 初始化背景层位置
        layer1X = -images[6].getWidth();
        layer1Y = GameData.screenHeight >> 1;
        layer2X = GameData.screenWidth;
        layer2Y = GameData.screenHeight >> 1;
        sunX = GameData.screenWidth >> 1;
        sunY = GameData.screenHeight;
        flagX = GameData.screenWidth >> 1;
        // Starts above the top by the flag image's width; phase 3 lowers it into view.
        flagY = -images[16].getWidth();
        lightX = GameData.screenWidth >> 1;
        // Three quarters of the height, e.g. a 320-pixel screen gives (320 >> 2) * 3 = 240.
        lightY = (GameData.screenHeight >> 2) * 3;

        // 加载操作说明文本
        controlsText = "方向键上(或2键):菜单指令向上/角色向上移动\n" +
                "方向键下(或8键):菜单指令向下/角色向下移动\n" +
                "方向键左(或4键):菜单指令向左/角色向左移\n" +
                "方向键右(或6键):菜单指令向右/角色向右移动\n" +
                "方向键中(或5键):确定/对话/开启宝箱\n" +
                "9键:山魈飞游\n7键:查看世界地图\n" +
                "左软键:确定/游戏中调出系统菜单\n" +
                "右软键:返回";

        GameScreen.resetInput();
    }

    // ========== 输入处理 ==========
    /**
     * 处理按键事件
     * @param keyCode 按键码
     */
    public final void handleKey(int keyCode) {
        // Only states 0, 1, 2, 3, 4 and 6 react; any other key in a state is ignored by falling
        // through to break.
        switch (state) {
            case 0:
                // 开场动画结束后，任意键进入主菜单
                if (phase >= 4) {
                    state = 1;
                    // Moves the flag to 60 so the menu row drawn at flagY + 6 sits at 66.
                    flagY = 60;
                }
                break;

            case 1:
                // 主菜单状态 - 处理菜单导航
                switch (keyCode) {
                    case -7: // 右软键
                        state = 1;
                        return;

                    case KEY_NUM2: // 向上
                    case -1: // 上方向键
                        return;

                    case KEY_NUM8: // 向下
                    case -2:
                        return;

                    case KEY_NUM4: // 向左
                    case -3:
                        // Left from item 0 wraps to item 5.
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 5;
                        }
                        return;

                    case KEY_NUM6: // 向右
                    case -4:
                        // Right from item 5 wraps to item 0.
                        menuIndex++;
                        if (menuIndex > 5) {
                            menuIndex = 0;
                        }
                        return;

                    case KEY_NUM5: // 确定
                    case -5:
                        // 根据选中的菜单项执行相应操作
                        switch (menuIndex) {
                            case 0: // 开始游戏
                                // The game is started first and only then are this canvas's
                                // resources dropped.
                                GameScreen.startGame();
                                releaseResources();
                                return;

                            case 1: // 继续游戏
                                // 检查是否有存档
                                if (GameMenuScreen.hasRecords(GameData.recordStore, GameData.storeName)) {
                                    GameData.loadGame();
                                    releaseResources();
                                }
                                return;

                            case 2: // 帮助
                                // Wrap width leaves 20 pixels on each side, matching the x of 20
                                // used when the lines are drawn.
                                textLines = DrawUtil.wrapText(controlsText, GameData.screenWidth - 40);
                                state = 2;
                                return;

                            case 3: // 关于
                                textLines = DrawUtil.wrapText(aboutText, GameData.screenWidth - 40, GameData.font);
                                state = 3;
                                return;

                            case 4: // 设置
                                // The label is set from the current flag so the page opens showing
                                // the live setting.
                                if (MusicPlayer.enabled == 1) {
                                    soundText = "声音：开 ";
                                } else {
                                    soundText = "声音：关 ";
                                }
                                state = 4;
                                return;

                            case 5: // 退出
                                // 退出游戏
                                try {
                                    // A failure in destroyApp is only printed, so notifyDestroyed
                                    // still runs and the application ends.
                                    GameScreen.midlet.destroyApp(true);
                                } catch (MIDletStateChangeException e) {
                                    e.printStackTrace();
                                }
                                GameScreen.midlet.notifyDestroyed();
                                return;

                            case 6: // 退出确认
                                // 加载退出确认图片
                                exitImages = new Image[5];
                                for (int i = 0; i < exitImages.length; i++) {
                                    exitImages[i] = DrawUtil.loadImage("/logo/a_" + i + ".png");
                                }
                                state = 6;
                                exitChoice = 0;
                                return;
                        }

                }
                break;

            case 2:
                // 帮助页面状态
                switch (keyCode) {
                    case KEY_NUM2: // 向上
                    case -1:
                        // Stops at the first page; with helpScroll at 0 the key has no effect.
                        if (helpScroll > 0) {
                            helpScroll--;
                        }
                        return;

                    case KEY_NUM8: // 向下
                    case -2:
                        // Caps at 2, allowing three pages of 140 pixels regardless of how many
                        // lines were wrapped.
                        if (helpScroll < 2) {
                            helpScroll++;
                        }
                        return;

                    case -7: // 右软键
                        state = 1;
                        return;
                }
                break;

            case 3:
                // 关于页面状态
                switch (keyCode) {
                    case -7: // 右软键
                        state = 1;
                        return;
                }
                break;

            case 4:
                // 设置页面状态
                switch (keyCode) {
                    case KEY_NUM5: // 确定
                    case -5:
                    // The left soft key toggles sound as well as the select keys.
                    case -6:
                        // 切换声音开关
                        if (MusicPlayer.enabled == 1) {
                            MusicPlayer.enabled = 0;
                            GameScreen.music.stop();  // 停止音乐
                            soundText = "声音：关";
                        } else {
                            MusicPlayer.enabled = 1;
                            GameScreen.music.play(0);  // 开始音乐
                            soundText = "声音：开";
                        }
                        return;

                    case -7: // 右软键
                        state = 1;
                        return;
                }
                break;

            case 6:
                // 退出确认状态
                handleSoftKey(keyCode);
                break;
        }
    }

    // ========== 游戏主循环 ==========
    /**
     * 更新游戏逻辑
     */
    public final void update() {
        // Only the intro and the main menu animate; the other states stay static between key
        // presses.
        switch (state) {
            case 0:
                // 开场动画
                frameCounter++;
                phaseTimer++;
                switch (phase) {
                    case 0: // 阶段0：太阳上升
                        // The step grows each frame: after frames 1, 2 and 3 the sun has risen 8,
                        // 24 and 48 pixels, i.e. 4n(n+1) after n frames.
                        sunY -= 8 * phaseTimer;
                        // Clamps the sun at the flag image's height before moving to phase 1.
                        if (sunY < images[16].getHeight()) {
                            sunY = images[16].getHeight();
                            phase = 1;
                            phaseTimer = 0;
                        }
                        break;

                    case 1: // 阶段1：第一层背景向右移动
                        // phaseTimer >> 1 makes the speed grow every second frame: timer 1 moves
                        // 0, timers 2 and 3 move 10, timer 4 moves 20.
                        layer1X += 10 * (phaseTimer >> 1);
                        if (layer1X > 0) {
                            layer1X = 0;
                            phase = 2;
                            phaseTimer = 0;
                        }
                        break;

                    case 2: // 阶段2：第二层背景向左移动
                        layer2X -= 10 * (phaseTimer >> 1);
                        // Stops when the layer's right edge lines up with the screen's right edge.
                        if (layer2X < GameData.screenWidth - images[7].getWidth()) {
                            layer2X = GameData.screenWidth - images[7].getWidth();
                            phase = 3;
                        }
                        break;

                    case 3: // 阶段3：旗子下降
                        // phaseTimer is not reset on entering this phase, so the drop starts at
                        // the speed reached at the end of phase 2.
                        flagY += 10 * (phaseTimer >> 1);
                        if (flagY > 0) {
                            // Once the flag passes y 0 it is set to 10, which is its resting place
                            // for the rest of the intro.
                            flagY = 10;
                            phase = 4;
                        }
                        break;
                }
                // 更新灯光特效
                if (phase >= 3) {
                    // The light starts animating at phase 3, the same point from which paint draws
                    // it.
                    lightSprite.nextFrame();
                }
                break;

            case 1:
                // 主菜单 - 角色动画
                switch (subPhase) {
                    case 0: // 入场
                        spriteX[0] -= 5;
                        spriteX[1] -= 5;
                        // The first sprite stops at 15 pixels left of centre and the second is
                        // snapped to 15 right of centre, 30 apart.
                        if (spriteX[0] < (GameData.screenWidth >> 1) - 15) {
                            spriteX[0] = (GameData.screenWidth >> 1) - 15;
                            spriteX[1] = (GameData.screenWidth >> 1) + 15;
                            activeSprites[0].setAction(0);  // 切换到动作0
                            activeSprites[1].setAction(0);
                            subPhase = 1;
                        }
                        break;

                    case 1: // 等待
                        subTimer++;
                        // The pair stands still for 20 update calls before walking off.
                        if (subTimer == 20) {
                            subPhase = 2;
                            activeSprites[0].setAction(5);  // 切回动作5
                            activeSprites[1].setAction(5);
                            subTimer = 0;
                        }
                        break;

                    case 2: // 退场
                        spriteX[0] -= 5;
                        spriteX[1] -= 5;
                        // Once the first sprite is more than 50 pixels off the left edge, the pair
                        // restarts from the right.
                        if (spriteX[0] < -50) {
                            // 随机切换角色
                            subPhase = 0;
                            spriteX[0] = GameData.screenWidth;
                            spriteX[1] = GameData.screenWidth + 30;
                            // nextInt() can be negative and Java's % keeps the sign of the
                            // dividend, so the remainder lies in -4..4 and abs gives 0..4. The
                            // pair then uses indices up to 4 and 5, the last of the six sprites.
                            activeSpriteIndex = (byte) Math.abs(random.nextInt() % 5);
                            activeSprites[0] = heroSprites[activeSpriteIndex];
                            activeSprites[1] = heroSprites[activeSpriteIndex + 1];
                        }
                        break;
                }
                // Frames advance in every subPhase, so the sprites animate while walking and while
                // standing.
                activeSprites[0].nextFrame();
                activeSprites[1].nextFrame();
                break;
        }
    }

    // ========== 绘图 ==========

    /**
     * 绘制画布内容
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // 动画画面
                // 1. 绘制天空背景
                g.drawImage(images[5], 0, 0, 0);
                // 2. 绘制太阳
                g.drawImage(images[8], sunX, sunY, Graphics.HCENTER | Graphics.TOP);
                // 3. 绘制背景层
                g.drawImage(images[6], layer1X, layer1Y, 0);
                g.drawImage(images[7], layer2X, layer2Y, 0);
                // 4. 绘制旗子
                g.drawImage(images[16], flagX, flagY, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(images[0], flagX, flagY, Graphics.HCENTER | Graphics.TOP);
                // 5. 绘制灯光特效
                if (phase >= 3) {
                    lightSprite.paint(g, lightX, lightY - 17);
                }
                // 6. 绘制底部提示（闪烁效果）
                if (phase >= 4 && frameCounter % 5 < 3) {
                    g.drawImage(images[1], GameData.screenWidth >> 1, GameData.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;

            case 1:
                // 主菜单画面
                // 1. 绘制天空背景
                g.drawImage(images[5], 0, 0, 0);
                // The icon row sits 6 pixels below the flag's top.
                int menuY = flagY + 6;
                // 2. 绘制旗子
                g.drawImage(images[16], flagX, flagY, Graphics.HCENTER | Graphics.TOP);
                // 3. 绘制菜单图标
                for (int i = 0; i < 6; i++) {
                    if (menuIndex < 6) {
                        if (menuIndex == i) {
                            // 选中状态
                            g.drawImage(menuIcons[i][1], 24 + i * 33, menuY, 0);
                        } else {
                            // 未选中状态
                            g.drawImage(menuIcons[i][0], 24 + i * 33, menuY, 0);
                        }
                    } else if (menuIndex == i + 1) {
                        // 选中项不小于6时图标索引后移一位
                        g.drawImage(menuIcons[i + 1][1], 24 + i * 33, menuY, 0);
                    } else {
                        g.drawImage(menuIcons[i + 1][0], 24 + i * 33, menuY, 0);
                    }
                }
                // 4. 绘制角色
                activeSprites[0].paint(g, spriteX[0], spriteY);
                activeSprites[1].paint(g, spriteX[1], spriteY);
                // 5. 绘制底部提示
                g.drawImage(images[17], GameData.screenWidth >> 1, GameData.screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 2:
                // 帮助页面
                g.drawImage(images[5], 0, 0, 0);
                g.setColor(0xffffff);
                DrawUtil.drawText(g, "游戏帮助", GameData.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                DrawUtil.drawText(g, "返回", GameData.screenWidth, GameData.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                // 设置裁剪区域
                g.setClip(20, GameData.panelY + 28, 210, 140);
                for (int i = 0; i < textLines.length; i++) {
                    DrawUtil.drawText(g, textLines[i], 20, GameData.panelY + 47 + i * 17 - helpScroll * 140, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Restores the full-screen clip so later drawing is not confined to the help box.
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                break;

            case 3:
                // 关于页面
                g.drawImage(images[5], 0, 0, 0);
                g.setColor(0xffffff);
                DrawUtil.drawText(g, "关于", GameData.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                DrawUtil.drawText(g, "返回", GameData.screenWidth, GameData.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                for (int i = 0; i < textLines.length; i++) {
                    // About text is unclipped and fixed, 20 pixels per line, with no scrolling.
                    DrawUtil.drawText(g, textLines[i], 20, GameData.panelY + 75 + i * 20, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            case 4:
                // 设置页面
                g.drawImage(images[5], 0, 0, 0);
                g.setColor(0xffffff);
                DrawUtil.drawText(g, "游戏设置", GameData.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                DrawUtil.drawText(g, "返回", GameData.screenWidth, GameData.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                // Subtraction binds tighter than >>, so x is (screenWidth - textWidth) / 2, e.g.
                // 240 and 80 give 80, centring the label.
                DrawUtil.drawText(g, soundText, GameData.screenWidth - GameData.font.stringWidth(soundText) >> 1, GameData.panelY + 100, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 6:
                // 退出确认页面
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                // Page 0 draws text plus exitImages 0 and 1; page 1 draws exitImages 4, 3 and 2.
                switch (exitChoice) {
                    case 0: // 确认退出
                        g.setColor(0xffffff);
                        g.setFont(GameData.font);
                        g.drawString("确认退出?", GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawImage(exitImages[0], 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(exitImages[1], GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        break;

                    case 1: // 第二页
                        g.drawImage(exitImages[4], GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(exitImages[3], 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(exitImages[2], GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                }
                break;
        }
    }

    // ========== 软键处理 ==========
    /**
     * 处理软键事件（用于退出确认）
     */
    private void handleSoftKey(int keyCode) {
        // The right soft key moves forward through the pages; the left soft key and the select key
        // act as the other choice on each page.
        switch (keyCode) {
            case -7:  // 右软键
                switch (exitChoice) {
                    case 0: // 进入第二页
                        exitChoice = 1;
                        return;

                    case 1: // 退出游戏
                        try {
                            GameScreen.midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        GameScreen.midlet.notifyDestroyed();
                        return;

                    default:
                        return;
                }

            case -6:  // 左软键
            case -5:
                switch (exitChoice) {
                    // Returning to the menu drops the exit images; case 6 of the select handler
                    // loads them again on the next entry.
                    case 0: // 返回主菜单
                        state = 1;
                        for (int i = 0; i < exitImages.length; i++) {
                            exitImages[i] = null;
                        }
                        exitImages = null;
                        return;

                    case 1: // 打开链接后退出游戏
                        try {
                            // The request for GameData.homeUrl is made first; a failure is only
                            // printed and the application still shuts down.
                            GameScreen.midlet.platformRequest(GameData.homeUrl);
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            GameScreen.midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        GameScreen.midlet.notifyDestroyed();
                        return;

                    default:
                        return;
                }
        }
    }

    /**
     * 释放资源
     */
    private void releaseResources() {
        // Must run only when leaving this canvas, because update and paint read images and sprites
        // that are set to null here.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        for (int i = 0; i < heroSprites.length; i++) {
            // Each sprite's own release runs before the reference is dropped.
            heroSprites[i].release();  // 执行精灵的清理操作
            heroSprites[i] = null;
        }
        heroSprites = null;
        lightSprite = null;
        menuIcons = null;
        random = null;
        activeSprites = null;
        // Asks the VM to collect the freed images and sprites right away.
        System.gc();
    }
}
