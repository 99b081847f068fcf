/*
 * Builds the game's whole resource tree from the listings kept in this class: fixed-layout binary
 * tables, one role file per hero, assembled bytecode scripts, tile maps with their blocking
 * rectangles, sprite frame files with flat-colour PNGs, further PNGs, short MIDI tracks and a
 * 1-bit bitmap font. main scans the Java sources first for literal characters and resource paths,
 * then runs the writers. Every string a writer encodes passes through shownText, which checks it
 * and adds its characters to textChars, so the font, written last, covers all text. write records
 * each path in written, which makes a second write of one path fail and lets fallbackResources
 * cover only the literal paths nothing else produced. Any failed check throws and stops the run.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource the game loads, in its plainest working form, from the readable tables,
 * maps and script listings below. Run from the project root:
 *
 *   java tools/GenerateResources.java <outDir> <javaSrcRoot>
 *
 * Binary layouts follow the loaders in src/main/java (GameData.init and loadEnemies, Cloth, Goods,
 * Skill, Book, GiftTable, MapSet, Hero, ScriptInterpreter, MatrixFont, Sprite). Pictures are flat
 * colour placeholders. The font is drawn from a CJK-capable AWT font (Debian: fonts-wqy-microhei)
 * and covers every character in the Java string/char literals plus every text written here.
 */
public class GenerateResources {

	/**
	 * Output root; write maps a resource path such as /map/3.map to map/3.map beneath it.
	 */
	static Path out;
	/**
	 * Root of the Java sources that scanSources walks for literals.
	 */
	static Path srcRoot;
	/** Every character of every text the generator writes (tables, scripts). */
	static final TreeSet<Character> textChars = new TreeSet<>();
	/** Every file written, by resource path. */
	static final TreeSet<String> written = new TreeSet<>();

	/**
	 * Order matters: the source scan and every table, script and map writer must run before font,
	 * which needs all their characters, and fallbackResources must follow every named writer so it
	 * adds only what they did not produce.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java tools/GenerateResources.java <outDir> <javaSrcRoot>");
			System.exit(2);
		}
		// Headless mode lets AWT draw images and glyphs with no display attached.
		System.setProperty("java.awt.headless", "true");
		out = Paths.get(args[0]);
		srcRoot = Paths.get(args[1]);
		TreeSet<Character> sourceChars = new TreeSet<>();
		TreeSet<String> sourcePaths = new TreeSet<>();
		scanSources(sourceChars, sourcePaths);

		tables();
		roles();
		scripts();
		maps();
		sprites();
		images();
		fallbackResources(sourcePaths);
		music();
		font(sourceChars);
		System.out.println("GenerateResources: " + written.size() + " files in " + out);
	}

	// =====================================================================================
	// Tables. One row per record, columns separated by '|'; the layout string gives each
	// column's type in file order: b byte, i int, s UTF (writeUTF), z boolean. Record k (1-based)
	// must carry id k in its first column.
	// =====================================================================================

	/** /weapon.bin, 20 records (GameData.init). minAtk must be below maxAtk; owner = role 1-3. */
	static final String WEAPONS = """
		# id|name|kind(1 bleed,2 pierce,3/4 crit)|summary|price|minAtk|reqLevel|maxAtk|owner role|rate %|refine tier|crit bonus|unused
		1|情箭|0|可炼化的弓箭，攻击50-90|300|50|1|90|3|0|0|0|0
		2|铁剑|0|普通的铁剑，攻击30-50|100|30|1|50|1|0|0|0|0
		3|青锋剑|0|锋利的长剑，攻击60-90|400|60|3|90|1|0|0|0|0
		4|寒光剑|3|攻击100-150，暴击几率+10%|900|100|6|150|1|10|0|0|0
		5|赤霄剑|1|攻击160-230，流血几率+10%|1800|160|10|230|1|10|0|10|0
		6|龙泉剑|2|攻击240-330，穿透防御|3000|240|15|330|1|10|0|20|0
		7|轩辕剑|4|攻击350-480，暴击几率+15%|5000|350|20|480|1|15|0|0|0
		8|木杖|0|普通的木杖，攻击25-45|100|25|1|45|2|0|0|0|0
		9|竹笛|0|青竹制成的笛子，攻击55-85|400|55|3|85|2|0|0|0|0
		10|玉笛|2|攻击95-140，节省法力|900|95|6|140|2|10|0|5|0
		11|紫竹杖|0|紫竹制成的法杖，攻击150-220|1800|150|10|220|2|0|0|0|0
		12|碧玉箫|3|攻击230-320，暴击几率+10%|3000|230|15|320|2|10|0|0|0
		13|天音琴|1|攻击340-460，流血几率+10%|5000|340|20|460|2|10|0|10|0
		14|短弓|0|普通的短弓，攻击28-48|100|28|1|48|3|0|0|0|0
		15|长弓|0|射程更远的长弓，攻击58-88|400|58|3|88|3|0|0|0|0
		16|铁胎弓|3|攻击98-145，暴击几率+10%|900|98|6|145|3|10|0|0|0
		17|落日弓|0|攻击155-225|1800|155|10|225|3|0|0|0|0
		18|穿云弓|2|攻击235-325，穿透防御|3000|235|15|325|3|10|0|20|0
		19|射日弓|1|攻击345-470，流血几率+10%|5000|345|20|470|3|10|0|10|0
		20|神臂弓|4|攻击400-520，暴击几率+15%|8000|400|25|520|3|15|0|0|0
		""";
	/**
	 * Thirteen type letters, one per column of WEAPONS in order; records checks that each row has
	 * exactly this many columns.
	 */
	static final String WEAPON_LAYOUT = "b s b s i i b i b b b i i";

	/**
	 * /cloth.bin, 39 records (Cloth.loadCloths). stat = Hero's main value (defence, ring HP/MP,
	 * amulet luck/speed), bonus = second value; kind = Hero's stat kind (2/3 armour+HP/MP, 4 boots,
	 * 5/6/7 ring HP/MP/both, 7/8 amulet luck/speed); equip = equip slot (2 armour, 3 shoes,
	 * 4 ring, 5 amulet, 6 = platinum, never equipped); role = who may wear armour and shoes.
	 * Armour ids 14-17 give +5..20% crit.
	 */
	static final String CLOTHS = """
		# id|name|summary|stat|bonus|price|kind|reqLevel|equip|role
		1|布衣|防御10，生命+20|10|20|80|2|1|2|1
		2|青衫|防御8，法力+20|8|20|80|3|1|2|2
		3|短褂|防御9，生命+20|9|20|80|2|1|2|3
		4|皮甲|防御25，生命+50|25|50|300|2|4|2|1
		5|道袍|防御20，法力+50|20|50|300|3|4|2|2
		6|猎装|防御22，生命+50|22|50|300|2|4|2|3
		7|铁甲|防御45，生命+100|45|100|800|2|8|2|1
		8|云衫|防御38，法力+100|38|100|800|3|8|2|2
		9|锦衣|防御40，生命+100|40|100|800|2|8|2|3
		10|锁子甲|防御70，生命+160|70|160|1600|2|12|2|1
		11|霓裳|防御60，法力+160|60|160|1600|3|12|2|2
		12|软甲|防御65，生命+160|65|160|1600|2|12|2|3
		13|明光铠|防御100，生命+240|100|240|3000|2|16|2|1
		14|虎皮甲|防御60，暴击+5%|60|0|2000|2|10|2|1
		15|仙羽衣|防御70，暴击+10%|70|0|3200|2|14|2|2
		16|金丝甲|防御85，暴击+15%|85|0|4500|2|18|2|3
		17|龙鳞甲|防御110，暴击+20%|110|0|7000|2|22|2|1
		18|布鞋|防御3，敏捷+1|3|1|60|4|1|3|1
		19|云履|防御3，敏捷+2|3|2|80|4|1|3|2
		20|皮靴|防御6，敏捷+2|6|2|250|4|5|3|3
		21|铁靴|防御10，敏捷+3|10|3|600|4|9|3|1
		22|踏云靴|防御9，敏捷+4|9|4|700|4|9|3|2
		23|轻靴|防御8，敏捷+3|8|3|400|4|5|3|3
		24|战靴|防御15，敏捷+5|15|5|1500|4|14|3|1
		25|飞燕靴|防御14，敏捷+6|14|6|1600|4|14|3|3
		26|铜戒|生命+50|50|0|200|5|1|4|0
		27|银戒|法力+50|50|0|200|6|1|4|0
		28|玉戒|生命+40，法力+40|40|40|500|7|5|4|0
		29|金戒|生命+120|120|0|900|5|10|4|0
		30|灵戒|法力+120|120|0|900|6|10|4|0
		31|宝石戒|生命+100，法力+100|100|100|2000|7|15|4|0
		32|平安符|幸运+3|3|0|300|7|1|5|0
		33|疾风符|速度+3|3|0|300|8|1|5|0
		34|玉佩|幸运+6|6|0|900|7|6|5|0
		35|翡翠坠|速度+6|6|0|900|8|6|5|0
		36|金锁|幸运+10|10|0|2000|7|12|5|0
		37|风铃|速度+10|10|0|2000|8|12|5|0
		38|护心镜|幸运+15|15|0|4000|7|18|5|0
		39|铂金|炼化情箭所需的材料|0|0|10|0|1|6|0
		""";
	/**
	 * Ten columns: id byte, name and summary as UTF, three ints, then kind, reqLevel, equip and
	 * role bytes.
	 */
	static final String CLOTH_LAYOUT = "b s s i i i b b b b";

	/** /goods.bin, 13 records (Goods.loadGoods). kind 1 HP, 2 MP, 3 revive, 4 flee; shops sell 1-12. */
	static final String GOODS = """
		# id|name|summary|kind|HP|MP|unused|price
		1|小还丹|恢复生命100|1|100|0|0|20
		2|大还丹|恢复生命300|1|300|0|0|60
		3|金疮药|恢复生命600|1|600|0|0|150
		4|清心散|恢复法力50|2|0|50|0|30
		5|凝神丹|恢复法力150|2|0|150|0|90
		6|回魂香|复活倒下的同伴|3|0|0|0|200
		7|九转丹|恢复生命1000|1|1000|0|0|300
		8|玉露|恢复法力300|2|0|300|0|200
		9|仙丹|恢复生命2000|1|2000|0|0|600
		10|灵芝|恢复法力500|2|0|500|0|400
		11|烟雾弹|战斗中逃跑|4|0|0|0|50
		12|还魂丹|复活倒下的同伴|3|0|0|0|500
		13|天香露|恢复生命5000|1|5000|0|0|2000
		""";
	/**
	 * Eight columns; the four numbers after kind are written as ints.
	 */
	static final String GOODS_LAYOUT = "b s s b i i i i";

	/**
	 * /skill.bin, 31 records (Skill.loadSkills). Owners: role 1 -> 1-5, role 3 -> 7-12, role 2 ->
	 * 13-18, 19/20 affection, 21-26 combos (target 7 with role 2, 8 with role 3); 6 and 27-31
	 * are the enemy skills (target 0/1/2 = 1/2/3 heroes). Fields (BattleScreen names): target =
	 * targetMode; hate = hateFactor %; effect = effectType (1 hate cut, 4/7 no damage, 5 costs 30%
	 * HP); anim = animId = /spr<role> action+1 (1-10); crit = critRate %; seal = hitCount;
	 * woundDmg = duration; woundTurns = castType; mp = mpCost; mp% = mpCostPercent (when mp 0);
	 * screen = flag (1 shake, 2 blink, 3 flash); growth = powerGrowth (power per skill level).
	 * Shown as head + power + tail.
	 */
	static final String SKILLS = """
		# id|name|-|-|target|hate|effect|power|anim|head|crit|seal|woundDmg|woundTurns|mp|mp%|screen|tail|growth|maxLevel
		1|破空斩|0|0|0|120|0|150|1|对单个敌人造成攻击力|10|0|0|0|10|0|0|%的伤害|10|3
		2|连环斩|0|0|1|120|0|120|2|对两个敌人造成攻击力|5|0|0|0|15|0|0|%的伤害|10|3
		3|横扫千军|0|0|3|150|0|100|3|对全体敌人造成攻击力|5|0|0|0|25|0|1|%的伤害|10|3
		4|怒剑|0|0|11|200|0|100|4|必中的连击，威力|0|0|0|0|20|0|0|%|0|3
		5|剑气|0|0|2|130|0|130|5|对三个敌人造成攻击力|5|0|0|0|30|0|2|%的伤害|10|3
		6|毒牙|0|0|0|100|0|120|6|对单人造成攻击力|0|0|20|2|0|0|0|%的伤害并中毒|0|1
		7|回春术|0|0|4|50|0|30|7|恢复一名同伴生命上限|0|0|0|0|15|0|0|%的生命|5|3
		8|甘霖|0|0|6|50|0|20|8|恢复全体同伴生命上限|0|0|0|0|30|0|3|%的生命|5|3
		9|还魂术|0|0|5|50|0|50|9|复活一名同伴并恢复|0|0|0|0|40|0|3|%的生命|5|3
		10|飞花箭|0|0|0|110|0|140|10|对单个敌人造成攻击力|15|0|0|0|10|0|0|%的伤害|10|3
		11|流星雨|0|0|3|120|0|90|1|对全体敌人造成攻击力|5|0|0|0|25|0|1|%的伤害|10|3
		12|宁神|0|0|10|30|4|0|2|本回合自身攻击翻倍|0|0|0|0|15|0|0||0|3
		13|火球术|0|0|0|120|0|160|3|对单个敌人造成攻击力|5|0|0|0|12|0|3|%的伤害|10|3
		14|冰锥术|0|0|1|120|0|130|4|对两个敌人造成攻击力|5|20|0|0|18|0|2|%的伤害|10|3
		15|雷击|0|0|2|130|0|120|5|对三个敌人造成攻击力|5|0|0|0|24|0|3|%的伤害|10|3
		16|天火|0|0|3|150|0|110|6|对全体敌人造成攻击力|5|0|0|0|0|20|1|%的伤害|10|3
		17|清心诀|0|0|4|30|1|50|7|降低一名同伴的仇恨|0|0|0|0|10|0|0|%|0|3
		18|金刚护体|0|0|15|30|7|0|8|本回合自身受到伤害减半|0|0|0|0|12|0|0||0|3
		19|情深意重|0|0|0|100|0|200|9|对单个敌人造成攻击力|10|0|0|0|20|0|3|%的伤害|0|3
		20|心心相印|0|0|6|50|0|30|10|恢复全体同伴生命上限|0|0|0|0|30|0|3|%的生命|0|3
		21|剑笛合鸣|0|0|7|150|0|200|1|两人合力对全体敌人造成|0|0|0|0|30|0|1|%的伤害|0|3
		22|剑箭双绝|0|0|8|150|0|200|2|两人合力对全体敌人造成|0|0|0|0|30|0|1|%的伤害|0|3
		23|箭雨|0|0|7|150|0|220|3|两人合力对全体敌人造成|0|0|0|0|30|0|2|%的伤害|0|3
		24|追星|0|0|8|150|0|220|4|两人合力对全体敌人造成|0|0|0|0|30|0|2|%的伤害|0|3
		25|琴心|0|0|7|150|0|240|5|两人合力对全体敌人造成|0|0|0|0|30|0|3|%的伤害|0|3
		26|天籁|0|0|8|150|0|240|6|两人合力对全体敌人造成|0|0|0|0|30|0|3|%的伤害|0|3
		27|妖火|0|0|1|100|0|130|7|对两人造成攻击力|0|0|0|0|0|0|0|%的伤害|0|1
		28|水箭|0|0|0|100|0|150|8|对单人造成攻击力|0|2|0|0|0|0|0|%的伤害并封印|0|1
		29|狼嚎|0|0|2|100|0|110|9|对三人造成攻击力|0|0|0|0|0|0|1|%的伤害|0|1
		30|寒冰|0|0|2|100|0|140|10|对三人造成攻击力|0|1|0|0|0|0|2|%的伤害|0|1
		31|毒雾|0|0|2|100|0|100|1|对三人造成攻击力|0|0|30|3|0|0|3|%的伤害并中毒|0|1
		""";
	/**
	 * Twenty columns, matching the SKILLS header; head and tail are the only strings besides the
	 * name.
	 */
	static final String SKILL_LAYOUT = "b s b b b i b i b s b b i b b b b s b b";

	/** /books.bin, 15 records (Book.loadBooks): passive arts; book k is passive type k, role r owns 5(r-1)+1..5r. */
	static final String BOOKS = """
		# id|name|description|type(=id)|-|-|price (training points)|-|-
		1|力劲|每级攻击力提高3%|1|0|0|100|0|0
		2|血盾|每级生命加成并提高流血几率|2|0|0|100|0|0
		3|身法|每级敏捷提高2|3|0|0|100|0|0
		4|福缘|每级幸运提高3|4|0|0|100|0|0
		5|疾风|每级速度提高6|5|0|0|100|0|0
		6|护体|每级按生命上限提高防御|6|0|0|100|0|0
		7|铁壁|每级防御提高10|7|0|0|100|0|0
		8|金钟|每级按防御提高防御|8|0|0|100|0|0
		9|灵识|每级闪避提高3%，法力消耗降低5%|9|0|0|100|0|0
		10|明目|每级暴击与命中提高|10|0|0|100|0|0
		11|妙手|每级治疗效果提高|11|0|0|100|0|0
		12|回春|每级每回合恢复生命6|12|0|0|100|0|0
		13|灵泉|每级按法力上限提高法力|13|0|0|100|0|0
		14|聚财|每级战斗所得金钱提高3%|14|0|0|100|0|0
		15|天恩|每级飞花箭威力提高|15|0|0|100|0|0
		""";
	/**
	 * Nine columns; price is an int between bytes and two trailing ints.
	 */
	static final String BOOK_LAYOUT = "b s s b b b i i i";

	/** /gift.bin, 9 records (GiftTable.load): affection gained per gift (cap 8). */
	static final String GIFTS = """
		# id|name|summary|price|-|affection
		1|胭脂|好感度+1|200|0|1
		2|香囊|好感度+1|300|0|1
		3|绢花|好感度+1|400|0|1
		4|玉簪|好感度+2|800|0|2
		5|铜镜|好感度+2|1000|0|2
		6|绣帕|好感度+2|1200|0|2
		7|珠钗|好感度+3|2000|0|3
		8|玉镯|好感度+3|2500|0|3
		9|同心结|好感度+3|3000|0|3
		""";
	/**
	 * Six columns: the price is an int, the affection gain a byte.
	 */
	static final String GIFT_LAYOUT = "b s s i b b";

	/** /mapset.bin, 29 records (MapSet.load): map name, level, state (1 = may save here). */
	static final String MAPSET = """
		# id|name|level|may save|-|-
		1|绣花楼|1|1|0|0
		2|长安西|1|1|0|0
		3|长安东|1|1|0|0
		4|玲珑水榭|3|1|0|0
		5|玲珑监|3|1|0|0
		6|李府柴房|4|1|0|0
		7|李府藏宝室|4|1|0|0
		8|慈恩小径|5|1|0|0
		9|慈恩寺北|5|1|0|0
		10|慈恩寺南|5|1|0|0
		11|慈恩寺正殿|6|1|0|0
		12|关山秋林西|8|1|0|0
		13|关山秋林东|8|1|0|0
		14|青龙涎山麓|10|1|0|0
		15|青龙涎前|11|1|0|0
		16|青龙涎后|12|1|0|0
		17|青龙峦|13|1|0|0
		18|西域迷踪|15|1|0|0
		19|西域迷踪深处|16|1|0|0
		20|秋林酒肆|8|1|0|0
		21|秘窟房间|18|1|0|0
		22|原府正厅|12|1|0|0
		23|原宗卧室|12|1|0|0
		24|武家|6|1|0|0
		25|云莱仙境|20|1|0|0
		26|魔窟外|22|1|0|0
		27|魔窟内|24|0|0|0
		28|民房|1|1|0|0
		29|秘境|25|1|0|0
		""";
	/**
	 * Six columns, all bytes but the name.
	 */
	static final String MAPSET_LAYOUT = "b s b b b b";

	/**
	 * /enemy.bin, 37 records (GameData.loadEnemies); each column is named after the Enemy field it
	 * loads into: skillId (0, 6 or 27-31), elite (no flee), the drop ids and their % chances,
	 * skillRate (% chance to cast skillId), counterRate (% of a hit returned), actRate (% chance
	 * to counter, Enemy.canCounter), comboRate (% chance of a second hit), facingLeft (effect
	 * sprite instead of shadow). maxAttack must exceed minAttack; a skill id needs a skillRate
	 * and a skillRate a skill id.
	 */
	static final String ENEMIES = """
		# id|name|skillId|hp|minAttack|maxAttack|defense|exp|gold|elite|dropGoodsId|dropGoodsRate|dropWeaponId|dropWeaponRate|dropArmorId|dropArmorRate|level|skillRate|counterRate|actRate|comboRate|facingLeft
		1|野狗|0|60|12|22|2|27|14|0|1|20|0|0|0|0|1|0|5|0|5|0
		2|山贼|0|90|17|29|5|39|20|0|2|20|0|0|0|0|2|0|5|0|5|0
		3|毒蛇|6|120|22|36|8|51|26|0|3|20|0|0|0|0|3|25|5|25|5|0
		4|恶狼|0|150|27|43|11|63|32|0|4|20|0|0|0|0|4|0|5|0|5|0
		5|蝙蝠|0|180|32|50|14|75|38|0|5|20|0|0|0|0|5|0|5|0|5|1
		6|妖狐|27|210|37|57|17|87|44|0|6|20|0|0|0|0|6|25|5|25|5|0
		7|树妖|0|240|42|64|20|99|50|0|1|20|0|0|0|0|7|0|5|0|5|0
		8|石怪|0|270|47|71|23|111|56|0|2|20|0|0|0|0|8|0|5|0|5|0
		9|水鬼|28|300|52|78|26|123|62|0|3|20|0|0|0|0|9|25|5|25|5|0
		10|僵尸|0|330|57|85|29|135|68|0|4|20|0|0|0|0|10|0|5|0|5|0
		11|山魈|0|360|62|92|32|147|74|0|5|20|0|0|0|0|11|0|5|0|5|0
		12|狼王|29|900|40|58|20|477|240|1|6|20|3|30|0|0|12|25|5|25|15|0
		13|毒蝎|0|400|70|104|35|171|86|0|1|20|0|0|0|0|13|0|5|0|5|0
		14|马贼|0|490|82|118|41|183|92|0|2|20|0|0|0|0|14|0|5|0|5|0
		15|刀客|0|580|94|132|47|195|98|0|3|20|0|0|0|0|15|0|5|0|5|0
		16|火鸦|0|670|106|146|53|207|104|0|4|20|0|0|0|0|16|0|5|0|5|1
		17|冰蛛|30|760|118|160|59|219|110|0|5|20|0|0|0|0|17|25|5|25|5|0
		18|花妖|31|850|130|174|65|231|116|0|6|20|0|0|0|0|18|25|5|25|5|0
		19|铁甲兵|0|940|142|188|71|243|122|0|1|20|0|0|0|0|19|0|5|0|5|0
		20|邪僧|27|1030|154|202|77|255|128|0|2|20|0|0|0|0|20|25|5|25|5|0
		21|幽灵|0|1120|166|216|83|267|134|0|3|20|0|0|0|0|21|0|5|0|5|1
		22|夜叉|0|1210|178|230|89|279|140|0|4|20|0|0|0|0|22|0|5|0|5|0
		23|罗刹|0|1300|190|244|95|291|146|0|5|20|0|0|0|0|23|0|5|0|5|0
		24|虎妖|29|2780|202|258|101|909|456|1|6|20|11|30|0|0|24|25|5|25|15|0
		25|沙蝎|0|1480|214|272|107|315|158|0|1|20|0|0|0|0|25|0|5|0|5|0
		26|沙盗|0|1570|226|286|113|327|164|0|2|20|0|0|0|0|26|0|5|0|5|0
		27|骷髅|6|1660|238|300|119|339|170|0|3|20|0|0|0|0|27|25|5|25|5|0
		28|血蝠|0|1750|250|314|125|351|176|0|4|20|0|0|0|0|28|0|5|0|5|1
		29|魔狼|0|1840|262|328|131|363|182|0|5|20|0|0|0|0|29|0|5|0|5|0
		30|鬼将|28|1930|274|342|137|375|188|0|6|20|0|0|0|0|30|25|5|25|5|0
		31|妖道|27|2020|286|356|143|387|194|0|1|20|0|0|0|0|31|25|5|25|5|0
		32|魔兵|0|2110|298|370|149|399|200|0|2|20|0|0|0|0|32|0|5|0|5|0
		33|魔将|29|2200|310|384|155|411|206|0|3|20|0|0|0|0|33|25|5|25|5|0
		34|影魔|0|2290|322|398|161|423|212|0|4|20|0|0|0|0|34|0|5|0|5|0
		35|炎魔|27|2380|334|412|167|435|218|0|5|20|0|0|0|0|35|25|5|25|5|0
		36|黑风妖王|31|4940|346|426|173|1341|672|1|6|20|18|30|0|0|36|25|5|25|15|0
		37|魔尊|30|5120|358|440|179|1377|690|1|1|20|7|30|0|0|37|25|5|25|15|0
		""";
	/**
	 * Twenty-two columns: hp through gold are ints, everything else a byte, so every rate and drop
	 * id must fit in -128..127.
	 */
	static final String ENEMY_LAYOUT = "b s b i i i i i i b b b b b b b b b b b b b";

	/**
	 * Writes each table, then checks the columns the loaders rely on. Indices follow the headers:
	 * weapon r[5]/r[7] minAtk/maxAtk and r[8] owner; cloth r[8] equip slot; goods r[3] kind; skill
	 * r[8] anim; enemy r[2] skillId, r[4]/r[5] attack range, r[17] skillRate.
	 */
	static void tables() throws IOException {
		List<String[]> w = table("/weapon.bin", WEAPON_LAYOUT, 20, WEAPONS);
		for (String[] r : w) {
			check(num(r[5]) < num(r[7]), "weapon " + r[0] + ": minAtk must be below maxAtk");
			check(num(r[8]) >= 1 && num(r[8]) <= 3, "weapon " + r[0] + ": owner role 1-3");
		}
		List<String[]> c = table("/cloth.bin", CLOTH_LAYOUT, 39, CLOTHS);
		for (String[] r : c) {
			check(num(r[8]) >= 2, "cloth " + r[0] + ": equip slot >= 2");
		}
		// Index 38 is record 39, the platinum row, whose equip slot must be 6 or more.
		check(num(c.get(38)[8]) >= 6, "cloth 39 (platinum) must have equip slot >= 6");
		List<String[]> g = table("/goods.bin", GOODS_LAYOUT, 13, GOODS);
		for (String[] r : g) {
			check(num(r[3]) >= 1 && num(r[3]) <= 4, "goods " + r[0] + ": kind 1-4");
		}
		List<String[]> s = table("/skill.bin", SKILL_LAYOUT, 31, SKILLS);
		for (String[] r : s) {
			// An anim names a /spr action (anim - 1), so it must lie within the SPR_ACTIONS
			// actions each effect sprite has; e.g. anim 10 uses action 9.
			check(num(r[8]) >= 1 && num(r[8]) <= SPR_ACTIONS, "skill " + r[0] + ": anim 1-" + SPR_ACTIONS);
		}
		table("/books.bin", BOOK_LAYOUT, 15, BOOKS);
		table("/gift.bin", GIFT_LAYOUT, 9, GIFTS);
		table("/mapset.bin", MAPSET_LAYOUT, 29, MAPSET);
		List<String[]> e = table("/enemy.bin", ENEMY_LAYOUT, 37, ENEMIES);
		for (String[] r : e) {
			check(num(r[4]) < num(r[5]), "enemy " + r[0] + ": minAtk must be below maxAtk");
			int skill = num(r[2]);
			// A skill id must be 0 or one of the enemy skills, and skillId and skillRate are zero
			// or non-zero together: enemy 3 has skill 6 at rate 25, enemy 1 skill 0 at rate 0.
			check(skill == 0 || skill == 6 || (skill >= 27 && skill <= 31), "enemy " + r[0] + ": enemy skill 6 or 27-31");
			check(skill != 0 || num(r[17]) == 0, "enemy " + r[0] + ": skillRate without a skill");
			check(skill == 0 || num(r[17]) > 0, "enemy " + r[0] + ": skill without a skillRate");
			// Drop ids stay within goods 1-12, the ones shops sell, weapons up to 20 and armour up
			// to 38, so platinum (cloth 39) never drops.
			check(num(r[10]) <= 12 && num(r[12]) <= 20 && num(r[14]) <= 38, "enemy " + r[0] + ": drop id out of range");
		}
	}

	/** Parses a '|' table, checks ids and count, writes it with the layout. Returns the rows. */
	static List<String[]> table(String path, String layout, int count, String text) throws IOException {
		// The layout string splits into one type letter per column.
		String[] types = layout.split(" ");
		List<String[]> rows = records(path, types, count, text);
		write(path, encode(types, rows));
		return rows;
	}

	/** The non-empty lines of a listing that do not start with '#', stripped and split at '|'. */
	static List<String[]> rows(String text) {
		// The -1 limit keeps trailing empty columns: a role row ending in 'false|' splits into 24
		// columns, matching ROLE_LAYOUT, where a plain split would drop the empty text column and
		// give 23.
		List<String[]> rows = new ArrayList<>();
		for (String line : text.split("\n")) {
			line = line.strip();
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}

	/** The rows of a '|' table, checked: one column per layout type, record k carries id k, count records. */
	static List<String[]> records(String what, String[] types, int count, String text) {
		// Ids must run 1, 2, 3 in row order, so the record a loader reaches by position carries
		// the matching id; the row count must equal what the loader reads.
		List<String[]> rows = rows(text);
		for (int k = 0; k < rows.size(); k++) {
			String[] cols = rows.get(k);
			check(cols.length == types.length, what + ": row '" + String.join("|", cols) + "' has " + cols.length + " columns, layout " + types.length);
			check(num(cols[0]) == k + 1, what + ": record " + (k + 1) + " has id " + cols[0]);
		}
		check(rows.size() == count, what + ": " + rows.size() + " records, loader reads " + count);
		return rows;
	}

	/** The rows back to back, each column written as its layout type. */
	static byte[] encode(String[] types, List<String[]> rows) throws IOException {
		// No header or count is written; rows follow one another in Bin's big-endian form, so the
		// reader depends on the fixed count.
		Bin b = new Bin();
		for (String[] r : rows) {
			for (int k = 0; k < types.length; k++) {
				b.put(types[k], r[k]);
			}
		}
		return b.bytes();
	}

	// =====================================================================================
	// Heroes: /role1.bin../role3.bin (Hero constructor). Stats are rebuilt from the level by
	// Hero.recalcStats; name, level, weapon and armour are what the file decides.
	// =====================================================================================

	static final String ROLES = """
		# role|name|hp|maxHp|mp|maxMp|hpRegen|mpRegen|minAtkBase|nextExp|attackPower|defence(+20)|level|agility|luck|rank|weapon|armour|-|-|skill|-|flag|text
		1|秦风|180|180|100|100|0|0|80|62|80|50|1|1|4|0|2|1|0|0|1|0|false|
		2|苏月|150|150|60|60|0|0|70|72|70|60|1|1|0|0|8|2|0|0|13|0|false|
		3|唐宁|170|170|150|150|0|0|70|72|70|55|1|1|2|0|14|3|0|0|7|0|false|
		""";
	/**
	 * Twenty-four columns; the last two, a flag and a text, are written with writeBoolean and
	 * writeUTF.
	 */
	static final String ROLE_LAYOUT = "b s i i i i i i i i i i b b b b b b b b b b z s";

	static void roles() throws IOException {
		String[] types = ROLE_LAYOUT.split(" ");
		// All three rows are checked as one table, then role n goes alone into /role<n>.bin; e.g.
		// row 2 is written from subList(1, 2).
		List<String[]> rows = records("/role<n>.bin", types, 3, ROLES);
		for (int n = 1; n <= rows.size(); n++) {
			write("/role" + n + ".bin", encode(types, rows.subList(n - 1, n)));
		}
	}

	// =====================================================================================
	// Scripts: /script/<id>.bin. Script 0 is the new-game opening; script <mapId> belongs to
	// that map: entry 0 runs on entering, entry k runs when the player talks to NPC id k, and
	// the map's triggers name the entries that do the exits. Every entry ends with `end`.
	// Listing syntax: "script N", "entry K", then one op per line: a name from OPS (or "op N")
	// followed by its operands (strings in double quotes). '#' starts a comment.
	// =====================================================================================

	static final String SCRIPTS = """
		script 0                                  # new-game opening (GameScreen.startGame)
		entry 0
		  recruitHero 1 120 200
		  recruitHero 2 96 212
		  recruitHero 3 144 212
		  showDialog 0 1 1 0 "秦风" "师父临终前嘱咐我们去长安寻找长老，如今总算到了。"
		  showDialog 0 3 3 0 "唐宁" "先去找长老问问，还是直接进城？"
		  op 51                                   # enableFly: key 9 flies from here on
		  initTeleport "听长老讲述,直接进城" "1,2"
		  end
		entry 1                                   # choice: hear the elder's story
		  showDialog 0 2 2 0 "苏月" "听说城西近来妖物横行，长老正为此发愁。"
		  showDialog 0 1 1 0 "秦风" "那就先去见长老吧。"
		  setStage 2
		  loadMap 3
		  end
		entry 2                                   # choice: go straight into town
		  setStage 2
		  loadMap 3
		  end

		script 3                                  # map 3: 长安东 (start town)
		entry 0                                   # on entering
		  ifStage 2
		    showTextBox "长安东市。长老就在广场上。"
		    setStage 3
		  endIf
		  end
		entry 1                                   # NPC 1: the elder (talks, story)
		  ifStageGt 3
		    showDialog 1 1 4 0 "长老" "多谢各位除掉狼王，长安百姓终于可以安心了。"
		  else
		    showDialog 1 1 4 0 "长老" "城西近来有狼王作乱，还请各位出城除掉它。"
		    showDialog 0 1 1 0 "秦风" "弟子这就前往城西。"
		  endIf
		  end
		entry 2                                   # NPC 2: apothecary, item shop
		  showDialog 1 2 0 0 "药铺掌柜" "客官，要买些药品吗？"
		  openShop 0 0
		  end
		entry 3                                   # NPC 3: merchant, choice of shops
		  showDialog 1 3 0 0 "商人" "兵器防具礼物，应有尽有。"
		  initTeleport "武器,防具,礼物,神器,炼化" "4,5,6,7,8"
		  end
		entry 4
		  openShop 1 0
		  end
		entry 5
		  openShop 2 0
		  end
		entry 6
		  openShop 5 0
		  end
		entry 7
		  openShop 3 0
		  end
		entry 8
		  openShop 6 0
		  end
		entry 10                                  # trigger: west gate -> map 2
		  startMapTransition 2 0
		  end

		script 2                                  # map 2: 长安西 (outskirts)
		entry 0                                   # on entering
		  ifStageGt 3
		    removeNpc 2
		  endIf
		  ifStage 3
		    showTextBox "长安城西。荒野中常有野狼出没。"
		  endIf
		  end
		entry 1                                   # NPC 1: guard, scripted battle
		  showDialog 1 1 0 0 "守卫" "前面有恶狼拦路，随我除掉它！"
		  spawnEnemy 4
		  showDialog 1 1 0 0 "守卫" "好身手！狼王就在北边的林子里。"
		  end
		entry 2                                   # NPC 2: the wolf king, boss battle
		  showDialog 1 2 0 0 "狼王" "哪里来的小辈，也敢闯我的地盘！"
		  spawnBoss 12
		  removeNpc 2
		  setStage 4
		  showDialog 0 1 1 0 "秦风" "狼王已除，回去禀报长老吧。"
		  end
		entry 3                                   # NPC 3: pass guard, version gate
		  showDialog 1 3 0 0 "关口守将" "前方便是关山秋林，需要完整版本才能通行。"
		  verifyVersion
		  removeNpc 3                             # paid only: the guard lets the party pass
		  end
		entry 10                                  # trigger: east gate -> map 3
		  startMapTransition 3 0
		  end

		script 100                                # quest hint (system menu, op 50): entry = stage
		entry 1
		  showTextBox "任务：前往长安，寻找长老。"
		  end
		entry 2
		  showTextBox "任务：到长安东市的广场拜见长老。"
		  end
		entry 3
		  showTextBox "任务：出长安西门，除掉城西的狼王。"
		  end
		entry 4
		  showTextBox "任务：狼王已除，回长安东市禀报长老。"
		  end
		""";

	/** Opcode signatures (ScriptInterpreter.execute): b signed byte, i int LE, s u16 BE length + UTF-8. */
	static final String[] SIGS = new String[94];
	/**
	 * Maps each listing mnemonic to its opcode; an opcode with no mnemonic is written as 'op N'.
	 */
	static final Map<String, Integer> OPS = new HashMap<>();
	static {
		// Each 'n:sig' pair gives opcode n's operand letters in order, and nothing after the colon
		// means no operands; the array's 94 slots cover opcodes 0-93.
		String sigs = "0:b 1: 2:bii 3:bibbss 4:b 5:s 6:i 7:iib 8:b 9:bbibb 10:biib 11:bb 12:bb 13:b 14:b 15:b "
				+ "16:biibb 17:bbibibb 18:bbibibibb 19:b 20:b 21:bibbiiii 22:bibbbiib 23:bb 24:b 25:bbibbb "
				+ "26:bbibibbb 27:bbibibibbb 28:bb 29:bi 30:bb 31: 32: 33:bib 34:ss 35:i 36:bbbibbb 37: "
				+ "38:bbb 39: 40:bb 41:bb 42:b 43:bb 44:i 45:i 46:b 47:iiiii 48: 49: 50: 51: 52: 53:iibb "
				+ "54: 55:iibb 56: 57: 58: 59:iib 60: 61:ii 62: 63:bb 64:i 65: 66:s 67:bs 68:bb 69:bb "
				+ "70:biib 71:bb 72:i 73:bb 74:b 75:b 76:b 77:b 78:b 79:b 80: 81:bbb 82: 83: 84:bb 85:b "
				+ "86: 87: 88: 89:bb 90: 91:s 92: 93:";
		for (String p : sigs.split(" ")) {
			// The -1 limit keeps the empty signature of pairs like '1:'; a plain split would
			// return one element and kv[1] would throw.
			String[] kv = p.split(":", -1);
			SIGS[Integer.parseInt(kv[0])] = kv[1];
		}
		String names = "end:1 recruitHero:2 showDialog:3 loadMap:4 showTextBox:5 startShake:6 "
				+ "setEntityDir:11 openItemMenu:12 addPartyMember:19 removePartyMember:20 removeNpc:24 "
				+ "setPartyLevel:30 showStatus:31 hideStatus:32 initTeleport:34 ifItem:38 endIf:39 "
				+ "ifHero:40 startMapTransition:41 spawnEnemy:42 openShop:43 addExp:44 "
				+ "applyBattleReward:45 else:62 startScene:66 showPage:67 setHeroAction:68 "
				+ "showHero:71 loadScript:72 setRegister:73 spawnBoss:74 setStage:75 ifStage:76 "
				+ "ifStageGt:77 ifStageLt:78 ifStageNot:79 jumpEntry:85 showTip:91 toTitle:92 "
				+ "verifyVersion:93";
		for (String p : names.split(" ")) {
			String[] kv = p.split(":");
			OPS.put(kv[0], Integer.parseInt(kv[1]));
		}
	}

	/** Script ops whose strings are shown to the player (checked for glyph-safe text). */
	static final String SHOWN_TEXT_OPS = ",3,5,66,67,91,";

	static void scripts() throws IOException {
		// Scripts keep listing order in the LinkedHashMap; each script's entries sit in a TreeMap
		// sorted by number, which assemble uses for lastKey and in-order numbering.
		Map<Integer, TreeMap<Integer, List<String>>> scripts = new LinkedHashMap<>();
		TreeMap<Integer, List<String>> cur = null;
		List<String> entry = null;
		for (String raw : SCRIPTS.split("\n")) {
			// Comments are cut before stripping; stripComment keeps a '#' inside quotes.
			String line = stripComment(raw).strip();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("script ")) {
				cur = new TreeMap<>();
				// put returns the previous value, so a repeated script or entry number fails the
				// check.
				check(scripts.put(num(line.substring(7).strip()), cur) == null, "duplicate " + line);
				entry = null;
			} else if (line.startsWith("entry ")) {
				entry = new ArrayList<>();
				check(cur.put(num(line.substring(6).strip()), entry) == null, "duplicate " + line);
			} else {
				// Any other line is an op of the current entry.
				entry.add(line);
			}
		}
		for (Map.Entry<Integer, TreeMap<Integer, List<String>>> s : scripts.entrySet()) {
			// Each script becomes /script/<N>.bin; e.g. the 'script 100' block becomes
			// /script/100.bin.
			write("/script/" + s.getKey() + ".bin", assemble("script " + s.getKey(), s.getValue()));
		}
	}

	static String stripComment(String line) {
		// Toggles on every double quote, so '#' starts a comment only outside a string; e.g.
		// showTextBox "#1" # note keeps "#1".
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '#' && !quoted) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	/**
	 * Entry table of 2-byte little-endian unsigned offsets (entry k at byte 2k targets 2k+2+offset),
	 * then the code of each entry. Entry numbers with no code share one `end`.
	 */
	static byte[] assemble(String name, TreeMap<Integer, List<String>> entries) throws IOException {
		// count is the highest entry number plus one, so the table has a slot for every number
		// below it. Script 3 lists entries 0-8 and 10, so count is 11, the table takes 22 bytes
		// and code starts at byte 22.
		int count = entries.lastKey() + 1;
		// Entry numbers above 127 are rejected.
		check(count <= 128, name + ": entries 0-127 only");
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		int[] target = new int[count];
		// Position of the single shared 'end' byte (opcode 1) that every unlisted entry number
		// points to, or -1 until one is needed; in script 3 entry 9 uses it, in script 100 entry
		// 0.
		int stub = -1;
		for (int k = 0; k < count; k++) {
			List<String> ops = entries.get(k);
			if (ops == null) {
				if (stub < 0) {
					// Positions are absolute within the final file: the 2*count table bytes come
					// first, then the code written so far.
					stub = 2 * count + code.size();
					code.write(1);
				}
				target[k] = stub;
				continue;
			}
			target[k] = 2 * count + code.size();
			boolean open = false;
			for (String op : ops) {
				List<String> t = tokens(op);
				String mn = t.get(0);
				int opcode;
				int first = 1;
				// 'op N' writes opcode N directly and its operands start at token 2; e.g. 'op 51'
				// in the opening has an empty signature and no operands.
				if (mn.equals("op")) {
					opcode = num(t.get(1));
					first = 2;
				} else {
					Integer o = OPS.get(mn);
					check(o != null, name + " entry " + k + ": unknown op '" + mn + "'");
					opcode = o;
				}
				String sig = SIGS[opcode];
				check(sig != null, name + ": no opcode " + opcode);
				// The operand count must equal the signature's length; e.g. showDialog, opcode 3
				// with 'bibbss', needs six.
				check(t.size() - first == sig.length(), name + " entry " + k + ": '" + op + "' needs " + sig.length() + " operands");
				// Opcodes 38, 40 and 76-79 open a condition and 39 closes it, while else (62)
				// leaves it open. Conditions cannot nest, and an 'end' met while one is open is
				// rejected.
				if (opcode == 38 || opcode == 40 || (opcode >= 76 && opcode <= 79)) {
					check(!open, name + " entry " + k + ": conditions do not nest");
					open = true;
				} else if (opcode == 39) {
					open = false;
				} else if (opcode == 1) {
					check(!open, name + " entry " + k + ": 'end' inside an open condition never runs");
				}
				code.write(opcode);
				for (int j = 0; j < sig.length(); j++) {
					String v = t.get(first + j);
					switch (sig.charAt(j)) {
					case 'b': {
						int x = num(v);
						check(x >= -128 && x <= 127, name + ": byte operand " + v);
						// Writes the low 8 bits, so -1 becomes 0xFF.
						code.write(x);
						break;
					}
					case 'i': {
						int x = num(v);
						// Four bytes, low byte first; e.g. 200 is written C8 00 00 00. Only
						// 0-32767 is accepted.
						check(x >= 0 && x <= 32767, name + ": int operand " + v + " (keep 0-32767)");
						code.write(x);
						code.write(x >> 8);
						code.write(x >> 16);
						code.write(x >> 24);
						break;
					}
					default: {
						// The commas around the opcode keep 6 from matching 66. Strings of the
						// listed display ops, and the first string of initTeleport (34), its
						// option labels, go through shownText; initTeleport's second string is an
						// entry list such as '4,5,6,7,8'.
						if (SHOWN_TEXT_OPS.contains("," + opcode + ",") || (opcode == 34 && j == 0)) {
							shownText(v);
						}
						for (int q = 0; q < v.length(); q += Character.charCount(v.codePointAt(q))) {
							int c = v.codePointAt(q);
							// Code points are walked, so a surrogate pair counts once as a code
							// point above 0xFFFF and passes; NUL and lone surrogates fail.
							check(c != 0 && (c < 0xD800 || c > 0xDFFF), name + ": character not readable by the interpreter in " + v);
						}
						byte[] u = v.getBytes(StandardCharsets.UTF_8);
						check(u.length <= 32767, name + ": string too long");
						// Two-byte length, high byte first, counting UTF-8 bytes rather than
						// characters; e.g. three CJK characters give length 9.
						code.write(u.length >> 8);
						code.write(u.length);
						code.write(u);
					}
					}
				}
			}
			// The last op must be 'end'; together with the open-condition check, no entry finishes
			// inside an unclosed condition.
			check(!ops.isEmpty() && tokens(ops.get(ops.size() - 1)).get(0).equals("end"), name + " entry " + k + " must end with 'end'");
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int k = 0; k < count; k++) {
			// Each two-byte slot holds the distance from the byte after it to the entry's code;
			// e.g. with count 11, entry 0 at byte 22 gets 22 - 2 = 20.
			int off = target[k] - (2 * k + 2);
			check(off >= 0 && off <= 65535, name + ": entry too far");
			all.write(off);
			all.write(off >> 8);
		}
		code.writeTo(all);
		// The whole file, table plus code, may not pass 64 KB.
		check(all.size() <= 65536, name + ": script over 64 KB");
		return all.toByteArray();
	}

	/**
	 * Splits on spaces and tabs; a double-quoted run becomes one token without its quotes and may
	 * hold spaces. There is no escape for a quote inside a string.
	 */
	static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				i++;
			} else if (c == '"') {
				int j = line.indexOf('"', i + 1);
				// indexOf gives -1 when no closing quote follows, which fails this check.
				check(j > 0, "unclosed string: " + line);
				t.add(line.substring(i + 1, j));
				i = j + 1;
			} else {
				int j = i;
				while (j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '\t') {
					j++;
				}
				t.add(line.substring(i, j));
				i = j;
			}
		}
		return t;
	}

	// =====================================================================================
	// Maps: /map/<id>.map (big-endian): u8 mapId; UTF tileset; u8 tileSize; u16 cols, rows;
	// u8 layers; layers*cols*rows u8 tiles; u16 n * {s16 x,y,w,h} blocks; u8 n * {u8 id, u8 kind,
	// s16 x,y, u8 action} NPCs; u8 n * {u8 kind, u8 spriteKind, s16 x,y, s16 ax,ay,aw,ah}
	// creatures; u8 n * {s16 x,y,w,h, u8 entry} triggers; s16 startX,startY; u8 battleBg.
	// Grid legend: '.' grass (tile 1), '=' road (2), '#' wall (3, blocks), '~' water (4, blocks).
	// Walls and water become the blocking rectangles (runs per row). Positions are pixels; an
	// NPC or creature stands with its feet at (x, y).
	// =====================================================================================

	static final String TILESET = "/tiles1.png";
	/**
	 * Tile edge in pixels; grid cell (c, r) covers x c*16..c*16+15 and y r*16..r*16+15.
	 */
	static final int TILE = 16;
	/**
	 * A character's index plus one is its tile id: '.' 1, '=' 2, '#' 3, '~' 4.
	 */
	static final String TILE_CHARS = ".=#~";
	/**
	 * Tileset colours in tile-id order; cell k of the tileset image is tile k+1.
	 */
	static final int[] TILE_COLOURS = { 0x3C8C3C, 0xC8B478, 0x707070, 0x3060C0 };

	/**
	 * The grid is 24 columns by 30 rows, 384 x 480 px. The three '=' rows at the left edge (rows
	 * 14-16, y 224-271) are the only gap in the west wall, and the trigger at x 0, y 224, 8 x 48
	 * covers it.
	 */
	static final String MAP3 = """
		map 3 bg 1 start 56 248                   # 长安东, start town; start 40 px east of the west gate
		npc 1 kind 1 at 184 200 action 0          # elder: entry 1 (story)
		npc 2 kind 2 at 88 104 action 0           # apothecary: entry 2 (item shop, op 43)
		npc 3 kind 3 at 264 104 action 0          # merchant: entry 3 (weapon/armour/gift/artifact/refine shop choice)
		creature enemy 1 sprite 11 at 120 424 area 32 376 320 96
		creature enemy 1 sprite 11 at 280 440 area 32 376 320 96
		trigger 0 224 8 48 entry 10               # west gate -> map 2
		grid
		########################
		#......................#
		#..####......####......#
		#..####......####......#
		#..####......####......#
		#...==........==.......#
		#....=====.=====.......#
		#........=.=...........#
		#........=.=.....~~~~..#
		#........=.=.....~~~~..#
		#........=.=.....~~~~..#
		#........===...........#
		#..........=...........#
		#..........=...........#
		===========............#
		===========............#
		===========............#
		#..........=...........#
		#..........=...####....#
		#..........=...####....#
		#..........=...####....#
		#..........=...........#
		#..........=...........#
		#......................#
		#......................#
		#......................#
		#......................#
		#......................#
		#......................#
		########################
		""";

	/**
	 * Map 2 mirrors it: the three road rows reach the right edge (x 368-383, y 224-271) under the
	 * east gate trigger at x 376.
	 */
	static final String MAP2 = """
		map 2 bg 2 start 328 248                  # 长安西, outskirts; start 40 px west of the east gate
		npc 1 kind 8 at 296 200 action 4          # guard: entry 1 (scripted battle, op 42 enemy 4)
		npc 2 kind 9 at 120 72 action 0           # wolf king: entry 2 (boss, op 74 enemy 12)
		npc 3 kind 10 at 40 248 action 6          # pass guard: entry 3 (version gate, op 93)
		creature enemy 2 sprite 12 at 200 400 area 32 352 320 112
		creature enemy 3 sprite 12 at 120 440 area 32 352 320 112
		creature enemy 4 sprite 11 at 280 420 area 32 352 320 112
		trigger 376 224 8 48 entry 10             # east gate -> map 3
		grid
		########################
		#...~~~~...............#
		#...~~~~.......####....#
		#..............####....#
		#.........=............#
		#.........=............#
		#.........=............#
		#..####...=......~~~...#
		#..####...=......~~~...#
		#.........=............#
		#.........=............#
		#.........=............#
		#.........=............#
		#.........=............#
		#.======================
		#.======================
		#.======================
		#..........=...........#
		#..........=...........#
		#......................#
		#..####................#
		#..####.........####...#
		#...............####...#
		#......................#
		#......................#
		#......................#
		#......................#
		#......................#
		#......................#
		########################
		""";

	static void maps() throws IOException {
		writeMap(MAP3);
		writeMap(MAP2);
		// the tileset: one flat 16x16 cell per tile kind, left to right
		BufferedImage img = new BufferedImage(TILE * TILE_COLOURS.length, TILE, BufferedImage.TYPE_INT_RGB);
		// The tileset image is 64 x 16: four 16 px cells side by side.
		for (int k = 0; k < TILE_COLOURS.length; k++) {
			for (int y = 0; y < TILE; y++) {
				for (int x = 0; x < TILE; x++) {
					img.setRGB(k * TILE + x, y, TILE_COLOURS[k]);
				}
			}
		}
		writePng(TILESET, img);
	}

	/**
	 * Parses one map listing, checks positions against the walls and triggers, and writes
	 * /map/<id>.map.
	 */
	static void writeMap(String text) throws IOException {
		int id = 0, bg = 0, sx = 0, sy = 0;
		List<int[]> npcs = new ArrayList<>();
		List<int[]> creatures = new ArrayList<>();
		List<int[]> triggers = new ArrayList<>();
		List<String> grid = new ArrayList<>();
		boolean inGrid = false;
		for (String raw : text.split("\n")) {
			// Grid rows are not comment-stripped, because '#' is the wall character there; after
			// 'grid' every non-empty line is a row.
			String line = inGrid ? raw.strip() : stripComment(raw).strip();
			if (line.isEmpty()) {
				continue;
			}
			if (inGrid) {
				grid.add(line);
				continue;
			}
			// Keywords sit at fixed token positions; e.g. 'npc 1 kind 1 at 184 200 action 0' gives
			// id t[1], kind t[3], x t[5], y t[6], action t[8].
			String[] t = line.split("\\s+");
			switch (t[0]) {
			case "map":
				id = num(t[1]);
				bg = num(t[3]);
				sx = num(t[5]);
				sy = num(t[6]);
				break;
			case "npc": // npc ID kind K at X Y action A
				npcs.add(new int[] { num(t[1]), num(t[3]), num(t[5]), num(t[6]), num(t[8]) });
				break;
			case "creature": // creature enemy E sprite S at X Y area AX AY AW AH
				// Stored as {enemy, sprite, x, y, areaX, areaY, areaW, areaH}.
				creatures.add(new int[] { num(t[2]), num(t[4]), num(t[6]), num(t[7]), num(t[9]), num(t[10]), num(t[11]), num(t[12]) });
				break;
			case "trigger": // trigger X Y W H entry E
				triggers.add(new int[] { num(t[1]), num(t[2]), num(t[3]), num(t[4]), num(t[6]) });
				break;
			case "grid":
				inGrid = true;
				break;
			default:
				throw new IllegalStateException("map line: " + line);
			}
		}
		// Ids 1-29 are the maps MAPSET names.
		check(id >= 1 && id <= 29, "map id 1-29");
		// The first row sets the width; every other row must match it.
		int rows = grid.size(), cols = grid.get(0).length();
		int[][] tiles = new int[rows][cols];
		for (int r = 0; r < rows; r++) {
			check(grid.get(r).length() == cols, "map " + id + ": ragged grid row " + r);
			for (int c = 0; c < cols; c++) {
				int t = TILE_CHARS.indexOf(grid.get(r).charAt(c));
				check(t >= 0, "map " + id + ": unknown tile '" + grid.get(r).charAt(c) + "'");
				tiles[r][c] = t + 1;
			}
		}
		List<int[]> blocks = new ArrayList<>();
		// Blocking tiles merge into one rectangle per run within a row; e.g. row 2 of map 3,
		// '#..####......####......#', gives four at y 32, h 16: x 0 w 16, x 48 w 64, x 208 w 64, x
		// 368 w 16.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols;) {
				if (blocking(tiles[r][c])) {
					int e = c;
					while (e < cols && blocking(tiles[r][e])) {
						e++;
					}
					blocks.add(new int[] { c * TILE, r * TILE, (e - c) * TILE, TILE });
					c = e;
				} else {
					c++;
				}
			}
		}
		int w = cols * TILE, h = rows * TILE;
		// the start point, the NPCs and the creatures must stand clear of walls; the start point
		// must not lie in a trigger (the exit would fire at once)
		int[] hero = { sx - 10, sy - 10, 20, 13 };
		check(!hitsAny(hero, blocks), "map " + id + ": start point inside a wall");
		check(!hitsAny(hero, triggers), "map " + id + ": start point inside a trigger");
		for (int[] n : npcs) {
			check(!hitsAny(new int[] { n[2] - 10, n[3] - 10, 20, 13 }, blocks), "map " + id + ": NPC " + n[0] + " inside a wall");
			// The NPC's position must lie strictly inside the map's pixel area.
			check(n[2] > 0 && n[2] < w && n[3] > 0 && n[3] < h, "map " + id + ": NPC " + n[0] + " off the map");
		}
		for (int[] m : creatures) {
			// Enemy ids 1-37 are the ENEMIES records; creatures get a 20 x 20 footprint.
			check(m[0] >= 1 && m[0] <= 37, "map " + id + ": creature enemy id 1-37");
			check(!hitsAny(new int[] { m[2] - 10, m[3] - 10, 20, 20 }, blocks), "map " + id + ": creature inside a wall");
		}
		// Field order and widths follow the section header: the block count is u16, every other
		// count and id u8.
		Bin b = new Bin();
		b.b(id);
		b.d.writeUTF(TILESET);
		b.b(TILE);
		b.d.writeShort(cols);
		b.d.writeShort(rows);
		// One tile layer.
		b.b(1);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				b.b(tiles[r][c]);
			}
		}
		b.d.writeShort(blocks.size());
		for (int[] r : blocks) {
			for (int v : r) {
				b.d.writeShort(v);
			}
		}
		b.b(npcs.size());
		for (int[] n : npcs) {
			b.b(n[0]);
			b.b(n[1]);
			b.d.writeShort(n[2]);
			b.d.writeShort(n[3]);
			b.b(n[4]);
		}
		b.b(creatures.size());
		for (int[] m : creatures) {
			b.b(m[0]);
			b.b(m[1]);
			for (int k = 2; k < 8; k++) {
				b.d.writeShort(m[k]);
			}
		}
		b.b(triggers.size());
		for (int[] t : triggers) {
			for (int k = 0; k < 4; k++) {
				b.d.writeShort(t[k]);
			}
			b.b(t[4]);
		}
		// Start point and battle background close the file.
		b.d.writeShort(sx);
		b.d.writeShort(sy);
		b.b(bg);
		write("/map/" + id + ".map", b.bytes());
	}

	static boolean blocking(int tile) {
		return tile == 3 || tile == 4;
	}

	/**
	 * Strict comparisons: rectangles that only share an edge do not hit; e.g. a footprint ending
	 * at x 66 and a block starting at x 66 do not overlap.
	 */
	static boolean hitsAny(int[] r, List<int[]> rects) {
		for (int[] o : rects) {
			if (r[0] < o[0] + o[2] && o[0] < r[0] + r[2] && r[1] < o[1] + o[3] && o[1] < r[1] + r[3]) {
				return true;
			}
		}
		return false;
	}

	// =====================================================================================
	// Sprites: ".sprite" (big-endian): u8 actions; per action u8 frames; per frame s16
	// sx,sy,w,h,dx,dy, plus a flat-colour PNG of one cell (every frame shows the whole cell;
	// (dx,dy) = the cell's top-left from the anchor point).
	// =====================================================================================

	/** Map characters: actions 0/1 down, 2/3 up, 4/5 left, 6/7 right (even = stand). */
	static final int[] MAP_FRAMES = { 1, 4, 1, 4, 1, 4, 1, 4 };
	/** Hero battle animators: 0 idle, 1 wind-up, 2 hurt, 3 lunge, 4 combo, 5 cast, 6 victory, 7 weak, 8 down. */
	static final int[] HERO_BATTLE_FRAMES = { 4, 6, 6, 6, 8, 6, 6, 4, 4 };
	/** Enemy battle animators: 0 idle, 1 -, 2 hurt, 3 lunge, 4 combo, 5 cast (6 actions let skills be cast). */
	static final int[] ENEMY_BATTLE_FRAMES = { 4, 4, 6, 6, 6, 6 };
	/** /spr1-/spr4 skill effects: action = anim - 1. */
	static final int SPR_ACTIONS = 10;
	/** NPC and creature kinds /n1../n30 (Pickup kind 30 uses /h4 instead). */
	static final int NPC_KINDS = 29;

	static void sprites() throws IOException {
		for (int r = 1; r <= 4; r++) {
			// Hero map sprites /h1-/h4 are 24 x 32, anchored at the feet (dx -12, dy -32); each r
			// shifts the colour by 0x202000.
			sprite("/h" + r, 24, 32, -12, -32, MAP_FRAMES, 0x3050C0 + r * 0x202000);
		}
		for (int k = 1; k <= NPC_KINDS; k++) {
			// NPC kinds /n1-/n29 get a colour derived from their path.
			sprite("/n" + k, 24, 32, -12, -32, MAP_FRAMES, hashColour("/n" + k));
		}
		for (int r = 1; r <= 3; r++) {
			sprite("/b" + r, 32, 40, -16, -40, HERO_BATTLE_FRAMES, 0x3050C0 + r * 0x202000);
		}
		for (int e = 1; e <= 37; e++) {
			// Enemies 12, 24, 36 and 37, the rows marked elite in ENEMIES, get 64 px sprites, the
			// rest 40 px; all are anchored at the bottom centre.
			int s = (e == 12 || e == 24 || e >= 36) ? 64 : 40;
			sprite("/e" + e, s, s, -s / 2, -s, ENEMY_BATTLE_FRAMES, hashColour("/e" + e));
		}
		for (int f = 1; f <= 4; f++) { // dialog faces, anchored bottom-left; action = wave
			// Faces have three actions of two frames and are anchored at their bottom-left corner.
			sprite("/p" + f, 60, 80, 0, -80, new int[] { 2, 2, 2 }, 0xE0B080 - f * 0x101000);
		}
		int[] spr = new int[SPR_ACTIONS];
		// Every skill-effect sprite has SPR_ACTIONS actions of six frames.
		Arrays.fill(spr, 6);
		for (int s = 1; s <= 4; s++) {
			sprite("/spr" + s, 40, 40, -20, -50, spr, 0xF0E040 - s * 0x200000);
		}
		sprite("/xs", 20, 20, -10, -20, new int[] { 6 }, 0x202020);
		sprite("/light", 60, 60, -30, -30, new int[] { 4 }, 0xFFF0A0);
		sprite("/cursor", 12, 12, 0, 0, new int[] { 4, 4, 4, 4 }, 0xFFD800);
		sprite("/effect", 24, 10, -12, 0, new int[] { 4 }, 0x80C0FF);
	}

	/**
	 * Writes base.sprite and base.png. Each frame is six big-endian shorts, sx 0, sy 0, w, h, dx,
	 * dy, so every frame shows the whole PNG cell offset by (dx, dy) from the anchor.
	 */
	static void sprite(String base, int w, int h, int dx, int dy, int[] frames, int rgb) throws IOException {
		Bin b = new Bin();
		b.b(frames.length);
		for (int n : frames) {
			// A frame count is one unsigned byte and each action needs at least one.
			check(n >= 1 && n <= 255, base + ": frames");
			b.b(n);
			for (int f = 0; f < n; f++) {
				for (int v : new int[] { 0, 0, w, h, dx, dy }) {
					b.d.writeShort(v);
				}
			}
		}
		write(base + ".sprite", b.bytes());
		png(base + ".png", w, h, rgb);
	}

	// =====================================================================================
	// Images: every PNG path the code loads, one flat colour each, sized for its layout.
	// =====================================================================================

	static final String IMAGES = """
		# path|width|height|colour
		/ui/u0.png|53|34|C03030
		/ui/u1.png|43|16|6A3A1A
		/ui/u2.png|20|16|6A3A1A
		/ui/u3.png|10|16|6A3A1A
		/ui/u4.png|16|32|1E2A50
		/ui/u5.png|13|7|C8A050
		/ui/u6.png|7|10|C8A050
		/ui/u7.png|10|14|8A5A2A
		/ui/u8.png|10|14|8A5A2A
		/ui/u9.png|16|16|5A3A8A
		/ui/u10.png|15|10|C8A050
		/ui/u11.png|10|10|C8A050
		/ui/u12.png|5|3|C8A050
		/ui/u13.png|6|8|FFD800
		/ui/u14.png|30|10|8A5A2A
		/ui/u15.png|60|14|B08040
		/ui/u16.png|60|14|B08040
		/ui/u17.png|60|14|B08040
		/ui/u18.png|60|14|B08040
		/ui/u19.png|60|14|B08040
		/ui/u20.png|60|14|B08040
		/ui/u21.png|20|20|5A7A3A
		/ui/u22.png|20|20|5A7A3A
		/ui/u23.png|20|20|5A7A3A
		/ui/u24.png|20|20|5A7A3A
		/ui/u25.png|20|20|5A7A3A
		/ui/u26.png|20|20|5A7A3A
		/ui/u27.png|30|12|B08040
		/ui/u28.png|40|14|4060A0
		/ui/u29.png|40|14|4060A0
		/ui/u30.png|40|14|4060A0
		/ui/u31.png|40|14|B08040
		/ui/u32.png|40|14|B08040
		/ui/u33.png|40|14|B08040
		/ui/u34.png|40|14|B08040
		/ui/u35.png|30|10|E0E0E0
		/ui/u36.png|24|10|E0E0E0
		/ui/u37.png|24|10|E0E0E0
		/ui/u38.png|24|10|E0E0E0
		/ui/bm0.png|35|90|3A2A5A
		/ui/bm1.png|35|90|5A4A8A
		/ui/bm2.png|90|70|2A2A4A
		/ui/bm3.png|60|10|C8A050
		/ui/bm4.png|20|10|C03030
		/ui/bm5.png|20|20|C8A050
		/ui/bm6.png|33|16|C8A050
		/ui/bm7.png|20|20|C8A050
		/ui/bm8.png|20|10|FFD800
		/ui/bm9.png|20|20|C8A050
		/ui/bt1.png|60|80|E0B080
		/ui/bt2.png|60|80|D0A070
		/ui/bt3.png|60|80|C09060
		/ui/bt4.png|60|80|B08050
		/ui/bx1.png|16|16|4060A0
		/ui/bx2.png|16|16|6080C0
		/ui/bx3.png|16|16|80A0E0
		/ui/bx4.png|16|16|A0C0F0
		/pp1.png|32|16|FF4040
		/pp2.png|32|16|8040FF
		/pp3.png|32|16|40C0FF
		/pp4.png|32|16|C00000
		/pp5.png|32|16|FFC040
		/pp6.png|32|16|40FF40
		/pp7.png|32|16|FFFFFF
		/bg1.png|240|320|406030
		/bg2.png|240|320|506040
		/bg3.png|240|320|303050
		/bg4.png|240|320|504030
		/bg5.png|240|320|302020
		/num02.png|130|13|FFFFFF
		/num03.png|130|13|40FF40
		/num04.png|60|7|FFFFFF
		/num05.png|60|7|FFD800
		/m_0.png|100|40|C03030
		/m_1.png|120|16|FFFFFF
		/m_2.png|80|20|B08040
		/m_3.png|80|20|B08040
		/m_4.png|80|20|B08040
		/m_5.png|240|320|203040
		/m_6.png|240|160|304050
		/m_7.png|240|160|405060
		/m_8.png|40|40|FFC040
		/m_9.png|80|20|B08040
		/m_10.png|80|20|705020
		/m_11.png|80|20|705020
		/m_12.png|80|20|705020
		/m_13.png|80|20|705020
		/m_14.png|80|20|705020
		/m_15.png|80|20|705020
		/m_16.png|120|80|802020
		/m_17.png|160|20|FFFFFF
		/m_18.png|80|20|B08040
		/m_19.png|80|20|B08040
		/m_20.png|80|20|B08040
		/m_21.png|80|20|B08040
		/logo.png|120|60|FFFFFF
		/logo/a_0.png|120|40|203040
		/logo/a_1.png|60|20|B08040
		/logo/a_2.png|60|20|B08040
		/logo/a_3.png|60|20|705020
		/logo/a_4.png|60|20|705020
		/123.png|10|10|1C1C1C
		/arrow.png|8|8|FFD800
		/qin1.png|60|60|C09060
		/qin2.png|60|60|D0A070
		/qin3.png|60|60|E0B080
		/qin4.png|60|60|F0C090
		/qin5.png|40|16|B08040
		/qin6.png|40|16|B08040
		/qin7.png|49|78|FFD800
		/shadow.png|20|10|202020
		/gantry.png|10|12|FFD800
		""";

	static void images() throws IOException {
		// Reuses rows, so the '#' header line is skipped; the colour column is hexadecimal.
		for (String[] r : rows(IMAGES)) {
			png(r[0], num(r[1]), num(r[2]), Integer.parseInt(r[3], 16));
		}
	}

	/**
	 * A complete "/....png" or "/....sprite" literal in the Java sources that nothing above wrote
	 * still gets a placeholder (a map-character-sized sprite with the 9 hero battle actions, which
	 * also cover the 8 map actions; or a 16x16 image).
	 */
	static void fallbackResources(TreeSet<String> paths) throws IOException {
		for (String p : paths) {
			// Paths already written by the named writers are left alone, so only unmatched
			// literals get a file.
			if (written.contains(p)) {
				continue;
			}
			if (p.endsWith(".sprite")) {
				// Drops the 7 characters of '.sprite' to get the base both files share.
				String base = p.substring(0, p.length() - 7);
				System.out.println("GenerateResources: placeholder sprite for literal " + p);
				sprite(base, 24, 32, -12, -32, HERO_BATTLE_FRAMES, hashColour(base));
			} else {
				System.out.println("GenerateResources: placeholder image for literal " + p);
				png(p, 16, 16, hashColour(p));
			}
		}
	}

	static int hashColour(String s) {
		// Three 7-bit pieces of the hash go into red, green and blue, each added to 0x40, so every
		// channel lies in 0x40-0xBF, never black or white.
		int h = s.hashCode();
		return 0x404040 + ((h & 0x7F) << 16) + (((h >> 8) & 0x7F) << 8) + ((h >> 16) & 0x7F);
	}

	static void png(String path, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		writePng(path, img);
	}

	static void writePng(String path, BufferedImage img) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// ImageIO.write returns false when no PNG writer is registered.
		check(ImageIO.write(img, "png", bo), "no PNG writer");
		write(path, bo.toByteArray());
	}

	// =====================================================================================
	// Music: /music/bg1.mid (title), bg2.mid (map), bg3.mid (battle), sound1.mid (once).
	// Each melody is "note:beats" with C4 = 60; a type-0 MIDI file at 96 ticks per beat.
	// =====================================================================================

	static final String[][] MUSIC = {
		{ "/music/bg1.mid", "74", "120", "67:1 69:1 72:2 69:1 67:1 64:2 62:1 64:1 67:2 64:1 62:1 60:2" },
		{ "/music/bg2.mid", "0", "100", "60:1 62:1 64:1 67:1 69:2 67:1 64:1 62:2 60:1 62:1 64:2 60:2" },
		{ "/music/bg3.mid", "30", "150", "57:1 57:1 60:1 57:1 64:1 62:1 60:1 59:1 57:2 55:1 57:3" },
		{ "/music/sound1.mid", "10", "120", "72:1 76:1 79:2" },
	};

	static void music() throws Exception {
		// Each track: 96 ticks per beat, a tempo event and a program change at tick 0, then the
		// notes one after another.
		for (String[] m : MUSIC) {
			Sequence seq = new Sequence(Sequence.PPQ, 96);
			Track t = seq.createTrack();
			// Tempo is microseconds per beat: 120 bpm gives 60000000 / 120 = 500000, stored in
			// three bytes, high first.
			int usPerBeat = 60000000 / num(m[2]);
			t.add(new MidiEvent(new MetaMessage(0x51, new byte[] { (byte) (usPerBeat >> 16), (byte) (usPerBeat >> 8), (byte) usPerBeat }, 3), 0));
			// m[1] is the General MIDI program for channel 0.
			t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, num(m[1]), 0), 0));
			long tick = 0;
			for (String n : m[3].split(" ")) {
				String[] kv = n.split(":");
				int note = num(kv[0]);
				// A note of k beats lasts 96k ticks and is released 8 ticks early so repeated
				// pitches stay separate; e.g. '72:2' sounds from tick t to t+184.
				long len = 96L * num(kv[1]);
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + len - 8));
				tick += len;
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// File type 0: a single track.
			MidiSystem.write(seq, 0, bo);
			write(m[0], bo.toByteArray());
		}
	}

	// =====================================================================================
	// Font: /font.kdmf (MatrixFont.load): u8 glyphHeight, u8 rowBytes, u16 n, n * u16 char,
	// u8 asciiAdvance, u8 otherAdvance, u8 lineHeight, n * glyphHeight * rowBytes bitmap bytes
	// (1 bpp, MSB = left pixel). An unknown character draws the last glyph, here a box.
	// =====================================================================================

	static final int GLYPH_H = 12, ROW_BYTES = 2, ASCII_ADVANCE = 6, OTHER_ADVANCE = 12, LINE_H = 12;
	static final String[] FONT_FAMILIES = { "WenQuanYi Micro Hei Mono", "WenQuanYi Micro Hei", "WenQuanYi Zen Hei", "Noto Sans CJK SC", "Noto Sans SC", "Droid Sans Fallback", "AR PL UMing CN" };
	static final char FALLBACK = '\u25A1';

	static void font(TreeSet<Character> sourceChars) throws IOException {
		TreeSet<Character> chars = new TreeSet<>();
		// Printable ASCII 32-126 is always included.
		for (char c = 32; c < 127; c++) {
			chars.add(c);
		}
		chars.addAll(sourceChars);
		chars.addAll(textChars);
		// The box character is removed and appended after the sorted set, so it is always the last
		// glyph, the one drawn for unknown characters.
		chars.remove(FALLBACK);
		List<Character> list = new ArrayList<>(chars);
		list.add(FALLBACK);
		Font f = findFont(list).deriveFont(Font.PLAIN, 12f);

		// One glyph cell: ROW_BYTES * 8 = 16 px wide, GLYPH_H high, grey levels 0-255.
		BufferedImage img = new BufferedImage(8 * ROW_BYTES, GLYPH_H, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		// Antialiasing and fractional metrics off keep every pixel black or white, which packs
		// cleanly into 1 bit.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		// The baseline leaves at most 2 px for descenders; e.g. a descent of 3 puts it at y 10.
		int baseline = GLYPH_H - Math.min(fm.getDescent(), 2);

		Bin b = new Bin();
		b.b(GLYPH_H);
		b.b(ROW_BYTES);
		b.d.writeShort(list.size());
		for (char c : list) {
			// Each character as a 16-bit big-endian value.
			b.d.writeChar(c);
		}
		b.b(ASCII_ADVANCE);
		b.b(OTHER_ADVANCE);
		b.b(LINE_H);
		int missing = 0;
		for (char c : list) {
			g.setColor(Color.BLACK);
			// The cell is cleared before each glyph.
			g.fillRect(0, 0, img.getWidth(), GLYPH_H);
			g.setColor(Color.WHITE);
			if (c == FALLBACK) {
				// The outline spans x 1-10 and y 1-10, since drawRect covers width + 1 pixels.
				g.drawRect(1, 1, OTHER_ADVANCE - 3, GLYPH_H - 3);
			} else if (f.canDisplay(c)) {
				g.drawString(String.valueOf(c), 0, baseline);
			} else {
				missing++;
				// A character the font cannot draw gets a box, 4 px wide for ASCII and 10 px
				// otherwise.
				g.drawRect(1, 1, (c < 127 ? ASCII_ADVANCE : OTHER_ADVANCE) - 3, GLYPH_H - 3);
			}
			for (int y = 0; y < GLYPH_H; y++) {
				for (int k = 0; k < ROW_BYTES; k++) {
					int v = 0;
					for (int bit = 0; bit < 8; bit++) {
						// A grey value of 128 or more sets the bit, and bit 7 is the leftmost
						// pixel; e.g. pixels set at x 0 and x 9 give bytes 0x80 and 0x40.
						if ((img.getRaster().getSample(k * 8 + bit, y, 0) & 0xFF) >= 128) {
							v |= 0x80 >> bit;
						}
					}
					b.b(v);
				}
			}
		}
		g.dispose();
		write("/font.kdmf", b.bytes());
		System.out.println("GenerateResources: font " + f.getFontName(Locale.ROOT) + ", " + list.size() + " glyphs"
				+ (missing > 0 ? ", " + missing + " not in the font (drawn as boxes)" : ""));
	}

	static Font findFont(List<Character> chars) {
		StringBuilder sample = new StringBuilder();
		for (char c : chars) {
			// The sample holds only the glyph list's CJK Unified Ideographs (U+4E00-U+9FFF), since
			// those decide whether a font is usable.
			if (c >= 0x4E00 && c <= 0x9FFF) {
				sample.append(c);
			}
		}
		// With no such characters the sample is one ideograph, so a CJK-capable font is still
		// required.
		String need = sample.length() > 0 ? sample.toString() : "\u4E2D";
		String[] have = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT);
		// Preferred families first, then every installed family sorted by name; names not
		// installed are skipped.
		List<String> order = new ArrayList<>(Arrays.asList(FONT_FAMILIES));
		List<String> rest = new ArrayList<>(Arrays.asList(have));
		rest.sort(null);
		order.addAll(rest);
		List<String> present = Arrays.asList(have);
		for (String fam : order) {
			if (!present.contains(fam)) {
				continue;
			}
			Font f = new Font(fam, Font.PLAIN, 12);
			// canDisplayUpTo returns -1 only when every sample character can be drawn; the first
			// such family wins.
			if (f.canDisplayUpTo(need) == -1) {
				return f;
			}
		}
		throw new IllegalStateException("no CJK font found by AWT: install the Debian package fonts-wqy-microhei");
	}

	// =====================================================================================
	// Java source scan: every character of every string and char literal (after \\uXXXX
	// translation), and every complete "/....png" / "/....sprite" literal.
	// =====================================================================================

	static void scanSources(TreeSet<Character> chars, TreeSet<String> paths) throws IOException {
		List<Path> files;
		try (Stream<Path> s = Files.walk(srcRoot)) {
			// Sorted so the scan order does not depend on the file system.
			files = s.filter(p -> p.toString().endsWith(".java")).sorted().toList();
		}
		for (Path p : files) {
			// Unicode escapes are translated before literals are cut out, as in Java source, so an
			// escape inside a literal contributes its character.
			String src = unicodeEscapes(Files.readString(p, StandardCharsets.UTF_8));
			for (String lit : literals(src)) {
				for (int i = 0; i < lit.length(); i++) {
					char c = lit.charAt(i);
					// Control characters, DEL and surrogate halves are left out of the font.
					if (c >= 32 && c != 127 && !Character.isSurrogate(c)) {
						chars.add(c);
					}
				}
				// Only space-free literals that start with '/' and end in .png or .sprite count as
				// paths; e.g. "/h1.png" counts, while the pieces of "/" + name + ".png" do not.
				if (lit.startsWith("/") && (lit.endsWith(".png") || lit.endsWith(".sprite")) && lit.indexOf(' ') < 0) {
					paths.add(lit);
				}
			}
		}
	}

	/**
	 * Follows the Java source rule: a backslash starts an escape only when it ends an odd-length
	 * run of backslashes before a 'u', and several u's may follow. Three backslashes then u0041
	 * become two backslashes and 'A'; two backslashes then u0041 stay as written.
	 */
	static String unicodeEscapes(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\') {
				int j = i;
				while (j < s.length() && s.charAt(j) == '\\') {
					j++;
				}
				int slashes = j - i;
				if (slashes % 2 == 1 && j < s.length() && s.charAt(j) == 'u') {
					int k = j;
					while (k < s.length() && s.charAt(k) == 'u') {
						k++;
					}
					// Fewer than four characters after the u's means no escape, and the run is
					// copied unchanged.
					if (k + 4 <= s.length()) {
						// Copies every backslash of the run but the last, which belongs to the
						// escape.
						sb.append(s, i, j - 1);
						sb.append((char) Integer.parseInt(s.substring(k, k + 4), 16));
						i = k + 4;
						continue;
					}
				}
				sb.append(s, i, j);
				i = j;
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Returns the contents of every string, char and text-block literal outside comments, with
	 * escapes decoded in string and char literals; text blocks are taken raw, indentation and
	 * escapes included.
	 */
	static List<String> literals(String s) {
		List<String> out = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
				while (i < n && s.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int e = s.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 2;
			} else if (c == '"' && s.startsWith("\"\"\"", i)) {
				int e = s.indexOf("\"\"\"", i + 3);
				e = e < 0 ? n : e;
				out.add(s.substring(i + 3, e));
				i = e + 3;
			} else if (c == '"' || c == '\'') {
				StringBuilder lit = new StringBuilder();
				i++;
				// A literal also ends at a line break, so an unclosed quote cannot swallow the
				// rest of the file.
				while (i < n && s.charAt(i) != c && s.charAt(i) != '\n') {
					char d = s.charAt(i);
					if (d == '\\' && i + 1 < n) {
						char e = s.charAt(i + 1);
						i += 2;
						switch (e) {
						case 'n': lit.append('\n'); break;
						case 't': lit.append('\t'); break;
						case 'b': lit.append('\b'); break;
						case 'r': lit.append('\r'); break;
						case 'f': lit.append('\f'); break;
						// The Java escape for a space.
						case 's': lit.append(' '); break;
						default:
							if (e >= '0' && e <= '7') {
								int v = e - '0';
								// Octal escapes take up to three digits while the value stays at
								// most 0377: a backslash followed by 400 yields 32 from the first
								// two digits and leaves the final '0' as a plain character.
								for (int k = 0; k < 2 && i < n && s.charAt(i) >= '0' && s.charAt(i) <= '7' && v * 8 + (s.charAt(i) - '0') <= 0377; k++) {
									v = v * 8 + (s.charAt(i++) - '0');
								}
								lit.append((char) v);
							} else {
								// Other escapes, such as backslash and the quotes, stand for the
								// character itself.
								lit.append(e);
							}
						}
					} else {
						lit.append(d);
						i++;
					}
				}
				// Skips the closing quote.
				i++;
				out.add(lit.toString());
			} else {
				i++;
			}
		}
		return out;
	}

	// =====================================================================================
	// Helpers
	// =====================================================================================

	/** Big-endian record writer (DataOutputStream), noting every text for the font. */
	static final class Bin {
		/**
		 * Bytes accumulate in memory; bytes() flushes the stream and returns them.
		 */
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(bo);

		void b(int v) throws IOException {
			d.writeByte(v);
		}

		/**
		 * Writes one table cell by its layout letter. Unlike the script's little-endian ints, 'i'
		 * is a four-byte big-endian int; 's' is checked by shownText and written by writeUTF as a
		 * two-byte length and modified UTF-8.
		 */
		void put(String type, String v) throws IOException {
			switch (type) {
			case "b": {
				int x = num(v);
				check(x >= -128 && x <= 127, "byte field " + v);
				d.writeByte(x);
				break;
			}
			case "i":
				d.writeInt(num(v));
				break;
			case "z":
				// parseBoolean gives true only for 'true', ignoring case; any other text writes
				// false.
				d.writeBoolean(Boolean.parseBoolean(v));
				break;
			case "s":
				shownText(v);
				d.writeUTF(v);
				break;
			default:
				// An unknown layout letter stops the run.
				throw new IllegalStateException("layout type " + type);
			}
		}

		byte[] bytes() throws IOException {
			d.flush();
			return bo.toByteArray();
		}
	}

	/**
	 * A text the game draws: lowercase 'n' is the game's line break and 'R' starts a colour run
	 * in bubbles, so neither may appear; its characters go into the font.
	 */
	static void shownText(String s) {
		// Every character, CJK or not, goes into textChars for the font.
		check(s.indexOf('n') < 0 && s.indexOf('R') < 0, "shown text may not contain 'n' or 'R': " + s);
		for (int i = 0; i < s.length(); i++) {
			textChars.add(s.charAt(i));
		}
	}

	static int num(String s) {
		// Surrounding spaces are allowed; anything else that is not a whole decimal number throws
		// NumberFormatException.
		return Integer.parseInt(s.strip());
	}

	static void check(boolean ok, String what) {
		if (!ok) {
			// Every validation fails the whole run with its message; there are no warnings.
			throw new IllegalStateException(what);
		}
	}

	static void write(String path, byte[] data) throws IOException {
		check(!written.contains(path), "written twice: " + path);
		// Resource paths start with '/', which is dropped so they resolve inside out; e.g.
		// /music/bg1.mid becomes music/bg1.mid under out.
		Path p = out.resolve(path.substring(1));
		// Parent directories such as script/ or ui/ are created as needed.
		Files.createDirectories(p.getParent());
		Files.write(p, data);
		written.add(path);
	}
}
