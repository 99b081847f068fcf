/*
 * Runs the game on its own loop thread and drives the splash, title, map, battle and SMS-shop
 * screens from one set of static fields. Each frame, run calls update under the canvas lock, then
 * repaint and serviceRepaints, and paint takes the same lock. Keys arrive on the UI thread, wait
 * in keyQueue, and are handled at the start of update, so game state only changes inside the loop.
 * gameState picks the screen; on the map, phase and subState decide whether the script interpreter
 * runs, the leader walks, or an overlay takes the keys. The script ops at the end start moves,
 * scrolls, countdowns and effects and set phase to 2; tickScript and paintScript set phase back to
 * 0 when each wait ends, and the next updateMap resumes the script.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameMap;
import unnamed.MapView;

//游戏主画布: 游戏循环, 状态机, 地图, 剧本指令
public class GameScreen extends BaseCanvas implements Runnable {

	// ========== 状态 ==========
	public static int gameState;              // 顶层画面: 0 启动画面, 9 标题, 6 地图, 7 战斗, 8 回标题, 10 短信商店, 11 购买确认
	/**
	 * Most script ops that wait set phase to 2. updateMap turns phase 0 with no running event into
	 * 1.
	 */
	public static int phase;                  // 剧情阶段: 0 剧本运行, 1 自由操作, 2 等待
	public static int subState;               // 地图上的界面: 1 无, 2 对话气泡, 6 消息, 3/4/5/7 见下
	public static int storyStage;             // 剧情进度 (指令 75-79)
	public static int selectedId;             // 无人读取: GameData.init 和 clearSlot (指令) 清零
	public static int currentMap;             // 当前地图编号
	public static boolean continueFromSave;   // 从存档继续
	public static boolean itemMenuOpen;       // 一次确认即关闭气泡
	public static boolean saveAllowed;        // 此处可存档
	public static int leaderAction;           // 打开系统菜单前队长的动作
	public static int weaponLevel;            // 2: 角色2换成 /h4 形象
	public static boolean paused;             // 暂停
	public static boolean fadingIn, fadingOut;// 地图淡入淡出
	public static boolean fadeRunning;        // 淡化效果进行中
	public static int loadProgress;           // 战斗加载进度 (0-100)
	public static String[] loadingTexts;      // 加载提示
	public static String[] loadingTip;        // 当前提示 (已分行)
	public static boolean paySuccess;         // 最近一次短信结果

	// subState 的新值
	public static final int SUB_MENU = 3;     // 系统菜单
	public static final int SUB_SHOP = 4;     // 商店
	public static final int SUB_OPTION = 5;   // 选项菜单
	public static final int SUB_WORLD = 7;    // 世界地图

	// ========== 对象 ==========
	public static GameMenuScreen menuScreen;  // 系统菜单和界面绘制
	public static DialogBox messageBox;       // 对话框
	public static Sprite menuCursor;          // 战斗菜单光标
	public static Sprite effectSprite;        // 敌人状态效果
	public static Image shadowImage;          // 影子
	public static Image gantryImage;          // 选中物件上方的标记
	public static ShopPanel payMenu;          // 短信商店
	public static PurchaseDialog purchaseDialog; // 购买确认
	public static MusicPlayer music;          // 音乐
	public static GameMIDlet midlet;          // MIDlet

	// ========== 地图 ==========
	public static ScriptInterpreter script;   // 剧本解释器
	public static boolean eventActive;        // 有剧本事件在运行 (phase 0 时执行)
	/**
	 * Clamped by clampCam at the end of every map frame. Shake offsets are added only when
	 * drawing.
	 */
	public static int camX, camY;             // 镜头: 屏幕左上角的地图坐标
	public static boolean cameraFollow = true;// 镜头跟随队长
	public static int shakeX, shakeY;         // 震屏偏移
	/**
	 * tryFly switches this between 4 and 8. disableFly and resetHero put it back to 4.
	 */
	public static int walkStep = 4;           // 队长每步的像素
	public static boolean flying;             // 飞行: 不遇怪
	public static OptionMenu optionMenu;      // 选项菜单
	public static MapView worldMap;           // 世界地图
	public static BattleScreen battle;        // 当前战斗
	private static MenuCanvas menu;           // 标题菜单
	private static SplashScreen splash;       // 启动画面
	private static FadeEffect fade;           // 淡化效果
	private static TouchMapper touch;         // 触屏按钮
	private static int payReturnState;        // 短信商店关闭后回到的状态
	private static boolean versionWait;       // 剧本等待正版验证 (指令 93) 的结果
	/**
	 * -1 means the leader stands in no trigger.
	 */
	private static int lastTrigger = -1;      // 队长所在的触发区
	private static int triggerMapId = -1;     // lastTrigger 所属的地图
	private static int heldKey;               // 按住的方向键
	private static int pendingKey;            // 未处理的方向键 (短按)
	/**
	 * Filled by keyPressed on the UI thread and drained FIFO by update. Presses beyond 16 before
	 * the next drain are dropped.
	 */
	private static int[] keyQueue = new int[16]; // 按键队列, 在游戏循环中处理
	private static int keyCount;
	/**
	 * run keeps looping only while this equals its own thread. pause nulls it so the old loop ends
	 * after its current frame, and resume starts a new thread.
	 */
	private Thread thread;                    // 游戏循环线程, pause() 时为 null

	/**
	 * Builds every shared object first. resume is called last, so the loop thread never sees a
	 * half-built screen.
	 */
	public GameScreen(GameMIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		GameData.init();
		MatrixFont.getInstance().load("font");
		MusicPlayer.enabled = 1;
		music = new MusicPlayer();
		messageBox = new DialogBox();
		payMenu = new ShopPanel();
		purchaseDialog = new PurchaseDialog();
		shadowImage = DrawUtil.loadImage("/shadow.png");
		gantryImage = DrawUtil.loadImage("/gantry.png");
		menuCursor = new Sprite("/cursor.sprite", "/cursor.png");
		effectSprite = new Sprite("/effect.sprite", "/effect.png");
		UiImages.frameCorner = DrawUtil.loadImage("/ui/u11.png");
		UiImages.frameEdge = DrawUtil.loadImage("/ui/u12.png");
		loadingTexts = new String[] {
			"左软键可以打开系统菜单，查看状态、物品和心法。",
			"按7键可以查看世界地图。",
			"有些地方不能存档，记得及时存档。",
			"战斗中生命不足时，记得使用仙药。",
			"历练值可以用来学习心法。" };
		script = new ScriptInterpreter();
		// Full-screen fade used while fadeRunning is set by startMapTransition.
		fade = new FadeEffect(0, 0, screenWidth, screenHeight, false);
		touch = new TouchMapper();
		splash = new SplashScreen();
		// State 0 shows the splash until its timer runs out or any key is pressed.
		gameState = 0;
		resume();
	}

	// 游戏循环: 更新, 重绘
	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			// paint locks the same object, so a frame is never drawn while update is halfway
			// through changing state.
			synchronized (this) {
				update();
			}
			repaint();
			serviceRepaints();
			// Each frame targets 80 ms. If update and paint took 30 ms the loop sleeps 50 ms; if
			// they took 75 ms, wait is 5 and the sleep is raised to 10, so the loop always yields
			// some time.
			long wait = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	// 停止游戏循环和音乐
	public void pause() {
		// paused tells resume to restart the music that stop() cut off.
		paused = true;
		thread = null;
		music.stop();
	}

	// 继续游戏循环和音乐
	public void resume() {
		// The constructor's first resume has paused false, so nothing plays until a screen chooses
		// a track. Coming back during the splash also stays silent.
		if (paused && gameState != 0) {
			music.play(music.track);
		}
		paused = false;
		// A second resume while the loop is already running does not start another thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	private void update() {
		// Every key queued since the last frame is handled before any screen updates, in the order
		// pressed.
		while (keyCount > 0) {
			int k;
			// Taking element 0 and shifting the rest left keeps FIFO order. handleKey runs after
			// the lock is released, so keyPressed is not blocked while a key is handled.
			synchronized (keyQueue) {
				k = keyQueue[0];
				keyCount--;
				System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
			}
			handleKey(k);
		}
		// The battle object is dropped on any other screen. State 11 keeps it because
		// confirmPurchase can be entered from a battle's paid revive.
		if (gameState != 7 && gameState != 11) {
			battle = null;
		}
		switch (gameState) {
		case 0:
			// Counts frames. handleKey jumps the timer to displayTime, so a key press ends the
			// splash on this same update.
			splash.timer++;
			if (splash.timer >= splash.displayTime) {
				splash.dismiss();
				splash = null;
			}
			break;
		case 9:
			// Built lazily with the title music. handleKey drops the menu when it leaves state 9,
			// so each return to the title builds a fresh one and restarts track 0.
			if (menu == null) {
				menu = new MenuCanvas();
				music.play(0);
			}
			menu.update();
			break;
		case 6:
			updateMap();
			break;
		case 7:
			// 状态 17 时 update 只载入战斗资源, 不改 state
			battle.update();
			// Loading adds 5 per frame, so it goes from 0 to 100 in 20 frames (about 1.6 s at 80
			// ms). Keys are ignored until state leaves 17.
			if (BattleScreen.state == 17) {
				loadProgress += 5;
				if (loadProgress >= 100) {
					BattleScreen.state = 1;
				}
			}
			break;
		case 8:
			// Sets gameState to 9, so this runs only once per return.
			backToTitle();
			break;
		}
	}

	// 地图: 剧本, 队长行走, 怪物, 触发区, 镜头
	private void updateMap() {
		if (subState == SUB_OPTION && phase == 0) {
			// 选项已选定 (OptionMenu 把 phase 设为 0): 在剧本继续之前关闭, 入口什么都不显示时也关闭
			optionMenu = null;
			subState = 1;
		}
		if (versionWait) {
			// 正版验证的购买确认已关闭: 付费则继续剧本, 否则剧本停在这里
			versionWait = false;
			eventActive = paySuccess;
			phase = 0;
		}
		if (phase == 0) {
			if (eventActive) {
				// 每次执行一条指令, 直到剧本等待或结束
				while (phase == 0 && eventActive && gameState == 6) {
					script.execute(this);
					if (phase == 1) {
						eventActive = false;
					}
				}
			} else {
				// No event is pending, so the player gets control.
				phase = 1;
			}
		}
		// An instruction may have switched to battle or the title. The rest of the map update is
		// skipped for this frame.
		if (gameState != 6) {
			return;
		}
		tickScript();
		GameMap map = GameData.gameMap;
		Hero leader = GameData.heroes.length > 0 ? GameData.heroes[0] : null;
		// A held direction wins over a tap. pendingKey is cleared every frame, so a tap moves at
		// most one step.
		int dir = heldKey != 0 ? heldKey : pendingKey;
		pendingKey = 0;
		// In any other subState (dialogs, system menu, options) the leader and the monsters stand
		// still.
		switch (subState) {
		case SUB_SHOP:
			GameData.shopMenu.tick();
			break;
		case SUB_WORLD:
			worldMap.scroll(worldDir(dir), 0);
			break;
		case 1:
			if (phase == 1 && leader != null) {
				walk(leader, dir);
				for (int i = 0; i < GameData.creatures.length; i++) {
					Creature c = GameData.creatures[i];
					c.think(map.blocks);
					// Flying and hidden creatures never start a battle. The leader's hitbox is
					// tested against each creature's hit rectangle.
					if (!flying && c.visible
							&& Rect.intersects(leader.getHitbox(), new Rect(c.hitLeft, c.hitTop, c.hitWidth, c.hitHeight))) {
						encounter(i);
						// encounter has replaced the creature array and switched to battle, so
						// triggers, talk marking and the camera are skipped.
						return;
					}
				}
				checkTriggers(leader);
				findTalkTarget(leader);
			}
			break;
		}
		// Centres the leader, then clamps. With map width 480 and screen 240, a leader at x 100
		// gives -20, clamped to 0; at x 400 it gives 280, clamped to 240.
		if (leader != null && cameraFollow) {
			camX = leader.posX - (screenWidth >> 1);
			camY = leader.posY - (screenHeight >> 1);
		}
		camX = clampCam(camX, map.width, screenWidth);
		camY = clampCam(camY, map.height, screenHeight);
	}

	// 队长按方向键走一步, 撞到阻挡区或NPC则停下
	private static void walk(Hero leader, int key) {
		int dx = 0, dy = 0, action;
		// The number keys and the negative arrow codes give the same direction. Odd actions are
		// walking frames: 3 up, 1 down, 5 left, 7 right.
		switch (key) {
		case KEY_NUM2:
		case -1:
			dy = -walkStep;
			action = 3;
			break;
		case KEY_NUM8:
		case -2:
			dy = walkStep;
			action = 1;
			break;
		case KEY_NUM4:
		case -3:
			dx = -walkStep;
			action = 5;
			break;
		case KEY_NUM6:
		case -4:
			dx = walkStep;
			action = 7;
			break;
		default:
			// 站立: 偶数动作
			leader.sprite.setAction(leader.sprite.getAction() & ~1);
			return;
		}
		// The facing changes before the collision test, so the leader turns toward a blocked
		// direction even when it cannot step.
		leader.sprite.setAction(action);
		// Footprint box 20 wide and 13 high, its top-left 10 px up-left of the position plus the
		// step. At (100,200) stepping right by 4 it covers x 94..114 and y 190..203.
		Rect next = new Rect(leader.posX - 10 + dx, leader.posY - 10 + dy, 20, 13);
		GameMap map = GameData.gameMap;
		// The whole box must stay inside the map, or the step is refused.
		if (next.left < 0 || next.top < 0 || next.left + next.width > map.width || next.top + next.height > map.height) {
			return;
		}
		for (int i = 0; i < map.blocks.length; i++) {
			if (Rect.intersects(map.blocks[i], next)) {
				return;
			}
		}
		// NPCs block the leader just like the map's blocking rectangles.
		for (int i = 0; i < GameData.pickups.length; i++) {
			Pickup p = GameData.pickups[i];
			if (Rect.intersects(new Rect(p.boundsX, p.boundsY, p.boundsWidth, p.boundsHeight), next)) {
				return;
			}
		}
		leader.move(dx, dy);
	}

	// 走进触发区时运行它的入口
	private static void checkTriggers(Hero leader) {
		GameMap map = GameData.gameMap;
		int hit = -1;
		// When triggers overlap, the first one in array order wins.
		for (int i = 0; i < map.triggers.length; i++) {
			if (Rect.intersects(leader.getHitbox(), map.triggers[i])) {
				hit = i;
				break;
			}
		}
		// 刚进入地图时站在触发区里不算
		if (triggerMapId != map.mapId) {
			triggerMapId = map.mapId;
			lastTrigger = hit;
		}
		// Fires only when the trigger changes, so standing still inside one does not repeat it.
		// Leaving sets -1, so walking back in fires again, and stepping straight from one trigger
		// into another fires the second.
		if (hit != lastTrigger) {
			lastTrigger = hit;
			if (hit >= 0) {
				runEntry(map.triggerEntries[hit]);
			}
		}
	}

	// 标出队长面前可以对话的NPC
	private static Pickup findTalkTarget(Hero leader) {
		// Probes a point 20 px ahead of the facing direction: actions 4/5 give x-20, 6/7 x+20, 2/3
		// y-20, 0/1 y+20.
		int action = leader.sprite.getAction() & ~1;
		int x = leader.posX + (action == 4 ? -20 : action == 6 ? 20 : 0);
		int y = leader.posY + (action == 2 ? -20 : action == 0 ? 20 : 0);
		Pickup target = null;
		// Every highlight is cleared, then the first NPC with a positive id within 24 px of the
		// probe on both axes is marked. At most one NPC stays highlighted.
		for (int i = 0; i < GameData.pickups.length; i++) {
			Pickup p = GameData.pickups[i];
			p.highlighted = false;
			if (target == null && p.id > 0 && Math.abs(p.centerX - x) < 24 && Math.abs(p.centerY - y) < 24) {
				target = p;
				p.highlighted = true;
			}
		}
		return target;
	}

	// 运行当前地图剧本的一个入口
	public static void runEntry(int entry) {
		// Reloads the current map's bytecode on every call before jumping. The entry is cut to a
		// byte.
		script.loadBytecode(GameData.gameMap.mapId);
		script.jump((byte) entry);
		if (GameData.heroes.length > 0) {
			// Stops the leader in a standing frame before the event takes over.
			walk(GameData.heroes[0], 0);
		}
		phase = 0;
		eventActive = true;
	}

	/**
	 * Returns 1 up, 2 down, 3 left, 4 right, 0 for anything else. keyPressed uses a non-zero
	 * result to decide which keys count as held.
	 */
	private static int worldDir(int key) {
		switch (key) {
		case KEY_NUM2:
		case -1:
			return 1;
		case KEY_NUM8:
		case -2:
			return 2;
		case KEY_NUM4:
		case -3:
			return 3;
		case KEY_NUM6:
		case -4:
			return 4;
		}
		return 0;
	}

	// 碰到怪物: 同种怪物 1-3 只
	private static void encounter(int index) {
		// The touched creature is removed from the map list, so it cannot trigger again after the
		// battle. Every enemy in the fight has its id.
		Creature c = GameData.creatures[index];
		Creature[] rest = new Creature[GameData.creatures.length - 1];
		System.arraycopy(GameData.creatures, 0, rest, 0, index);
		System.arraycopy(GameData.creatures, index + 1, rest, index, rest.length - index);
		GameData.creatures = rest;
		int[] ids = new int[1 + DrawUtil.randomInt(3)];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = c.id;
		}
		startBattle(ids, 1);
	}

	/**
	 * Starts a battle against the enemy ids. delay 0 (boss) offers the paid revive on defeat; any
	 * other delay returns to the title.
	 */
	public static void startBattle(int[] ids, int delay) {
		// Saves the leader's map position for the return after the battle.
		GameData.returnX = GameData.heroes[0].posX;
		GameData.returnY = GameData.heroes[0].posY;
		walk(GameData.heroes[0], 0);
		GameData.loadEnemies();
		Enemy[] enemies = new Enemy[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Each enemy is a fresh copy of the loaded template, with its own animation from
			// /e<id>.
			enemies[i] = copyEnemy(GameData.enemyList.get(ids[i]));
			enemies[i].animator = new Sprite("/e" + ids[i] + ".sprite", "/e" + ids[i] + ".png");
		}
		GameData.enemies = enemies;
		for (int i = 0; i < GameData.heroes.length; i++) {
			Hero h = GameData.heroes[i];
			h.animator = new Sprite("/b" + h.roleId + ".sprite", "/b" + h.roleId + ".png");
		}
		// 地图精灵在战斗中释放, 战斗结束时 resetBattle 重建
		for (int i = 0; i < GameData.pickups.length; i++) {
			GameData.pickups[i].sprite = null;
		}
		for (int i = 0; i < GameData.creatures.length; i++) {
			GameData.creatures[i].sprite = null;
		}
		battle = new BattleScreen();
		// Maps whose battleBg is not positive use background 2.
		battle.setup(GameData.gameMap.battleBg > 0 ? GameData.gameMap.battleBg : 2, GameData.heroes, enemies, delay);
		// State 17 is the loading phase that update and paint show as a progress bar.
		BattleScreen.state = 17;
		loadProgress = 0;
		gameState = 7;
		music.play(2);
	}

	// 战斗会修改敌人, 所以每场战斗复制一份模板
	private static Enemy copyEnemy(Enemy template) {
		// Fields not listed here keep their defaults in the copy. The animator is assigned by
		// startBattle.
		Enemy e = new Enemy();
		e.id = template.id;
		e.name = template.name;
		e.hp = template.hp;
		e.maxHp = template.maxHp;
		e.mp = template.mp;
		e.maxMp = template.maxMp;
		e.minAttack = template.minAttack;
		e.maxAttack = template.maxAttack;
		e.defense = template.defense;
		e.level = template.level;
		e.actRate = template.actRate;
		e.facingLeft = template.facingLeft;
		e.exp = template.exp;
		e.gold = template.gold;
		e.dropGoodsId = template.dropGoodsId;
		e.dropGoodsRate = template.dropGoodsRate;
		e.dropWeaponId = template.dropWeaponId;
		e.dropWeaponRate = template.dropWeaponRate;
		e.dropArmorId = template.dropArmorId;
		e.dropArmorRate = template.dropArmorRate;
		e.skillId = template.skillId;
		e.skillRate = template.skillRate;
		e.counterRate = template.counterRate;
		e.comboRate = template.comboRate;
		e.damageReduce = template.damageReduce;
		e.defenseBonus = template.defenseBonus;
		e.elite = template.elite;
		return e;
	}

	// 回到标题: 丢弃地图和战斗, 重新载入数据
	private static void backToTitle() {
		optionMenu = null;
		if (worldMap != null) {
			worldMap.dispose();
			worldMap = null;
		}
		menuScreen = null;
		GameData.shopMenu = null;
		eventActive = false;
		fadeRunning = false;
		GameData.init();
		// 剧本留下的画面状态不带进下一局 (黑边, 状态栏, 移动, 倒计时, 飞游...)
		moves.removeAllElements();
		moveQueue.removeAllElements();
		moveWait = statusShown = effectOn = scrolling = false;
		barHeight = barTarget = countdown = shakeTicks = statusTicks = followNpc = 0;
		// The next checkTriggers sees a new map id and re-arms from the leader's position.
		lastTrigger = triggerMapId = -1;
		// Also clears flyAllowed, so fly permission does not carry into a new game.
		disableFly();
		music.stop();
		gameState = 9;
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			// Resets the clip in case the previous frame's drawing narrowed it.
			g.setClip(0, 0, screenWidth, screenHeight);
			switch (gameState) {
			case 0:
				clearScreen(g, 0);
				if (splash != null && splash.logo != null) {
					g.drawImage(splash.logo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 9:
				if (menu != null) {
					menu.paint(g);
				}
				break;
			case 6:
				paintMap(g);
				break;
			case 7:
				battle.render(g);
				if (BattleScreen.state == 17) {
					paintLoading(g);
				}
				break;
			case 10:
			case 11:
				// 短信商店和购买确认都由 payMenu 按其 mode 绘制
				if (menuScreen == null) {
					menuScreen = new GameMenuScreen();
				}
				payMenu.paint(g);
				break;
			}
		}
	}

	// 地图, 按 y 排序的人物, 剧本画面, 淡化, 上层界面
	private void paintMap(Graphics g) {
		clearScreen(g, 0);
		// The shake offsets move only the drawing. camX and camY stay as clamped.
		int x = camX + shakeX;
		int y = camY + shakeY;
		GameData.gameMap.paint(g, x, y);
		int n = GameData.heroes.length + GameData.pickups.length + GameData.creatures.length;
		Drawable[] list = new Drawable[n];
		n = 0;
		for (int i = 0; i < GameData.heroes.length; i++) {
			list[n++] = GameData.heroes[i];
		}
		for (int i = 0; i < GameData.pickups.length; i++) {
			list[n++] = GameData.pickups[i];
		}
		for (int i = 0; i < GameData.creatures.length; i++) {
			list[n++] = GameData.creatures[i];
		}
		// getHeight() 返回 y 坐标
		for (int i = 1; i < n; i++) {
			Drawable d = list[i];
			int j = i - 1;
			while (j >= 0 && list[j].getHeight() > d.getHeight()) {
				list[j + 1] = list[j];
				j--;
			}
			list[j + 1] = d;
		}
		for (int i = 0; i < n; i++) {
			list[i].draw(g, x, y);
		}
		// Layer order: script layer over the figures, then the fade, then the current overlay on
		// top.
		paintScript(g);
		if (fadeRunning) {
			fade.render(g, 1);
		}
		switch (subState) {
		case 2:
			messageBox.draw(g);
			break;
		case 6:
			messageBox.drawMessage(g);
			break;
		case SUB_MENU:
			menuScreen.render(g);
			break;
		case SUB_SHOP:
			GameData.shopMenu.render(g);
			break;
		case SUB_OPTION:
			optionMenu.paint(g);
			break;
		case SUB_WORLD:
			worldMap.paint(g, GameData.font);
			break;
		}
	}

	// 战斗加载画面: 提示和进度条
	private void paintLoading(Graphics g) {
		g.setFont(GameData.font);
		g.setColor(0xffffff);
		// Tip lines start 40 px above centre. loadingTip must be non-null whenever state 17 is
		// drawn.
		int y = (screenHeight >> 1) - 40;
		for (int i = 0; i < loadingTip.length; i++) {
			g.drawString(loadingTip[i], (screenWidth - 170) >> 1, y, 0);
			y += GameData.font.getHeight() + 2;
		}
		g.drawRect((screenWidth - 170) >> 1, screenHeight - 60, 170, 8);
		// A 170 px bar 60 px from the bottom. At progress 35 the fill is 170*35/100 = 59 px.
		g.fillRect((screenWidth - 170) >> 1, screenHeight - 60, 170 * loadProgress / 100, 8);
	}

	/**
	 * Runs on the UI thread and only records the key. Direction keys also become heldKey, so
	 * walking continues while they are held.
	 */
	protected void keyPressed(int keyCode) {
		if (worldDir(keyCode) != 0) {
			heldKey = keyCode;
		}
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = keyCode;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		// Pressing a second direction replaces heldKey, so releasing the first one does not stop
		// the walk.
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		int k = touch.keyAt(x, y);
		// -100 means no button was hit. Press plus immediate release acts as a tap: the key is
		// queued once and never stays held.
		if (k != -100) {
			keyPressed(k);
			keyReleased(k);
		}
	}

	// 在游戏循环中处理一个按键
	private void handleKey(int k) {
		switch (gameState) {
		case 0:
			// Any key ends the splash on this update.
			splash.timer = splash.displayTime;
			break;
		case 9:
			if (menu != null) {
				menu.handleKey(k);
				// The key may have started a game or opened the shop. The menu is released so the
				// next visit to the title builds a new one.
				if (gameState != 9) {
					menu = null;
				}
			}
			break;
		case 6:
			mapKey(k);
			break;
		case 7:
			if (BattleScreen.state != 17) {
				battle.onKey(k);
			}
			break;
		case 10:
			payKey(k);
			break;
		case 11:
			purchaseDialog.handleKey(k);
			break;
		}
	}

	private void mapKey(int k) {
		// An open overlay takes every key, and the leader gets none.
		switch (subState) {
		case 2:
			messageBox.handleKey(k);
			return;
		case 6:
			messageBox.handleMessageKey(k);
			return;
		case SUB_MENU:
			menuScreen.handleKeyInput(k);
			return;
		case SUB_SHOP:
			GameData.shopMenu.onKey(k);
			return;
		case SUB_OPTION:
			optionMenu.handleKey(script, k, k);
			return;
		case SUB_WORLD:
			// -7, 7, 5 and -5 close the world map and free its resources.
			if (k == -7 || k == KEY_NUM7 || k == KEY_NUM5 || k == -5) {
				worldMap.dispose();
				worldMap = null;
				subState = 1;
			} else {
				// updateMap 滚动, 与按住的键一样每帧一次
				pendingKey = k;
			}
			return;
		}
		// Keys reach the leader only when no overlay is open and the player has control.
		if (subState != 1 || phase != 1 || GameData.heroes.length == 0) {
			return;
		}
		Hero leader = GameData.heroes[0];
		switch (k) {
		case KEY_NUM5:
		case -5:
			Pickup p = findTalkTarget(leader);
			if (p != null) {
				runEntry(p.id);
			}
			break;
		// -6 stops the leader and opens the system menu on top of the map.
		case -6:
			walk(leader, 0);
			leaderAction = leader.sprite.getAction();
			// 每次新建: 构造时记下队员的动作, 菜单从第一页打开
			menuScreen = new GameMenuScreen();
			subState = SUB_MENU;
			break;
		case KEY_NUM7:
			walk(leader, 0);
			worldMap = new MapView(currentMap);
			subState = SUB_WORLD;
			break;
		case KEY_NUM9:
			tryFly();
			break;
		default:
			// Any other key becomes a one-frame tap for updateMap. Keys that are not directions
			// make walk set a standing frame.
			pendingKey = k;
			break;
		}
	}

	// 打开短信商店
	public static void openPayMenu() {
		// The right soft key (-7) returns to this state.
		payReturnState = gameState;
		payMenu.mode = 0;
		gameState = 10;
	}

	// 短信商店: 上下选择, 确定购买, 右软键返回
	private static void payKey(int k) {
		// In mode 2 a key does nothing except reset the mode to 0.
		if (payMenu.mode == 2) {
			payMenu.mode = 0;
			return;
		}
		switch (k) {
		case 50:
		case -1:
			// The cursor wraps over six items: up from 0 goes to 5, down from 5 goes to 0. Codes
			// 50, 56 and 53 are the '2', '8' and '5' keys.
			ShopPanel.cursor = (byte) (ShopPanel.cursor == 0 ? 5 : ShopPanel.cursor - 1);
			break;
		case 56:
		case -2:
			ShopPanel.cursor = (byte) ((ShopPanel.cursor + 1) % 6);
			break;
		case 53:
		case -5:
		case -6:
			confirmPurchase(ShopPanel.cursor);
			break;
		case -7:
			gameState = payReturnState;
			break;
		}
	}

	// 打开短信商店第 c 项的购买确认 (短信商店, 正版验证, 战斗失败后的复活)
	static void confirmPurchase(int c) {
		ShopPanel.cursor = (byte) c;
		// The sent count restarts at 0, so the dialog shows "0条" against the item's cost.
		// verifyVersion passes 6, so these arrays need an index 6 entry.
		payMenu.counts[c] = 0;
		payMenu.sent = payMenu.counts[c] + "条";
		payMenu.needed = payMenu.costs[c] + "条";
		purchaseDialog.show(payMenu.tabNames[c], payMenu.tabDescriptions[c], payMenu.costs[c]);
		// State 11 sends keys to purchaseDialog. update keeps the battle object alive while in it.
		gameState = 11;
	}

	// 开始游戏 (新游戏或读档)
	public static void startGame() {
		// Clears the map entities before loading or starting, so nothing from an earlier run stays
		// behind.
		GameData.pickups = new Pickup[0];
		GameData.creatures = new Creature[0];
		eventActive = false;
		subState = 1;
		cameraFollow = true;
		// A continued game restores from the record store and gets control at once. A new game
		// starts with role 1 alone and runs entry 0 of script 0.
		if (continueFromSave) {
			GameMenuScreen.loadRecords(GameData.recordStore, GameData.storeName, GameData.gameMap);
			phase = 1;
		} else {
			GameData.heroes = new Hero[0];
			joinHero(1);
			script.loadBytecode(0);
			script.jump((byte) 0);
			phase = 0;
			eventActive = true;
		}
		gameState = 6;
		music.play(1);
	}

	// 清除按键状态
	public static void resetInput() {
		// Setting keyCount to 0 empties the queue without clearing its array.
		heldKey = 0;
		pendingKey = 0;
		keyCount = 0;
	}

	// 存档记录2: 队伍 (队长另存背包, 金钱, 铂金), 末尾是否可以飞游
	public static byte[] serialize(Hero[] heroes) {
		// Layout: a count byte, then per hero a role byte, five ints, ten (byte, byte, short)
		// skill triples, five slot ints and six ints, making 105 bytes. Then 90 bag bytes, two
		// ints and a boolean (99 bytes). Three heroes give 1 + 315 + 99 = 415 bytes. deserialize
		// must read exactly this order.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(heroes.length);
			for (int i = 0; i < heroes.length; i++) {
				Hero h = heroes[i];
				out.writeByte(h.roleId);
				out.writeInt(h.level);
				out.writeInt(h.hp);
				out.writeInt(h.mp);
				out.writeInt(h.exp);
				out.writeInt(h.trainingPoints);
				for (int j = 0; j < 10; j++) {
					out.writeByte(h.skillIds[j]);
					out.writeByte(h.skillLevels[j]);
					out.writeShort(h.skillExp[j]);
				}
				for (int j = 0; j < 5; j++) {
					out.writeInt(h.skillSlotLevels[j]);
				}
				out.writeInt(h.affection);
				out.writeInt(h.weaponId);
				out.writeInt(h.armorId);
				out.writeInt(h.bootsId);
				out.writeInt(h.ringId);
				out.writeInt(h.amuletId);
			}
			// Bag, money and the special item count are stored for the leader only.
			Inventory bag = heroes[0].inventory;
			for (int r = 0; r < 3; r++) {
				for (int j = 0; j < 15; j++) {
					out.writeByte(bag.itemIds[r][j]);
					out.writeByte(bag.counts[r][j]);
				}
			}
			out.writeInt(heroes[0].money);
			out.writeInt(heroes[0].specialItemCount);
			out.writeBoolean(flyAllowed);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	// 读档记录2: 新建队伍, 每人 recalcStats 一次
	public static void deserialize(byte[] data) {
		// Reads fields in the same order serialize writes them.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			Hero[] heroes = new Hero[in.readByte()];
			// Saved hp and mp are held aside and written back after recalcStats, so the saved
			// values win over whatever recalcStats sets.
			int[] hp = new int[heroes.length];
			int[] mp = new int[heroes.length];
			for (int i = 0; i < heroes.length; i++) {
				Hero h = new Hero(in.readByte(), 0, 0);
				h.level = in.readInt();
				hp[i] = in.readInt();
				mp[i] = in.readInt();
				h.exp = in.readInt();
				h.trainingPoints = in.readInt();
				for (int j = 0; j < 10; j++) {
					h.skillIds[j] = in.readByte();
					h.skillLevels[j] = in.readByte();
					h.skillExp[j] = in.readShort();
				}
				for (int j = 0; j < 5; j++) {
					h.skillSlotLevels[j] = in.readInt();
				}
				h.affection = in.readInt();
				h.weaponId = in.readInt();
				h.armorId = in.readInt();
				h.bootsId = in.readInt();
				h.ringId = in.readInt();
				h.amuletId = in.readInt();
				// Only the leader is shown on the map after loading.
				h.visible = i == 0;
				heroes[i] = h;
			}
			Inventory bag = heroes[0].inventory;
			for (int r = 0; r < 3; r++) {
				for (int j = 0; j < 15; j++) {
					bag.itemIds[r][j] = in.readByte();
					bag.counts[r][j] = in.readByte();
				}
			}
			heroes[0].money = in.readInt();
			heroes[0].specialItemCount = in.readInt();
			flyAllowed = in.readBoolean();
			in.close();
			// 位置由 GameMap.load(byte[]) 从记录1读出, 队员都站在队长处
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].setPosition(GameData.gameMap.heroX, GameData.gameMap.heroY);
			}
			// recalcStats 读 GameData.heroes[0], 所以先换上新队伍
			GameData.heroes = heroes;
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].recalcStats();
				heroes[i].hp = hp[i];
				heroes[i].mp = mp[i];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- script ops begin ----
	// 剧本移动: kind 0 队员 (id 从1起, 0 为队长), 1 NPC (id), 2 怪物 (id 相同的全部)
	// 方向 1 上, 2 下, 3 左, 4 右; legs 依次为 (距离, 方向)
	private static class Move {
		/**
		 * leg indexes the next distance in legs; left counts pixels still to go on the current
		 * leg; speed is pixels per frame; delay counts frames before starting; face, when
		 * non-zero, is the final facing.
		 */
		int kind, id, speed, delay, face, leg, left;
		int last;                             // 最后走过的方向 (起初为最后一段的方向)
		int[] legs;
	}
	/**
	 * moves advance every map frame. moveQueue only collects entries until startMoveQueue releases
	 * them together.
	 */
	private static java.util.Vector moves = new java.util.Vector();
	private static java.util.Vector moveQueue = new java.util.Vector();
	private static boolean moveWait;          // 剧本等待移动结束
	private static int countdown;             // 剧本等待的帧数
	private static int shakeTicks;
	private static boolean scrolling;         // 镜头移向 scrollX, scrollY (左上角)
	private static int scrollX, scrollY, scrollSpeed;
	private static int followNpc;             // 镜头跟随的 NPC, 0 为不跟随
	private static boolean statusShown;
	private static int statusTicks;
	private static int barHeight, barTarget;  // 电影黑边
	private static boolean effectOn;
	private static int effectId, effectX, effectY;
	private static Image pageImage;           // 图片页
	public static boolean flyAllowed;         // 9键可以飞游
	public static boolean cleared;            // 已通关

	// 每个地图帧调用一次: 剧本移动, 镜头, 震屏, 倒计时
	public void tickScript() {
		GameMap map = GameData.gameMap;
		for (int i = 0; i < GameData.heroes.length; i++) {
			// 动作播完后回到地图形象
			if (GameData.heroes[i].hidden && GameData.heroes[i].idle) {
				GameData.heroes[i].hidden = false;
			}
		}
		// Walks backward, so removing a finished move does not skip the next one.
		for (int i = moves.size() - 1; i >= 0; i--) {
			if (stepMove((Move) moves.elementAt(i))) {
				moves.removeElementAt(i);
			}
		}
		// The wait ends only when every move has finished, including moves started without
		// waiting.
		if (moveWait && moves.isEmpty()) {
			moveWait = false;
			phase = 0;
		}
		// startCountdown(10) resumes the script on the tenth tick.
		if (countdown > 0 && --countdown == 0) {
			phase = 0;
		}
		if (shakeTicks > 0) {
			shakeTicks--;
			// Offsets from the low bits of the remaining ticks. Starting at 3 gives (3,-2),
			// (-3,2), (3,2), then (0,0) once it reaches 0.
			shakeX = (shakeTicks & 1) == 0 ? 3 : -3;
			shakeY = (shakeTicks & 2) == 0 ? 2 : -2;
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		// Free control cancels any scroll or NPC follow left by the script.
		if (phase == 1) {
			// 自由操作时镜头总是跟随队长
			cameraFollow = true;
			followNpc = 0;
			scrolling = false;
		}
		// Centres on the followed NPC. cameraFollow is false then, so updateMap does not re-centre
		// on the leader, though it still clamps.
		Pickup p = followNpc != 0 ? GameData.getPickup(followNpc) : null;
		if (p != null) {
			camX = p.centerX - (GameData.screenWidth >> 1);
			camY = p.centerY - (GameData.screenHeight >> 1);
		}
		if (scrolling) {
			int tx = clampCam(scrollX, map.width, GameData.screenWidth);
			int ty = clampCam(scrollY, map.height, GameData.screenHeight);
			// Each axis moves by at most scrollSpeed per frame toward the clamped target. camX 0
			// toward 50 at speed 20 goes 20, 40, 50.
			camX = camX < tx ? Math.min(camX + scrollSpeed, tx) : Math.max(camX - scrollSpeed, tx);
			camY = camY < ty ? Math.min(camY + scrollSpeed, ty) : Math.max(camY - scrollSpeed, ty);
			if (camX == tx && camY == ty) {
				scrolling = false;
				phase = 0;
			}
		}
		// Bars grow or shrink 4 px per frame, so reaching 40 takes 10 frames.
		if (barHeight < barTarget) {
			barHeight += 4;
		} else if (barHeight > barTarget) {
			barHeight -= 4;
		}
		if (statusTicks > 0) {
			statusTicks--;
		}
		// The picture page lasts only while the message box (subState 6) shown with it is open.
		if (pageImage != null && subState != 6) {
			pageImage = null;
		}
	}

	// 画在人物之上, 对话框之下: 黑边, 状态, 图片页, 特效
	public void paintScript(Graphics g) {
		// The page blacks out the map and sits its image with its bottom edge at y 145.
		if (pageImage != null) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.drawImage(pageImage, GameData.screenWidth >> 1, 145, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (effectOn) {
			SpriteHolder holder = SpriteHolder.getInstance();
			// The effect is placed in map coordinates and moved to screen space using the camera
			// and shake.
			holder.draw(g, effectId, 1, effectX - camX - shakeX, effectY - camY - shakeY);
			// The end is found while drawing, so the script resumes on the update after the
			// effect's last frame was shown.
			if (holder.checkFinished()) {
				effectOn = false;
				phase = 0;
			}
		}
		if (barHeight > 0) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, barHeight);
			g.fillRect(0, GameData.screenHeight - barHeight, GameData.screenWidth, barHeight);
		}
		if (statusShown || statusTicks > 0) {
			g.setFont(GameData.font);
			// One status line per hero, starting just below the top bar.
			int y = barHeight + 4;
			for (int i = 0; i < GameData.heroes.length; i++) {
				Hero h = GameData.heroes[i];
				DrawUtil.drawShadowText(h.name + " Lv" + h.level + " " + h.hp + "/" + h.maxHp + " " + h.mp + "/" + h.maxMp,
						4, y, 20, 0xffffff, g);
				y += GameData.font.getHeight() + 2;
			}
		}
	}

	private static int clampCam(int v, int mapSize, int view) {
		// A map smaller than the screen gives a negative limit, which then pins the camera at 0.
		// Map 200 with view 240: v becomes -40, then 0.
		if (v > mapSize - view) {
			v = mapSize - view;
		}
		return v < 0 ? 0 : v;
	}

	// 一帧的移动; 走完全部路段时站定并返回 true
	private static boolean stepMove(Move m) {
		if (m.delay > 0) {
			m.delay--;
			return false;
		}
		// Skips zero-length legs. A distance's sign is ignored; direction comes from the following
		// element. legs {30,4,-10,1} at speed 8 moves right 8,8,8,6, then up 8,2, then stands.
		while (m.left == 0) {
			if (m.leg >= m.legs.length) {
				// Ends facing face if given, otherwise the last direction walked.
				setLook(m.kind, m.id, standAction(m.face != 0 ? m.face : m.last));
				return true;
			}
			m.left = Math.abs(m.legs[m.leg]);
			m.leg += 2;
		}
		int dir = m.legs[m.leg - 1];
		m.last = dir;
		int step = m.left < m.speed ? m.left : m.speed;
		m.left -= step;
		// The walking frame is the standing frame for that direction plus one.
		setLook(m.kind, m.id, standAction(dir) + 1);
		moveBy(m.kind, m.id, (dir == 3 ? -step : dir == 4 ? step : 0), (dir == 1 ? -step : dir == 2 ? step : 0));
		return false;
	}

	private static Move newMove(int kind, int id, int[] legs, int speed, int delay, int face) {
		Move m = new Move();
		m.kind = kind;
		m.id = id;
		m.legs = legs;
		// Speed 0 or below falls back to 4 px per frame.
		m.speed = speed > 0 ? speed : 4;
		m.delay = delay;
		m.face = face;
		// Seeding last with the final leg's direction makes a move whose legs are all zero still
		// end facing that way.
		m.last = legs[legs.length - 1];
		return m;
	}

	private static void startMove(int kind, int id, int[] legs, int speed, boolean wait) {
		moves.addElement(newMove(kind, id, legs, speed, 0, 0));
		if (wait) {
			moveWait = true;
			phase = 2;
		}
	}

	// 站立动作: 0/1 下, 2/3 上, 4/5 左, 6/7 右 (奇数为行走)
	private static int standAction(int dir) {
		// Direction 2 and any unknown value give 0, standing facing down.
		switch (dir) {
		case 1:
			return 2;
		case 3:
			return 4;
		case 4:
			return 6;
		}
		return 0;
	}

	private static Hero hero(int id) {
		// Ids 0 and 1 both mean the leader.
		return GameData.heroes[id > 0 ? id - 1 : 0];
	}

	private static Hero heroByRole(int role) {
		for (int i = 0; i < GameData.heroes.length; i++) {
			if (GameData.heroes[i].roleId == role) {
				return GameData.heroes[i];
			}
		}
		return null;
	}

	private static void moveBy(int kind, int id, int dx, int dy) {
		if (kind == 0) {
			hero(id).move(dx, dy);
		} else if (kind == 1) {
			// An NPC id not on the map is ignored. For creatures, every one with the id moves.
			Pickup p = GameData.getPickup(id);
			if (p != null) {
				p.move(dx, dy);
			}
		} else {
			for (int i = 0; i < GameData.creatures.length; i++) {
				Creature c = GameData.creatures[i];
				if (c.id == id) {
					placeCreature(c, c.posX + dx, c.posY + dy);
				}
			}
		}
	}

	private static void placeAt(int kind, int id, int x, int y) {
		if (kind == 0) {
			hero(id).setPosition(x, y);
		} else if (kind == 1) {
			Pickup p = GameData.getPickup(id);
			if (p != null) {
				p.centerX = x;
				p.centerY = y;
			}
		} else {
			for (int i = 0; i < GameData.creatures.length; i++) {
				if (GameData.creatures[i].id == id) {
					placeCreature(GameData.creatures[i], x, y);
				}
			}
		}
	}

	private static void placeCreature(Creature c, int x, int y) {
		c.posX = x;
		c.posY = y;
		// Keeps the hit rectangle's top-left 10 px up-left of the new position. Its size stays as
		// before.
		c.hitLeft = x - 10;
		c.hitTop = y - 10;
	}

	private static void setLook(int kind, int id, int action) {
		if (kind == 0) {
			hero(id).sprite.setAction(action);
		} else if (kind == 1) {
			Pickup p = GameData.getPickup(id);
			if (p != null) {
				p.action = action;
				p.sprite.setAction(action);
			}
		} else {
			for (int i = 0; i < GameData.creatures.length; i++) {
				if (GameData.creatures[i].id == id) {
					// Creatures only store the action. No creature sprite is touched here.
					GameData.creatures[i].action = action;
				}
			}
		}
	}

	// 进入地图: 图块, 实体, 队伍站到起点 (只显示队长), 镜头跟随队长
	private static void enterMap(int id) {
		currentMap = id;
		GameData.gameMap.load(GameData.mapPath + id + ".map");
		GameData.gameMap.loadEntities();
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].setPosition(GameData.gameMap.startX, GameData.gameMap.startY);
			GameData.heroes[i].visible = i == 0;
		}
		if (GameData.heroes.length > 0) {
			GameData.heroes[0].sprite.setAction(0);
		}
		// Moves, scrolls and follows from the previous map are dropped, so they cannot act on the
		// new map's entities.
		moves.removeAllElements();
		moveQueue.removeAllElements();
		moveWait = false;
		scrolling = false;
		followNpc = 0;
		cameraFollow = true;
	}

	// 按 roleId 顺序加入队伍, 保持 heroes[r-1].roleId == r; 新队员学会本职业的初始技能
	private static Hero joinHero(int role) {
		Hero h = new Hero(role, 0, 0);
		Hero[] list = new Hero[GameData.heroes.length + 1];
		int k = 0;
		// Inserts before the first hero whose role is not lower. Roles [1,3] joined by 2 become
		// [1,2,3]. Duplicates are not checked here; recruitHero and addPartyMember check first.
		while (k < GameData.heroes.length && GameData.heroes[k].roleId < role) {
			k++;
		}
		System.arraycopy(GameData.heroes, 0, list, 0, k);
		list[k] = h;
		System.arraycopy(GameData.heroes, k, list, k + 1, GameData.heroes.length - k);
		GameData.heroes = list;
		h.addSkill(h.skillId);
		h.recalcStats();
		return h;
	}

	public static void removeNpc(byte id) {
		int n = 0;
		// Compacts the matching NPCs out in place, then copies into an array of the right size.
		// Every NPC with the id is removed.
		for (int i = 0; i < GameData.pickups.length; i++) {
			if (GameData.pickups[i].id != id) {
				GameData.pickups[n++] = GameData.pickups[i];
			}
		}
		Pickup[] list = new Pickup[n];
		System.arraycopy(GameData.pickups, 0, list, 0, n);
		GameData.pickups = list;
	}

	// 队员 role 出现在 (x, y); 不在队伍中则先入队
	public static void recruitHero(byte role, int x, int y) {
		Hero h = heroByRole(role);
		if (h == null) {
			h = joinHero(role);
		}
		h.setPosition(x, y);
		h.visible = true;
	}

	public static void showDialog(byte kind, int id, byte face, byte wave, String name, String text) {
		messageBox.open(kind, id, face, wave, name, text);
	}

	// 进入地图 id 并运行其剧本入口 0
	public static void loadMap(byte id) {
		// Same as startMapTransition, but without the fade and always from entry 0.
		enterMap(id);
		script.loadBytecode(id);
		script.jump((byte) 0);
		phase = 0;
		eventActive = true;
	}

	public static void showTextBox(String text, boolean close) {
		messageBox.showText(text, close);
	}

	public void startShake(int ticks) {
		shakeTicks = ticks;
	}

	// 镜头移到以 (x, y) 为中心, 每帧 speed 像素 (0 立即); 剧本等待到达
	public void scrollTo(int x, int y, int speed) {
		// Speed 0 or less jumps at once and does not make the script wait. In free control
		// tickScript turns leader-follow back on.
		cameraFollow = false;
		followNpc = 0;
		scrollX = x - (GameData.screenWidth >> 1);
		scrollY = y - (GameData.screenHeight >> 1);
		if (speed <= 0) {
			camX = clampCam(scrollX, GameData.gameMap.width, GameData.screenWidth);
			camY = clampCam(scrollY, GameData.gameMap.height, GameData.screenHeight);
			return;
		}
		scrollSpeed = speed;
		scrolling = true;
		phase = 2;
	}

	// npcId 0: 镜头跟随队长; 否则跟随该 id 的 NPC
	public void followHero(int npcId, boolean follow) {
		scrolling = false;
		// follow is not read.
		followNpc = npcId;
		cameraFollow = npcId == 0;
	}

	public void startMoveSimple(byte kind, byte id, int dist, byte dir, byte speed) {
		startMove(kind, id, new int[] { dist, dir }, speed, true);
	}

	// 立即平移 (id 0 队长, 否则 NPC), dir 非 0 时转向
	public void applyEntityMove(byte id, int x, int y, byte dir) {
		// x and y are offsets, not a destination.
		moveBy(id == 0 ? 0 : 1, id, x, y);
		if (dir != 0) {
			setLook(id == 0 ? 0 : 1, id, standAction(dir));
		}
	}

	public static void setEntityDir(byte id, byte dir) {
		setLook(id == 0 ? 0 : 1, id, standAction(dir));
	}

	// 获得物品: row 0 物品, 1 武器, 2 防具; 气泡一按即关
	public void openItemMenu(byte row, byte itemId) {
		Hero leader = GameData.heroes[0];
		String name;
		if (row == 0) {
			// Row 0 adds one stackable item, row 1 a weapon, and any other row armour from the
			// cloth table.
			leader.inventory.addStackable(itemId, 1);
			name = GameData.goodsTable.getGoods(itemId).name;
		} else if (row == 1) {
			leader.inventory.addWeapon(itemId);
			name = GameData.weaponTable.getWeapon(itemId).name;
		} else {
			leader.inventory.addUnique(itemId, 1);
			name = GameData.clothTable.getCloth(itemId).name;
		}
		messageBox.open((byte) 0, 1, 0, (byte) 0, leader.name, "获得" + name);
		itemMenuOpen = true;
	}

	// 剧本等待 ticks 帧
	public static void startCountdown(byte ticks) {
		// Zero or negative does not wait. A byte allows at most 127 frames, about 10 s at 80 ms.
		countdown = ticks;
		if (ticks > 0) {
			phase = 2;
		}
	}

	// 存档点: 非 0 时此处可以存档
	public static void setSaveAllowed(byte v) {
		saveAllowed = v != 0;
	}

	// 当前地图能否存档 (1 可以)
	public static void setMapSaveFlag(byte v) {
		// Changes the shared map-set entry for the current map, not just this visit.
		GameData.mapSet.get(currentMap).saveFlag = v;
	}

	// 走到 (x, y): 先横后竖, 最后朝 dir (0 不变)
	public void startPath(byte id, int x, int y, byte dir, byte speed) {
		int kind = id == 0 ? 0 : 1;
		int cx, cy;
		if (kind == 0) {
			cx = GameData.heroes[0].posX;
			cy = GameData.heroes[0].posY;
		} else {
			Pickup p = GameData.getPickup(id);
			cx = p.centerX;
			cy = p.centerY;
		}
		// Horizontal leg then vertical leg. From (100,100) to (60,130) this is {-40,3,30,2}: left
		// 40, then down 30. An NPC id must exist on the map.
		Move m = newMove(kind, id, new int[] { x - cx, x < cx ? 3 : 4, y - cy, y < cy ? 1 : 2 }, speed, 0, dir);
		moves.addElement(m);
		moveWait = true;
		phase = 2;
	}

	public void startMoveWithDir(byte kind, byte id, int dist1, byte dir1, int dist2, byte dir2, byte speed) {
		startMove(kind, id, new int[] { dist1, dir1, dist2, dir2 }, speed, true);
	}

	public void startTimedMove(byte kind, byte id, int dist1, byte dir1, int dist2, byte dir2, int dist3, byte dir3, byte speed) {
		startMove(kind, id, new int[] { dist1, dir1, dist2, dir2, dist3, dir3 }, speed, true);
	}

	// 默默入队 (不在地图上显示)
	public static void addPartyMember(byte role) {
		if (heroByRole(role) == null) {
			Hero h = joinHero(role);
			// Joins at the leader's spot, hidden.
			h.setPosition(GameData.heroes[0].posX, GameData.heroes[0].posY);
			h.visible = false;
		}
	}

	public static void removePartyMember(byte role) {
		Hero h = heroByRole(role);
		if (h == null) {
			return;
		}
		// Removes only the first hero with that role.
		Hero[] list = new Hero[GameData.heroes.length - 1];
		int n = 0;
		for (int i = 0; i < GameData.heroes.length; i++) {
			if (GameData.heroes[i] != h) {
				list[n++] = GameData.heroes[i];
			}
		}
		GameData.heroes = list;
	}

	// 怪物: 遇敌 id, 精灵 sprite, 朝向 dir, 追击区域以 (x, y) 为中心 w×h; kind 未用
	public void addEntityAt(byte kind, int id, byte sprite, byte dir, int x, int y, int w, int h) {
		Creature c = new Creature(id, sprite, x, y);
		// The chase area is w by h, centred on the spawn point.
		c.areaX = x - w / 2;
		c.areaY = y - h / 2;
		c.areaW = w;
		c.areaH = h;
		c.action = standAction(dir);
		GameMap.addCreature(c);
	}

	// NPC: id, 外形 kind, 动作 action, 位置 (x, y); b, e, h 未用
	public static void addScriptNpc(byte id, int b, byte kind, byte action, byte e, int x, int y, byte h) {
		GameMap.addPickup(GameMap.newPickup(action, kind, x, y, id));
	}

	public void setNpcAction(byte npc, byte action) {
		setLook(1, npc, action);
	}

	// 走一段; wait 为 0 时剧本不等待
	public void setPathSteps(byte kind, byte id, int dist, byte dir, byte speed, byte wait) {
		startMove(kind, id, new int[] { dist, dir }, speed, wait != 0);
	}

	public void startTimedWalk(byte kind, byte id, int dist1, byte dir1, int dist2, byte dir2, byte speed, byte wait) {
		startMove(kind, id, new int[] { dist1, dir1, dist2, dir2 }, speed, wait != 0);
	}

	public void startTimedPath(byte kind, byte id, int dist1, byte dir1, int dist2, byte dir2, int dist3, byte dir3, byte speed, byte wait) {
		startMove(kind, id, new int[] { dist1, dir1, dist2, dir2, dist3, dir3 }, speed, wait != 0);
	}

	// 队长朝 dir 走 dist 像素
	public void moveHeroTo(byte dir, byte dist) {
		// Uses the current walkStep as speed, so the walk is twice as fast while flying.
		startMove(0, 0, new int[] { dist, dir }, walkStep, true);
	}

	// 逐级升到 level
	public static void setPartyLevel(byte hero, byte level) {
		Hero h = heroByRole(hero);
		// hero is a role id. levelUp runs once per level gained.
		while (h.level < level) {
			h.level++;
			h.levelUp();
		}
	}

	public void showStatus() {
		statusShown = true;
	}

	public void hideStatus() {
		statusShown = false;
		statusTicks = 0;
	}

	public void flashStatus() {
		// 40 frames is about 3.2 s at the 80 ms frame rate.
		statusTicks = 40;
	}

	// 选项用逗号分隔, 选中后跳到对应的入口
	public void initTeleport(String labels, String entries) {
		optionMenu = new OptionMenu(DrawUtil.split(labels, ","), DrawUtil.split(entries, ","));
		if (menuScreen == null) {
			menuScreen = new GameMenuScreen();
		}
		subState = SUB_OPTION;
		phase = 2;
	}

	// 删除 id 相同的怪物
	public static void removeEntity(int id) {
		int n = 0;
		// Every monster with the id is removed, not just the first.
		for (int i = 0; i < GameData.creatures.length; i++) {
			if (GameData.creatures[i].id != id) {
				GameData.creatures[n++] = GameData.creatures[i];
			}
		}
		Creature[] list = new Creature[n];
		System.arraycopy(GameData.creatures, 0, list, 0, n);
		GameData.creatures = list;
	}

	public static void hideEntity(int id) {
		for (int i = 0; i < GameData.creatures.length; i++) {
			if (GameData.creatures[i].id == id) {
				// Hidden monsters stay in the list, but updateMap never starts a battle with them.
				GameData.creatures[i].visible = false;
			}
		}
	}

	// 排队的移动: 实体, 延迟帧数 delay, 一段 (dist, dir), 速度 speed, 结束朝向 face
	public void addQueueEntry(byte kind, byte id, byte delay, int dist, byte dir, byte speed, byte face) {
		moveQueue.addElement(newMove(kind, id, new int[] { dist, dir }, speed, delay, face));
	}

	public void startMoveQueue() {
		// Every queued move starts on the same frame, and the script waits until all have
		// finished.
		for (int i = 0; i < moveQueue.size(); i++) {
			moves.addElement(moveQueue.elementAt(i));
		}
		moveQueue.removeAllElements();
		moveWait = true;
		phase = 2;
	}

	// 淡入新地图, 继续运行其剧本入口 entry
	public void startMapTransition(byte map, byte entry) {
		enterMap(map);
		// Sets fadeRunning, so paintMap draws the fade over the new map.
		fadeRunning = true;
		script.loadBytecode(map);
		script.jump(entry);
		phase = 0;
		eventActive = true;
	}

	public static void spawnEnemy(byte id) {
		// Delay 1: defeat returns to the title.
		startBattle(new int[] { id }, 1);
	}

	public void spawnBoss(byte id) {
		// Delay 0: defeat offers the paid revive.
		startBattle(new int[] { id }, 0);
	}

	public static void openShop(byte type, byte variant) {
		menuScreen = new GameMenuScreen();
		GameData.shopMenu = new ShopMenu();
		GameData.shopMenu.open(type, variant);
		subState = SUB_SHOP;
		phase = 2;
	}

	// 全队获得经验, 够了就逐级升级
	public static void addExp(int exp) {
		for (int i = 0; i < GameData.heroes.length; i++) {
			Hero h = GameData.heroes[i];
			h.exp += exp;
			// Repeats while the remaining exp still reaches nextExp, reading nextExp again on each
			// pass. 120 exp against 50 levels twice and keeps 20 if nextExp stays 50.
			while (h.exp >= h.nextExp) {
				h.exp -= h.nextExp;
				h.level++;
				h.levelUp();
			}
		}
	}

	// 金钱
	public static void applyBattleReward(int money) {
		GameData.heroes[0].money += money;
	}

	// 全队历练值
	public static void addPartyBonus(byte v) {
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].trainingPoints += v;
		}
	}

	// 放到 (x, y) 并朝 dir (0 不变); kind 为实体类别
	public static void updateEntityPos(int kind, int id, int x, int y, int dir) {
		placeAt(kind, id, x, y);
		if (dir != 0) {
			setLook(kind, id, standAction(dir));
		}
	}

	// 9键: 允许时切换飞游 (不遇敌, 走得快)
	public static void tryFly() {
		if (flyAllowed) {
			// Does nothing until enableFly. Each press toggles between 8 px steps without
			// encounters and normal 4 px steps.
			flying = !flying;
			walkStep = flying ? 8 : 4;
		}
	}

	public static void disableFly() {
		flying = false;
		flyAllowed = false;
		walkStep = 4;
	}

	// 允许飞游
	public static void enableFly() {
		flyAllowed = true;
	}

	// 队长恢复步行和地图形象
	public static void resetHero() {
		flying = false;
		walkStep = 4;
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].hidden = false;
			GameData.heroes[i].idle = true;
		}
	}

	// 任务提示: 运行剧本 100 中与剧情进度同号的入口
	public static void showQuestHint() {
		script.loadBytecode(100);
		// The story stage is cut to a byte to pick the entry.
		script.jump((byte) storyStage);
		phase = 0;
		eventActive = true;
	}

	public static void placeNpc(int x, int y, byte id, byte dir) {
		placeAt(1, id, x, y);
		if (dir != 0) {
			setLook(1, id, standAction(dir));
		}
	}

	public static void clearSlot() {
		selectedId = 0;
	}

	// 队员 role 换用 /h<look> 形象
	public static void swapHeroSprite(byte role, byte look) {
		Hero h = heroByRole(role);
		// Keeps the current action, so the hero does not snap to a new pose.
		int action = h.sprite.getAction();
		h.sprite = new Sprite("/h" + look + ".sprite", "/h" + look + ".png");
		h.sprite.setAction(action);
	}

	// weaponLevel = level; 角色2在 2 级时用 /h4, 否则用自己的形象
	public static void setHeroSprite(byte role, byte level) {
		weaponLevel = level;
		// Role 2 at level 2 gets /h4; role 2 at other levels gets /h2; role 3 always gets /h3.
		swapHeroSprite(role, (byte) (role == 2 && level == 2 ? 4 : role));
	}

	public static void startScene(String text) {
		messageBox.showText(text);
	}

	// 图片页 /page<pic>.png, 下方一行文字, 按键关闭
	public void showPage(byte pic, String text) {
		// tickScript drops the image once the message box closes.
		pageImage = DrawUtil.loadImage("/page" + pic + ".png");
		messageBox.showText(text, true);
	}

	// 队员 (从1起) 播放战斗动作, 剧本等待播完
	public static void setHeroAction(byte hero, byte action) {
		// hero is 1-based. tickScript shows the map figure again once the hero is idle.
		Hero h = GameData.heroes[hero - 1];
		if (h.animator == null) {
			h.animator = new Sprite("/b" + h.roleId + ".sprite", "/b" + h.roleId + ".png");
		}
		h.hidden = true;
		h.idle = false;
		h.animator.setAction(action);
		phase = 2;
	}

	// NPC 走到 (x, y) 后朝 dir
	public void moveNpc(byte id, int x, int y, byte dir) {
		startPath(id, x, y, dir, (byte) 4);
	}

	public void blackBarsOn() {
		barTarget = 40;
	}

	public void blackBarsOff() {
		barTarget = 0;
	}

	// 在队长位置偏移 (x, y) 处播放 /spr<id>, 剧本等待播完
	public void showEffect(byte id, byte x, byte y) {
		effectId = id;
		// The position is fixed at call time in map coordinates. It does not follow the leader
		// afterwards.
		effectX = GameData.heroes[0].posX + x;
		effectY = GameData.heroes[0].posY + y;
		effectOn = true;
		phase = 2;
	}

	// 队员 role 学会技能 skillId
	public static void applyHeroSetting(byte role, byte skillId) {
		heroByRole(role).addSkill(skillId);
	}

	// 全队回满
	public void restoreState() {
		for (int i = 0; i < GameData.heroes.length; i++) {
			GameData.heroes[i].hp = GameData.heroes[i].maxHp;
			GameData.heroes[i].mp = GameData.heroes[i].maxMp;
		}
	}

	// NPC id 换成外形 kind
	public static void setNpcFlag(byte id, byte kind) {
		Pickup old = GameData.getPickup(id);
		// Replaces the NPC object with one of the new kind, keeping its action, position and id.
		Pickup p = GameMap.newPickup(old.action, kind, old.centerX, old.centerY, id);
		for (int i = 0; i < GameData.pickups.length; i++) {
			if (GameData.pickups[i] == old) {
				GameData.pickups[i] = p;
			}
		}
	}

	public static void setTitleFlag() {
		cleared = true;
	}

	public static void showTip(String text) {
		DialogBox.showMenu(text);
	}

	// 正版验证: 短信商店第6项的购买确认 (同 BattleScreen 的复活), 剧本等待结果, 未付费则停在这里
	public static void verifyVersion() {
		confirmPurchase(6);
		phase = 2;
		// confirmPurchase has left the map screen. When the game returns to state 6, updateMap
		// reads versionWait and resumes the script only if paySuccess is set.
		versionWait = true;
	}
	// ---- script ops end ----
}
