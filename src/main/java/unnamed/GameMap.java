package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game.Creature;
import com.game.GameData;
import com.game.GameScreen;
import com.game.Pickup;
import com.game.Rect;

/**
 * The current map: tile layers, blocking rectangles, entity and trigger records read from
 * /map/<id>.map, the script edits made to its tiles, and the map part of the save (record 1).
 */
public final class GameMap {

	public int mapId;
	public Image tileImage;
	public int tileSize;
	public int cols, rows, layers;
	//[layer][row * cols + col], tile t > 0 is cell t - 1 of the tileset, 0 is empty
	public byte[][] tiles;
	//size in pixels
	public int width, height;
	public Rect[] blocks = new Rect[0];
	//NPC records, made into GameData.pickups by loadEntities
	public int[] npcId, npcKind, npcX, npcY, npcAction;
	//wandering creature records, made into GameData.creatures by loadEntities
	public int[] creatureId, creatureSprite, creatureX, creatureY;
	public Rect[] creatureAreas;
	//walking into triggers[i] runs script entry triggerEntries[i]
	public Rect[] triggers = new Rect[0];
	public int[] triggerEntries = new int[0];
	public int startX, startY;
	public int battleBg;

	//map marker, opcodes 53 and 54; pageIndex is 1-based, 0 = none
	public int pageIndex;
	public int[] pageX = new int[10];
	public int[] pageY = new int[10];
	public byte[] pageTile = new byte[10];

	//every tile edit of every map, 4 ints each: map, layer, cell, tile
	private int[] edits = new int[0];

	//gathered by prepareSave, restored by load(byte[])
	public int heroX, heroY;
	private int stage;
	private int scriptId;
	private byte[] registers = new byte[30];
	private int refineLevel;

	/**
	 * Reads the map file: tiles, tileset, blocks and the entity, trigger and start records, then
	 * re-applies the logged edits of this map. The entities themselves are left alone (see
	 * loadEntities).
	 */
	public final void load(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(in);
		try {
			mapId = stream.readUnsignedByte();
			String tileset = stream.readUTF();
			tileSize = stream.readUnsignedByte();
			cols = stream.readUnsignedShort();
			rows = stream.readUnsignedShort();
			layers = stream.readUnsignedByte();
			tiles = new byte[layers][cols * rows];
			for (int l = 0; l < layers; l++) {
				stream.readFully(tiles[l]);
			}
			width = cols * tileSize;
			height = rows * tileSize;
			blocks = new Rect[stream.readUnsignedShort()];
			for (int i = 0; i < blocks.length; i++) {
				blocks[i] = new Rect(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
			}
			int n = stream.readUnsignedByte();
			npcId = new int[n];
			npcKind = new int[n];
			npcX = new int[n];
			npcY = new int[n];
			npcAction = new int[n];
			for (int i = 0; i < n; i++) {
				npcId[i] = stream.readUnsignedByte();
				npcKind[i] = stream.readUnsignedByte();
				npcX[i] = stream.readShort();
				npcY[i] = stream.readShort();
				npcAction[i] = stream.readUnsignedByte();
			}
			n = stream.readUnsignedByte();
			creatureId = new int[n];
			creatureSprite = new int[n];
			creatureX = new int[n];
			creatureY = new int[n];
			creatureAreas = new Rect[n];
			for (int i = 0; i < n; i++) {
				creatureId[i] = stream.readUnsignedByte();
				creatureSprite[i] = stream.readUnsignedByte();
				creatureX[i] = stream.readShort();
				creatureY[i] = stream.readShort();
				creatureAreas[i] = new Rect(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
			}
			n = stream.readUnsignedByte();
			triggers = new Rect[n];
			triggerEntries = new int[n];
			for (int i = 0; i < n; i++) {
				triggers[i] = new Rect(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
				triggerEntries[i] = stream.readUnsignedByte();
			}
			startX = stream.readShort();
			startY = stream.readShort();
			battleBg = stream.readUnsignedByte();
			tileImage = null;
			System.gc();
			tileImage = Image.createImage(tileset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stream.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < edits.length; i += 4) {
			if (edits[i] == mapId) {
				tiles[edits[i + 1]][edits[i + 2]] = (byte) edits[i + 3];
			}
		}
	}

	/**
	 * Replaces GameData.pickups and GameData.creatures with the map file's NPCs and creatures.
	 * The arrays grow one entity at a time, because each constructor looks for a sprite to share
	 * in the current array.
	 */
	public final void loadEntities() {
		GameData.pickups = new Pickup[0];
		for (int i = 0; i < npcId.length; i++) {
			addPickup(newPickup(npcAction[i], npcKind[i], npcX[i], npcY[i], npcId[i]));
		}
		GameData.creatures = new Creature[0];
		for (int i = 0; i < creatureId.length; i++) {
			Creature c = new Creature(creatureId[i], creatureSprite[i], creatureX[i], creatureY[i]);
			c.areaX = creatureAreas[i].left;
			c.areaY = creatureAreas[i].top;
			c.areaW = creatureAreas[i].width;
			c.areaH = creatureAreas[i].height;
			addCreature(c);
		}
	}

	/**
	 * An NPC of the given kind standing at (x, y) with the given action. The id goes in Pickup's
	 * 5th argument, the one GameData.getPickup matches.
	 */
	public static Pickup newPickup(int action, int kind, int x, int y, int id) {
		Pickup p = new Pickup(action, kind, x, y, id);
		p.sprite.setAction(action);
		return p;
	}

	public static void addPickup(Pickup p) {
		Pickup[] list = new Pickup[GameData.pickups.length + 1];
		System.arraycopy(GameData.pickups, 0, list, 0, GameData.pickups.length);
		list[GameData.pickups.length] = p;
		GameData.pickups = list;
	}

	public static void addCreature(Creature c) {
		Creature[] list = new Creature[GameData.creatures.length + 1];
		System.arraycopy(GameData.creatures, 0, list, 0, GameData.creatures.length);
		list[GameData.creatures.length] = c;
		GameData.creatures = list;
	}

	/**
	 * Draws every tile layer in the screen-sized view whose top-left map point is (camX, camY).
	 */
	public final void paint(Graphics g, int camX, int camY) {
		if (tileImage == null || tileSize == 0) {
			return;
		}
		int perRow = tileImage.getWidth() / tileSize;
		int c0 = Math.max(0, camX / tileSize);
		int r0 = Math.max(0, camY / tileSize);
		int c1 = Math.min(cols - 1, (camX + GameData.screenWidth) / tileSize);
		int r1 = Math.min(rows - 1, (camY + GameData.screenHeight) / tileSize);
		for (int l = 0; l < layers; l++) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					int t = (tiles[l][r * cols + c] & 0xFF) - 1;
					if (t >= 0) {
						g.drawRegion(tileImage, t % perRow * tileSize, t / perRow * tileSize, tileSize, tileSize, 0,
								c * tileSize - camX, r * tileSize - camY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	//camera: the map point at the screen's top-left corner
	public final int getX() {
		return GameScreen.camX;
	}

	public final int getY() {
		return GameScreen.camY;
	}

	//opcode 29: clears a tile
	public final void setMapCell(byte layer, int cell) {
		setTileValue(layer, cell, (byte) 0);
	}

	//opcode 33
	public final void setTileValue(byte layer, int cell, byte tile) {
		tiles[layer][cell] = tile;
		int[] list = new int[edits.length + 4];
		System.arraycopy(edits, 0, list, 0, edits.length);
		list[edits.length] = mapId;
		list[edits.length + 1] = layer;
		list[edits.length + 2] = cell;
		list[edits.length + 3] = tile;
		edits = list;
	}

	//opcode 61: a tile of layer 0
	public final void setMapTile(int cell, int tile) {
		setTileValue((byte) 0, cell, (byte) tile);
	}

	/**
	 * Gathers the state record 1 holds besides the map's own: leader position, story stage,
	 * script and registers, weapon 1's refine level.
	 */
	public final void prepareSave() {
		if (GameData.heroes.length > 0) {
			heroX = GameData.heroes[0].posX;
			heroY = GameData.heroes[0].posY;
		}
		stage = GameScreen.storyStage;
		scriptId = GameScreen.script.getScriptId();
		System.arraycopy(GameScreen.script.getRegisters(), 0, registers, 0, registers.length);
		refineLevel = GameData.weaponTable.getWeapon(1).refineLevel;
	}

	/**
	 * Record 1: u8 mapId, s16 heroX, heroY, s8 stage, u16 scriptId, 30 registers, u8 pageIndex,
	 * 10 x {s16 pageX, s16 pageY, u8 pageTile}, u16 edit count x {u8 map, u8 layer, u16 cell,
	 * u8 tile}, u8 weapon 1 refine level.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(mapId);
			out.writeShort(heroX);
			out.writeShort(heroY);
			out.writeByte(stage);
			out.writeShort(scriptId);
			out.write(registers);
			out.writeByte(pageIndex);
			for (int i = 0; i < 10; i++) {
				out.writeShort(pageX[i]);
				out.writeShort(pageY[i]);
				out.writeByte(pageTile[i]);
			}
			out.writeShort(edits.length / 4);
			for (int i = 0; i < edits.length; i += 4) {
				out.writeByte(edits[i]);
				out.writeByte(edits[i + 1]);
				out.writeShort(edits[i + 2]);
				out.writeByte(edits[i + 3]);
			}
			out.writeByte(refineLevel);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/**
	 * Restores record 1, then reloads the saved map with its edits and its entities. The leader
	 * position is left in heroX, heroY for the heroes GameScreen.deserialize builds next.
	 */
	public final void load(byte[] record) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		try {
			mapId = in.readUnsignedByte();
			heroX = in.readShort();
			heroY = in.readShort();
			stage = in.readByte();
			scriptId = in.readUnsignedShort();
			in.readFully(registers);
			pageIndex = in.readUnsignedByte();
			for (int i = 0; i < 10; i++) {
				pageX[i] = in.readShort();
				pageY[i] = in.readShort();
				pageTile[i] = in.readByte();
			}
			edits = new int[in.readUnsignedShort() * 4];
			for (int i = 0; i < edits.length; i += 4) {
				edits[i] = in.readUnsignedByte();
				edits[i + 1] = in.readUnsignedByte();
				edits[i + 2] = in.readUnsignedShort();
				edits[i + 3] = in.readByte();
			}
			refineLevel = in.readUnsignedByte();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameScreen.storyStage = stage;
		GameScreen.currentMap = mapId;
		GameData.weaponTable.getWeapon(1).refineLevel = refineLevel;
		GameScreen.script.loadBytecode(scriptId);
		System.arraycopy(registers, 0, GameScreen.script.getRegisters(), 0, registers.length);
		load(GameData.mapPath + mapId + ".map");
		loadEntities();
	}
}
