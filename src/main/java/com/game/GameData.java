/*
 * Holds the game's global state as static fields and loads the data tables from resources. init
 * must run first: it reads the weapon records from /weapon.bin, has each other table load itself,
 * replaces the entity arrays with empty ones and sets the starting GameScreen values. loadEnemies
 * reads the enemy records lazily into enemyList, and releaseEnemies drops them, after which the
 * next loadEnemies reads the file again. Creature and Pickup read the entity arrays when they
 * share sprites, and read the screen size for culling.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.GameMap;

public final class GameData {
	public static Hero[] heroes = null;
    public static Hero[] partyMembers = null;
    public static Pickup[] pickups = null;
    public static Enemy[] enemies = null;
    public static Creature[] creatures = null;
    public static GameMap gameMap = null;
    public static MedicineTable weaponTable;
    static Cloth clothTable;
    static Goods goodsTable;
    static Skill skillTable;
    static IndexedList enemyList;
    static Book bookTable;
    public static MapSet mapSet;
    public static GiftTable giftTable;
    public static String storeName = "rms";
    public static RecordStore recordStore = null;
    public static int saveCount = 0;
    public static int loadCount = 0;
    public static ShopMenu shopMenu = null;
    public static int hudOffsetX = 80;
    public static int hudOffsetY = 100;
    public static int tick = 0;
    public static int retryLimit = 10;
    public static Sprite deathSprite;
    public static String mapPath = "/map/";
    public static String musicPath = "/ms/mss";
    public static int soundVolume = 3;
    public static int musicVolume = 3;
    public static boolean cheatsEnabled = false;
    public static boolean debugMode = false;
    public static String homeUrl = "http://portal.example/gamecms/go/jpgd";
    public static short screenWidth = (short) 240; //240
    public static short screenHeight = (short) 320; //320
    /**
     * Computed once at class load from the initial screen size: (240 - 176) >> 1 = 32 and (320 -
     * 208) >> 1 = 56. Later changes to screenWidth or screenHeight do not update them.
     */
    public static int panelX = (screenWidth - 176) >> 1;
    public static int panelY = (screenHeight - 208) >> 1;
    public static short marginX = (short) 30;
    public static short marginY = (short) 60;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String bytecodePrefix = "/script/";
    // Leader's map position when a battle starts; resetBattle puts the leader back there.
    public static int returnX;
    public static int returnY;
    // Attacker's stand-off from its target in battle: a hero stands right of the enemy, an enemy
    // left of the hero.
    public static int attackOffset = 40;
    public static int enemyAttackOffset = 40;
    // Hate gained, in percent of the normal-attack damage dealt.
    public static int hateRate = 100;
    // Role 2's MP cost reduction, 0 (full cost) to 1.
    public static float mpSaving = 0;
    // Art-14 gold bonus; nothing reads it.
    public static int gold = 0;

    public static void init() {
        MedicineTable table = new MedicineTable();
        weaponTable = table;
        // The 20-entry array is created only if the table has none, and its length fixes how many
        // records are read.
        if (table.items == null) {
            table.items = new MedicineTable[20];
        }
        InputStream resourceAsStream = table.getClass().getResourceAsStream("/weapon.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Fields are read in the file's record order, so reordering these reads corrupts every
            // record after it. An exception ends the whole loop, leaving the failing entry
            // part-filled and later entries null.
            for (int i = 0; i < table.items.length; i++) {
                table.items[i] = new MedicineTable();
                table.items[i].id = stream.readByte();
                table.items[i].name = stream.readUTF();
                table.items[i].kind = stream.readByte();
                table.items[i].summary = stream.readUTF();
                table.items[i].value = stream.readInt();
                table.items[i].minAttack = stream.readInt();
                table.items[i].level = stream.readByte();
                table.items[i].maxAttack = stream.readInt();
                table.items[i].ownerType = stream.readByte();
                table.items[i].effectRate = stream.readByte();
                table.items[i].refineLevel = stream.readByte();
                table.items[i].effectValue = stream.readInt();
                table.items[i].bonusMp = stream.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try so it also runs after a read failure.
        try {
            stream.close();
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameData.clothTable = new Cloth();
        GameData.clothTable.loadCloths();
        GameData.goodsTable = new Goods();
        GameData.goodsTable.loadGoods();
        GameData.skillTable = new Skill();
        GameData.skillTable.loadSkills();
        GameData.bookTable = new Book();
        GameData.bookTable.loadBooks();
        GameData.giftTable = new GiftTable();
        GameData.giftTable.load();
        GameData.mapSet = new MapSet();
        GameData.mapSet.load();
        gameMap = new GameMap();
        // Empty arrays rather than null let the sprite-sharing loops in Creature and Pickup run
        // before any entity is placed.
        GameData.heroes = new Hero[0];
        GameData.enemies = new Enemy[0];
        GameData.pickups = new Pickup[0];
        GameData.creatures = new Creature[0];
        GameData.partyMembers = new Hero[1];
        GameData.deathSprite = new Sprite("/xs.sprite", "/xs.png");
        // Starting GameScreen values; loadGame sets continueFromSave to true afterwards.
        GameScreen.storyStage = 1;
        GameScreen.selectedId = 0;
        GameScreen.currentMap = 3;
        GameScreen.continueFromSave = false;
    }

	public static void loadEnemies() {
		// Reads only when no list is loaded, so repeated calls reuse the same records.
		if (enemyList == null) {
			IndexedList indexedList = new IndexedList();
			enemyList = indexedList;
			if (indexedList.items == null) {
				indexedList.items = new Enemy[37];
			}
			InputStream resourceAsStream = indexedList.getClass().getResourceAsStream("/enemy.bin");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			// The try is per entry. The Enemy is created before its reads, so a failure leaves a
			// part-filled entry and the loop goes on with the next one from wherever the stream
			// stopped; at end of file, each remaining entry stays at its defaults.
			for (int i = 0; i < indexedList.items.length; i++) {
				try {
					indexedList.items[i] = new Enemy();
					indexedList.items[i].id = stream.readByte();
					indexedList.items[i].name = stream.readUTF();
					indexedList.items[i].skillId = stream.readByte();
					indexedList.items[i].hp = stream.readInt();
					indexedList.items[i].minAttack = stream.readInt();
					indexedList.items[i].maxAttack = stream.readInt();
					indexedList.items[i].defense = stream.readInt();
					indexedList.items[i].exp = stream.readInt();
					indexedList.items[i].gold = stream.readInt();
					// Flags are stored as bytes, with any non-zero value meaning true; the other
					// byte fields keep readByte's signed range of -128 to 127.
					indexedList.items[i].elite = stream.readByte() != 0;
					indexedList.items[i].dropGoodsId = stream.readByte();
					indexedList.items[i].dropGoodsRate = stream.readByte();
					indexedList.items[i].dropWeaponId = stream.readByte();
					indexedList.items[i].dropWeaponRate = stream.readByte();
					indexedList.items[i].dropArmorId = stream.readByte();
					indexedList.items[i].dropArmorRate = stream.readByte();
					indexedList.items[i].level = stream.readByte();
					indexedList.items[i].skillRate = stream.readByte();
					indexedList.items[i].counterRate = stream.readByte();
					indexedList.items[i].actRate = stream.readByte();
					indexedList.items[i].comboRate = stream.readByte();
					indexedList.items[i].facingLeft = stream.readByte() != 0;
					// maxHp is copied from hp, not read from the file.
					indexedList.items[i].maxHp = indexedList.items[i].hp;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				stream.close();
				resourceAsStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void releaseEnemies() {
		// Requires a loaded list, since enemyList is dereferenced; clearing enemyList lets
		// loadEnemies read the file again.
		IndexedList indexedList = enemyList;
		for (int i = 0; i < indexedList.items.length; i++) {
			indexedList.items[i] = null;
		}
		indexedList.items = null;
		enemyList = null;
	}

	public static void loadGame() {
		// The flag is set before startGame so the game continues from the save.
		GameScreen.continueFromSave = true;
		GameScreen.startGame();
	}

    /**
     * Matches the id against Pickup.id and returns the first match, or null if none matches. pickups
     * must be non-null.
     */
    public static Pickup getPickup(int id) {
        for (int i = 0; i < GameData.pickups.length; i++) {
            if (GameData.pickups[i].id == id) {
                return GameData.pickups[i];
            }
        }
        return null;
    }

}
