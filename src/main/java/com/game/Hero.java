/*
 * Represents a playable hero. The constructor builds one from its role number, its map sprite and
 * a binary role resource. Stats come from three sources: per-level formulas, equipment looked up
 * by id in the shared GameData weapon and cloth tables, and five passive skill slots. recalcStats
 * rebuilds everything and fully heals. recalculateStats re-derives only the equipment parts from
 * the stored bonus fields, and levelUp and upgradeStat step live values directly. Several methods
 * also write shared GameData state (skill powers, weapon entry 1, gold, other heroes' skill
 * lists), so how many times and in what order they run changes the results. The battle rolls and
 * getDefense read the derived fields.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Stats are kept in layers. Level formulas go into the base fields, passive and upgrade gains into
 * the bonus fields, and equipment into the per-item fields. The derived live stats such as
 * defense, agility, critRate and speed are the sums of these layers.
 */
public final class Hero extends Unit implements Drawable {
   public boolean visible;
   public int level;
   public int minAttackBase;
   public int nextExp;
   public int attackPower;
   public int agility;
   public int critRate;
   public int skillId;
   public int rank;
   public int weaponId;
   public int armorId;
   public int bootsId;
   public int ringId;
   public int amuletId;
   /**
    * skillIds, skillLevels and skillExp are parallel ten-entry arrays indexed together. An id of 0
    * marks a free entry, which addSkill fills and levelUpSkills skips.
    */
   public byte[] skillIds;
   public byte[] skillLevels;
   public short[] skillExp;
   public int baseWoundDamage;
   public int baseWoundTurns;
   public int baseWoundRate;
   /**
    * Holds the five passive skill ids for this role. recalcStats matches them against book ids,
    * and upgradeStat uses the same numbering.
    */
   public int[] skillSlots;
   /**
    * Holds the level of each passive slot. A value of 5 in slot pairs 2 and 4, or 1 and 3, unlocks
    * a combination skill in recalcStats and upgradeStat.
    */
   public int[] skillSlotLevels;
   public int bonusMaxHp;
   public int money;
   public int extraBonus;
   public int pierceBonus;
   private int pierceRate;
   public int weaponCritBonus;
   public boolean defending;
   public boolean shielded;
   /**
    * Set to armorCrit plus bonusCrit. getDefense and rollHit use it as a percentage; rollCritical
    * does not read it.
    */
   private int critBonusPercent;
   Inventory inventory;
   public Sprite sprite;
   public boolean flipped;
   public BaseItem[] equipment;
   public int affection;
   private int baseMaxHp;
   private int baseMaxMp;
   private int baseDefense;
   private int baseAgility;
   private int baseLuck;
   private int baseSpeed;
   public boolean hidden;
   public boolean idle;
   /**
    * Starts true in the constructor and is cleared by the first recalcStats. This limits the
    * table-wide skill power and gold grants to a single application.
    */
   private boolean firstRecalc;
   int lastStep;
   private Rect hitbox;
   /**
    * The bonus fields from here to bonusDodge are built up by passive slots in recalcStats and by
    * upgradeStat. Only resetBonuses sets them back to zero.
    */
   private int bonusDefenseFlat;
   private int bonusAttack;
   private int bonusHpFlat;
   private int bonusMpFlat;
   private int bonusAgilityFlat;
   private int bonusLuckFlat;
   private int bonusSpeedFlat;
   private int bonusCrit;
   private int bonusDodge;
   /**
    * These live equipment contributions are written directly by recalcStats. recalculateStats
    * overwrites them from the matching base fields.
    */
   private int armorDefense;
   private int bootsDefense;
   private int armorHp;
   private int armorMp;
   private int ringHpBonus;
   private int ringMpBonus;
   private int bootsAgility;
   private int amuletLuck;
   private int amuletSpeed;
   private int armorCrit;
   /**
    * recalculateStats computes into these fields first and then copies them into the live
    * equipment fields above.
    */
   private int baseArmorDefense;
   private int baseBootsDefense;
   private int baseArmorHp;
   private int baseArmorMp;
   private int baseRingHp;
   private int baseRingMp;
   private int bootsBonusAgility;
   private int amuletBonusLuck;
   private int amuletBonusSpeed;
   private int armorCritBonus;
   /**
    * Written by upgradeStat and read only there, to choose the effect.
    */
   private int pendingSkillId;
   public byte roleId;
   public int speed;
   public int hitRate;
   public int baseHitRate;
   public int hpRegen;
   public int baseHpRegen;
   public int baseMpRegen;
   public int baseCrit;
   public int exp;
   public int trainingPoints;
   public int specialItemCount;
   public boolean acted;
   public boolean guarding;
   public int skillSlot;
   public int sealRate;
   public int woundRate;
   public int woundTurnsDealt;
   public int woundDamageDealt;
   /**
    * pierceFactor and damageCap are reset to 1 and to maxAttack at the end of each stat
    * recalculation.
    */
   public int pierceFactor;
   public int damageCap;

   /**
    * The sprite and skill slot ids are built from the roleId argument before the resource is read.
    * The roleId byte from the file then replaces the field but does not rebuild either of them.
    */
   public Hero(int roleId, int posX, int posY) {
      this.hidden = false;
      this.visible = true;
      this.idle = true;
      this.shielded = false;
      this.roleId = (byte)roleId;
      this.posX = posX;
      this.posY = posY;
      if (sprite == null) {
         sprite = new Sprite("/h" + roleId + ".sprite", "/h" + roleId + ".png");
      }

      this.skillIds = new byte[10];
      this.skillLevels = new byte[10];
      this.skillExp = new short[10];
      this.firstRecalc = true;
      this.inventory = new Inventory();
      this.skillSlotLevels = new int[5];
      this.skillSlots = new int[5];

      // each role owns five consecutive skill ids
      for(int slot = 0; slot < 5; ++slot) {
         // Example: role 2 gives slot ids 6, 7, 8, 9 and 10. This matches the pendingSkillId
         // formula in upgradeStat.
         this.skillSlots[slot] = 5 * (this.roleId - 1) + slot + 1;
      }

      this.equipment = new BaseItem[5];
      InputStream input = this.getClass().getResourceAsStream("/role" + this.roleId + ".bin");
      DataInputStream stream = new DataInputStream(input);

      // role definition file; skipped entries are read and discarded
      try {
         // Fields must be read in exactly the resource's layout order. Any change to the file
         // format shifts every later read.
         this.roleId = stream.readByte();
         this.name = stream.readUTF();
         this.hp = stream.readInt();
         this.baseMaxHp = stream.readInt();
         this.mp = stream.readInt();
         this.baseMaxMp = stream.readInt();
         this.baseHpRegen = stream.readInt();
         this.baseMpRegen = stream.readInt();
         this.minAttackBase = stream.readInt();
         this.nextExp = stream.readInt();
         this.attackPower = stream.readInt();
         // The stored defense is lowered by 20 here. setBaseStats later replaces baseDefense with
         // the level formula when recalcStats runs.
         this.baseDefense = stream.readInt() - 20;
         this.level = stream.readByte();
         this.baseAgility = stream.readByte();
         this.baseLuck = stream.readByte();
         this.rank = stream.readByte();
         this.weaponId = stream.readByte();
         this.armorId = stream.readByte();
         // These bytes, the later byte, boolean and string are read only to stay aligned with the
         // file layout; their values are dropped.
         stream.readByte();
         stream.readByte();
         this.skillId = stream.readByte();
         stream.readByte();
         stream.readBoolean();
         stream.readUTF();
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         stream.close();
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // These defaults hold until the first recalculation. hitRate starts equal to baseHitRate,
      // and later code only adds to hitRate.
      this.agility = 10;
      this.speed = 30;
      this.defending = false;
      this.baseHitRate = 95;
      this.hitRate = this.baseHitRate;
   }

   // adds the skill to the first free slot unless it is already known
   public final void addSkill(int id) {
      // The first pass scans all ten entries for the id. If it is found, id becomes 0, so the
      // second pass inserts nothing. Otherwise the second pass writes the id into the first entry
      // that is 0 and then zeroes id, so only one entry is filled. When no entry is free, nothing
      // is added, and an id of 0 never adds anything. Example: entries {3,0,0,...} with id 5 give
      // {3,5,0,...}.
      int i = 0;

      // The loop body runs only once, because both paths reach the return.
      while(true) {
         if (i < this.skillIds.length) {
            if (this.skillIds[i] != id) {
               ++i;
               continue;
            }

            id = 0;
         }

         for(i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] == 0 && id != 0) {
               this.skillIds[i] = (byte)id;
               id = 0;
            }
         }

         return;
      }
   }

   public final void levelUpSkills() {
      for(int i = 0; i < this.skillIds.length; ++i) {
         // A skill advances only at skillExp 100 or more and below level 3; the level shown in the
         // message is the stored level plus one.
         if (this.skillIds[i] != 0 && this.skillExp[i] >= 100 && this.skillLevels[i] < 3) {
            ++this.skillLevels[i];
            // The power increase goes to the shared skill table entry, so it applies wherever that
            // skill id is used. This matches the growth times level that recalcStats adds on its
            // first call.
            GameData.skillTable.getSkill(this.skillIds[i]).power += GameData.skillTable.getSkill(this.skillIds[i]).powerGrowth;
            this.skillExp[i] = 0;
            BattleScreen.message = GameData.skillTable.getSkill(this.skillIds[i]).name + "升至" + (this.skillLevels[i] + 1) + "级";
            // Setting the message, the blocking flag and state 7 hands the level-up notice to the
            // battle screen. If several skills advance in one call, only the last message remains.
            BattleScreen.messageBlocking = true;
            BattleScreen.state = 7;
         }
      }

   }

   public final Rect getHitbox() {
      // A single Rect is reused, so a caller that kept an earlier result sees it move. The box is
      // 20 by 13 and starts 10 pixels left of and above the position. Example: position (100, 50)
      // spans x 90 to 110 and y 40 to 53.
      if (this.hitbox == null) {
         this.hitbox = new Rect(this.posX - 10, this.posY - 10, 20, 13);
      } else {
         this.hitbox.left = this.posX - 10;
         this.hitbox.top = this.posY - 10;
         this.hitbox.height = 13;
         this.hitbox.width = 20;
      }

      return this.hitbox;
   }

   public final void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final int getWidth() {
      return this.posX;
   }

   public final int getHeight() {
      return this.posY;
   }

   public final void draw(Graphics g, int offsetX, int offsetY) {
      // In game state 7, or when hidden, the hero is drawn through its battle animator instead
      // of its map sprite.
      if (GameScreen.gameState == 7 || this.hidden) {
         // Anchor 33 combines Graphics.HCENTER and Graphics.BOTTOM. The shadow is centered on posX
         // with its bottom edge 5 pixels below posY.
         g.drawImage(GameScreen.shadowImage, this.posX - offsetX, this.posY - offsetY + 5, 33);
         if (this.roleId == 2) {
            // Role 2's animator transform is reset to 0 on every frame drawn on this path.
            this.animator.setTransform(0);
         }

         this.animator.setPosition(this.posX - offsetX, this.posY - offsetY);
         this.animator.paint(g);
         // The frame is advanced after painting. isAnimationDone is checked against the advanced
         // frame index.
         this.animator.nextFrame();
         // After a non-idle action finishes, the animator returns to action 0, the hero is marked
         // idle again, and GameScreen.phase is set back to 0.
         if (!this.idle && this.isAnimationDone()) {
            this.animator.setAction(0);
            this.idle = true;
            GameScreen.phase = 0;
         }
         return;
      }

      if (!this.visible || this.sprite == null) {
         return;
      }

      // On the map path the shadow is drawn with the same anchor and offset as on the animator
      // path, and the sprite advances one frame per draw.
      this.sprite.visible = true;
      g.drawImage(GameScreen.shadowImage, this.posX - offsetX, this.posY - offsetY + 5, 33);
      this.sprite.setPosition(this.posX - offsetX, this.posY - offsetY);
      this.sprite.paint(g);
      this.sprite.nextFrame();
   }

   /**
    * Static because it edits only weapon entry 1 in the shared table. Every hero equipping that id
    * sees the new name, value and attack range.
    */
   public static void applyWeaponRefine() {
      // Rewrites weapon 1 from its tier on every recalcStats call. Tiers outside 1 to 4 leave it
      // unchanged, and tiers 1 and 2 leave kind, effectRate and effectValue as they were.
      switch(GameData.weaponTable.getWeapon(1).refineLevel) {
         case 1:
            GameData.weaponTable.getWeapon(1).name = "初恋情箭";
            GameData.weaponTable.getWeapon(1).value = 10;
            GameData.weaponTable.getWeapon(1).summary = "初级，攻击105-200,可炼化";
            GameData.weaponTable.getWeapon(1).maxAttack = 200;
            GameData.weaponTable.getWeapon(1).minAttack = 105;
            break;
         case 2:
            GameData.weaponTable.getWeapon(1).name = "热吻情箭";
            GameData.weaponTable.getWeapon(1).value = 20;
            GameData.weaponTable.getWeapon(1).summary = "中级，220-300,可炼化";
            GameData.weaponTable.getWeapon(1).maxAttack = 300;
            GameData.weaponTable.getWeapon(1).minAttack = 220;
            break;
         case 3:
            GameData.weaponTable.getWeapon(1).name = "携美情箭";
            GameData.weaponTable.getWeapon(1).value = 30;
            GameData.weaponTable.getWeapon(1).summary = "高级， 350-500，流血几率+10%可炼化";
            GameData.weaponTable.getWeapon(1).maxAttack = 500;
            GameData.weaponTable.getWeapon(1).minAttack = 350;
            // Tiers 3 and 4 set kind 1, which recalcStats reads to replace wound rate and wound
            // damage. Example: tier 4 gives wound rate 15 and wound damage 30.
            GameData.weaponTable.getWeapon(1).kind = 1;
            GameData.weaponTable.getWeapon(1).effectRate = 10;
            GameData.weaponTable.getWeapon(1).effectValue = 20;
            break;
         case 4:
            GameData.weaponTable.getWeapon(1).name = "飞天情箭";
            GameData.weaponTable.getWeapon(1).value = 30;
            GameData.weaponTable.getWeapon(1).summary = "仙级，600-800，流血几率+15%，暴击几率+10%,到顶级";
            GameData.weaponTable.getWeapon(1).maxAttack = 800;
            GameData.weaponTable.getWeapon(1).minAttack = 600;
            GameData.weaponTable.getWeapon(1).kind = 1;
            GameData.weaponTable.getWeapon(1).effectRate = 15;
            GameData.weaponTable.getWeapon(1).effectValue = 30;
      }

   }

   /**
    * Only a role 2 or role 3 hero with positive affection has any effect. It grants skill 19 or 20
    * to hero entry 0 and sets that skill's shared power. recalcStats calls this on every rebuild.
    */
   public final void applyBonuses() {
      if (this.affection > 0 && this.roleId == 2) {
         // addSkill ignores ids that are already known, so repeated rebuilds do not add a second
         // copy.
         GameData.heroes[0].addSkill(19);
      }

      if (this.affection > 0 && this.roleId == 3) {
         GameData.heroes[0].addSkill(20);
      }

      if (this.affection > 0 && this.roleId == 2) {
         // The effect is assigned rather than added, so repeated calls give the same value.
         // Example: affection 3 gives 300.
         GameData.skillTable.getSkill(19).power = 200 + (this.affection - 1) * 50;
      }

      if (this.affection > 0 && this.roleId == 3) {
         // Shift binds looser than subtraction, so this is (affection - 1) * 2. Example: affection 3 gives
         // 16.
         GameData.skillTable.getSkill(20).power = 12 + (this.affection - 1 << 1);
      }

   }

   /**
    * Order matters here. Level-based HP and MP come first, then setBaseStats, then affection
    * bonuses, first-call skill growth, weapon refine, passive slots, combination unlocks,
    * equipment, and finally the sums. Because hp and mp are first set to the base maxima, the
    * checks near the end always raise them to the new maxima, so this method always fully heals.
    */
   public final void recalcStats() {
      if (this.roleId == 1) {
         // Example: role 1 at level 3 gets 180 + 2*110 = 400 base HP and 100 + 2*15 = 130 base MP.
         // Roles outside 1 to 3 keep their loaded values.
         this.baseMaxHp = 180 + (this.level - 1) * 110;
         this.baseMaxMp = 100 + (this.level - 1) * 15;
      } else if (this.roleId == 2) {
         this.baseMaxHp = 150 + (this.level - 1) * 120;
         this.baseMaxMp = 60 + (this.level - 1) * 15;
      } else if (this.roleId == 3) {
         this.baseMaxHp = 170 + (this.level - 1) * 110;
         this.baseMaxMp = 150 + (this.level - 1) * 15;
      }

      this.hp = this.baseMaxHp;
      this.mp = this.baseMaxMp;
      this.setBaseStats();
      this.applyBonuses();
      // skill levels, gold and the passive slots' shared skill effects are applied only once
      boolean firstCall = this.firstRecalc;
      if (this.firstRecalc) {
         for(int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] != 0 && this.skillLevels[i] > 0) {
               // This adds growth once per stored level to the shared item table; firstRecalc keeps
               // later calls from stacking it again. Example: growth 5 and level 2 add 10.
               GameData.skillTable.getSkill(this.skillIds[i]).power += GameData.skillTable.getSkill(this.skillIds[i]).powerGrowth * this.skillLevels[i];
            }
         }

         this.firstRecalc = false;
      }

      applyWeaponRefine();

      // Passive slots add to the bonus fields with +=; resetBonuses clears only its nine fields,
      // so baseWoundDamage, baseWoundRate, hitRate and hpRegen are not cleared by it between calls. Gold
      // and the shared skill effects (types 11, 14 and 15) are added on the first call only;
      // upgradeStat adds each later level.
      for(int moveId = 1; moveId < 16; ++moveId) {
         // Each of the book ids 1 to 15 is compared with every slot. The matching book's level
         // field chooses the effect, and each effect scales with that slot's level. The percentage
         // effects read maxHp, defense and maxMp before this call recomputes them further down, so
         // they use the previous results.
         for(int slot = 0; slot < 5; ++slot) {
            if (this.skillSlots[slot] == GameData.bookTable.getBook(moveId).bookId && this.skillSlotLevels[slot] > 0) {
               switch(GameData.bookTable.getBook(moveId).level) {
                  case 1:
                     // Example: slot level 2 with attackPower 100 adds 2*100*3/100 = 6.
                     this.bonusAttack += this.skillSlotLevels[slot] * this.attackPower * 3 / 100;
                     break;
                  case 2:
                     this.baseWoundDamage += this.skillSlotLevels[slot] * 50;
                     // The shift multiplies by 4. Example: slot level 2 adds 100 wound damage and
                     // 8 wound rate, and sets baseWoundTurns to 3 if it was below 3.
                     this.baseWoundRate += this.skillSlotLevels[slot] << 2;
                     if (this.baseWoundTurns < 3) {
                        this.baseWoundTurns = 1 + this.skillSlotLevels[slot];
                     }
                     break;
                  case 3:
                     // The shift doubles the level. Example: slot level 3 adds 6 agility.
                     this.bonusAgilityFlat += this.skillSlotLevels[slot] << 1;
                     break;
                  case 4:
                     this.bonusLuckFlat += this.skillSlotLevels[slot] * 3;
                     this.baseWoundDamage += this.skillSlotLevels[slot] * 20;
                     break;
                  case 5:
                     this.bonusSpeedFlat += this.skillSlotLevels[slot] * 6;
                     break;
                  case 6:
                     // Example: slot level 2 with a previous maxHp of 400 adds 2*400*5/100 = 40.
                     this.bonusHpFlat += this.skillSlotLevels[slot] * this.maxHp * 5 / 100;
                     break;
                  case 7:
                     this.bonusDefenseFlat += this.skillSlotLevels[slot] * 10;
                     break;
                  case 8:
                     this.bonusDefenseFlat += this.skillSlotLevels[slot] * this.defense * 5 / 100;
                     break;
                  case 9:
                     this.bonusDodge += this.skillSlotLevels[slot] * 3;
                     this.pierceBonus += this.skillSlotLevels[slot] * 5;
                     break;
                  case 10:
                     // Integer division means a small baseCrit adds nothing. Example: slot level 1
                     // with baseCrit 10 adds 10*5/100 = 0.
                     this.bonusCrit += this.skillSlotLevels[slot] * this.baseCrit * 5 / 100;
                     this.hitRate += this.skillSlotLevels[slot] * 3;
                     break;
                  case 11:
                     if (firstCall) {
                        GameData.skillTable.getSkill(7).power += this.skillSlotLevels[slot] * 5;
                        GameData.skillTable.getSkill(9).power += this.skillSlotLevels[slot] * 5;
                     }
                     break;
                  case 12:
                     this.hpRegen += this.skillSlotLevels[slot] * 6;
                     break;
                  case 13:
                     this.bonusMpFlat += this.skillSlotLevels[slot] * this.maxMp * 5 / 100;
                     break;
                  case 14:
                     if (firstCall) {
                        GameData.gold += this.skillSlotLevels[slot] * 3;
                     }
                     break;
                  case 15:
                     if (firstCall) {
                        GameData.skillTable.getSkill(10).power += this.skillSlotLevels[slot] * 3;
                     }
               }
            }
         }
      }

      // Each role's combination checks add the skill to a fixed GameData.heroes entry (0, 1 or 2),
      // not to this hero.
      if (this.roleId == 1 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[0].addSkill(21);
      }

      if (this.roleId == 1 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[0].addSkill(22);
      }

      if (this.roleId == 2 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[1].addSkill(25);
      }

      if (this.roleId == 2 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[1].addSkill(26);
      }

      if (this.roleId == 3 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[2].addSkill(23);
      }

      if (this.roleId == 3 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[2].addSkill(24);
      }

      // Equipment entries are ordered weapon, armor, boots, ring, amulet. Ids of 0 leave their
      // entry null.
      if (this.weaponId != 0) {
         this.equipment[0] = GameData.weaponTable.getWeapon(this.weaponId);
      } else {
         this.equipment[0] = null;
      }

      if (this.armorId != 0) {
         this.equipment[1] = GameData.clothTable.getCloth(this.armorId);
      } else {
         this.equipment[1] = null;
      }

      if (this.bootsId != 0) {
         this.equipment[2] = GameData.clothTable.getCloth(this.bootsId);
      } else {
         this.equipment[2] = null;
      }

      if (this.ringId != 0) {
         this.equipment[3] = GameData.clothTable.getCloth(this.ringId);
      } else {
         this.equipment[3] = null;
      }

      if (this.amuletId != 0) {
         this.equipment[4] = GameData.clothTable.getCloth(this.amuletId);
      } else {
         this.equipment[4] = null;
      }

      // These weapon assignments use =, so for kind 1 they replace the baseWoundDamage and baseWoundRate
      // built by passive slot type 2 above.
      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 1) {
         this.baseWoundRate = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
         this.baseWoundDamage = GameData.weaponTable.getWeapon(this.weaponId).effectValue;
      }

      // Weapon kinds 3 and 4 both set the same field from effectRate.
      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 2) {
         this.pierceRate = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
         this.pierceBonus = GameData.weaponTable.getWeapon(this.weaponId).effectValue;
      }

      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 3) {
         this.weaponCritBonus = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
      }

      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 4) {
         this.weaponCritBonus = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
      }

      if (this.weaponId > 0) {
         // Example: attackPower 100, bonusAttack 6 and a weapon of 105 to 200 give 211 to 306.
         // Without a weapon the range is 106 to 116.
         this.minAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).minAttack;
         this.maxAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).maxAttack;
      } else {
         this.minAttack = this.bonusAttack + this.attackPower;
         this.maxAttack = this.bonusAttack + this.attackPower + 10;
      }

      if (this.armorId > 0) {
         // For armor, power feeds defense; bonus feeds max HP for statKind 2 and max MP for statKind 3.
         // Other slots add nothing.
         switch(GameData.clothTable.getCloth(this.armorId).statKind) {
            case 2:
               this.armorDefense = GameData.clothTable.getCloth(this.armorId).power;
               this.armorHp = GameData.clothTable.getCloth(this.armorId).bonus;
               this.armorMp = 0;
               break;
            case 3:
               this.armorDefense = GameData.clothTable.getCloth(this.armorId).power;
               this.armorMp = GameData.clothTable.getCloth(this.armorId).bonus;
               this.armorHp = 0;
               break;
            default:
               this.armorDefense = 0;
               this.armorHp = 0;
               this.armorMp = 0;
         }
      } else {
         this.armorDefense = 0;
         this.armorHp = 0;
         this.armorMp = 0;
      }

      // Armor ids 14 to 17 add 5, 10, 15 or 20 crit percent; no armor gives 0.
      this.armorCrit = 0;
      if (this.armorId != 0) {
         if (GameData.clothTable.getCloth(this.armorId).id == 14) {
            this.armorCrit = 5;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 15) {
            this.armorCrit = 10;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 16) {
            this.armorCrit = 15;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 17) {
            this.armorCrit = 20;
         } else {
            this.armorCrit = 0;
         }
      }

      // Only statKind 4 counts here: power feeds defense and bonus feeds agility.
      if (this.bootsId > 0 && GameData.clothTable.getCloth(this.bootsId).statKind == 4) {
         this.bootsDefense = GameData.clothTable.getCloth(this.bootsId).power;
         this.bootsAgility = GameData.clothTable.getCloth(this.bootsId).bonus;
      } else {
         this.bootsDefense = 0;
         this.bootsAgility = 0;
      }

      if (this.ringId > 0) {
         // statKind 5 adds HP, 6 adds MP, and 7 adds power to HP and bonus to MP.
         switch(GameData.clothTable.getCloth(this.ringId).statKind) {
            case 5:
               this.ringHpBonus = GameData.clothTable.getCloth(this.ringId).power;
               this.ringMpBonus = 0;
               break;
            case 6:
               this.ringMpBonus = GameData.clothTable.getCloth(this.ringId).power;
               this.ringHpBonus = 0;
               break;
            case 7:
               this.ringHpBonus = GameData.clothTable.getCloth(this.ringId).power;
               this.ringMpBonus = GameData.clothTable.getCloth(this.ringId).bonus;
               break;
            default:
               this.ringHpBonus = 0;
               this.ringMpBonus = 0;
         }
      } else {
         this.ringHpBonus = 0;
         this.ringMpBonus = 0;
      }

      // statKind 7 sets luck and 8 speed; whichever applies clears the other field.
      if (this.amuletId > 0 && GameData.clothTable.getCloth(this.amuletId).statKind == 7) {
         this.amuletLuck = GameData.clothTable.getCloth(this.amuletId).power;
         this.amuletSpeed = 0;
      } else if (this.amuletId > 0 && GameData.clothTable.getCloth(this.amuletId).statKind == 8) {
         this.amuletSpeed = GameData.clothTable.getCloth(this.amuletId).power;
         this.amuletLuck = 0;
      } else {
         this.amuletLuck = 0;
         this.amuletSpeed = 0;
      }

      // Example: base 400, armor 50, ring 30 and passive 20 give a maxHp of 500.
      this.maxHp = this.baseMaxHp + this.armorHp + this.ringHpBonus + this.bonusHpFlat;
      this.maxMp = this.baseMaxMp + this.armorMp + this.ringMpBonus + this.bonusMpFlat;
      if (this.hp >= this.baseMaxHp) {
         this.hp = this.maxHp;
      }

      if (this.mp >= this.baseMaxMp) {
         this.mp = this.maxMp;
      }

      // Defense sums the base, armor, boots and flat passive values. Example: 50 + 40 + 10 + 20 =
      // 120.
      this.defense = this.baseDefense + this.armorDefense + this.bootsDefense + this.bonusDefenseFlat;
      this.agility = this.baseAgility + this.bootsAgility + this.bonusAgilityFlat;
      // critRate is built from luck values. rollCritical compares it against a roll, so it acts as
      // a percent chance.
      this.critRate = this.baseLuck + this.amuletLuck + this.bonusLuckFlat;
      this.critBonusPercent = this.armorCrit + this.bonusCrit;
      this.speed = this.baseSpeed + this.amuletSpeed + this.bonusSpeedFlat;
      // The dealt wound values are copied from the base wound fields, which either passive slot
      // type 2 or a kind 1 weapon produced.
      this.woundRate = this.baseWoundRate;
      this.woundTurnsDealt = this.baseWoundTurns;
      this.woundDamageDealt = this.baseWoundDamage;
      this.pierceFactor = 1;
      this.damageCap = this.maxAttack;
   }

   /**
    * recalcStats does not call this, while its passive slot loop adds onto these fields. Clearing
    * them before a rebuild keeps slot effects from being counted again.
    */
   public final void resetBonuses() {
      this.bonusDefenseFlat = 0;
      this.bonusAttack = 0;
      this.bonusHpFlat = 0;
      this.bonusMpFlat = 0;
      this.bonusAgilityFlat = 0;
      this.bonusLuckFlat = 0;
      this.bonusSpeedFlat = 0;
      this.bonusCrit = 0;
      this.bonusDodge = 0;
   }

   /**
    * Example: role 1 at level 3 gives attackPower 120, baseDefense 50, nextExp 12*3*3 + 50 = 158,
    * baseAgility 3, baseLuck 6 and baseSpeed 13. Roles outside 1 to 3 change nothing.
    */
   public final void setBaseStats() {
      if (this.roleId == 1) {
         this.attackPower = 80 + (this.level - 1) * 20;
         this.baseDefense = 30 + (this.level - 1) * 10;
         this.nextExp = 12 * this.level * this.level + 50;
         this.baseAgility = this.level;
         this.baseLuck = this.level + 3;
         this.baseSpeed = this.level + 10;
      } else if (this.roleId == 2) {
         this.attackPower = 70 + (this.level - 1) * 10;
         this.baseDefense = 40 + (this.level - 1) * 15;
         this.nextExp = 12 * this.level * this.level + 60;
         this.baseAgility = this.level;
         this.baseLuck = this.level - 1;
         this.baseSpeed = this.level + 5;
      } else if (this.roleId == 3) {
         this.attackPower = 70 + (this.level - 1) * 10;
         this.baseDefense = 20 + (this.level - 1) * 10;
         this.nextExp = 12 * this.level * this.level + 60;
         this.baseAgility = this.level;
         this.baseLuck = this.level;
         this.baseSpeed = this.level + 1;
      }

   }

   /**
    * level is read but never changed here. nextExp, the skill unlocks and setBaseStats all use
    * whatever level holds at call time.
    */
   public final void levelUp() {
      if (this.roleId == 1) {
         // The live and base maxima both grow by the role's per-level step, the same step the
         // recalcStats formulas use. Example: role 2 gains 120 HP and 15 MP.
         this.maxHp += 110;
         this.maxMp += 15;
         this.baseMaxHp += 110;
         this.baseMaxMp += 15;
      } else if (this.roleId == 2) {
         this.maxHp += 120;
         this.maxMp += 15;
         this.baseMaxHp += 120;
         this.baseMaxMp += 15;
      } else if (this.roleId == 3) {
         this.maxHp += 110;
         this.maxMp += 15;
         this.baseMaxHp += 110;
         this.baseMaxMp += 15;
      }

      // The hero is fully healed to the raised maxima.
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      if (this.roleId == 1) {
         this.attackPower += 20;
         // defense, agility, critRate and speed are stepped directly. setBaseStats sets only their
         // base fields, so these live values keep the step until the next recalculation.
         this.defense += 10;
         this.nextExp = 12 * this.level * this.level + 50;
         ++this.agility;
         ++this.critRate;
         ++this.speed;
      } else if (this.roleId == 2) {
         this.attackPower += 10;
         this.defense += 15;
         this.nextExp = 12 * this.level * this.level + 60;
         ++this.agility;
         ++this.critRate;
         ++this.speed;
      } else if (this.roleId == 3) {
         this.attackPower += 10;
         this.defense += 10;
         this.nextExp = 12 * this.level * this.level + 60;
         ++this.agility;
         ++this.critRate;
         ++this.speed;
      }

      if (this.weaponId > 0) {
         this.minAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).minAttack;
         this.maxAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).maxAttack;
      } else {
         this.minAttack = this.bonusAttack + this.attackPower;
         this.maxAttack = this.bonusAttack + this.attackPower + 10;
      }

      // skills unlocked at fixed levels per role
      if (this.roleId == 1 && this.level == 3) {
         this.addSkill(2);
      } else if (this.roleId == 1 && this.level == 5) {
         this.addSkill(3);
      } else if (this.roleId == 1 && this.level == 7) {
         this.addSkill(4);
      } else if (this.roleId == 1 && this.level == 9) {
         this.addSkill(5);
      }

      if (this.roleId == 3 && this.level == 6) {
         this.addSkill(8);
      } else if (this.roleId == 3 && this.level == 9) {
         this.addSkill(9);
      } else if (this.roleId == 3 && this.level == 12) {
         this.addSkill(10);
      } else if (this.roleId == 3 && this.level == 14) {
         this.addSkill(11);
      } else if (this.roleId == 3 && this.level == 18) {
         this.addSkill(12);
      }

      if (this.roleId == 2 && this.level == 5) {
         this.addSkill(14);
      } else if (this.roleId == 2 && this.level == 8) {
         this.addSkill(15);
      } else if (this.roleId == 2 && this.level == 10) {
         this.addSkill(16);
      } else if (this.roleId == 2 && this.level == 12) {
         this.addSkill(17);
      } else if (this.roleId == 2 && this.level == 16) {
         this.addSkill(18);
      }

      // setBaseStats runs last and replaces attackPower and nextExp with the level formulas;
      // minAttack and maxAttack above were computed from the stepped attackPower.
      this.setBaseStats();
   }

   /**
    * Unlike recalcStats, this does not touch level formulas, passive slots or shared tables, and
    * it does not force a full heal. It rebuilds the derived stats from the bonus fields already
    * stored, so gains recorded by upgradeStat carry over.
    */
   public final void recalculateStats() {
      if (this.weaponId != 0) {
         this.equipment[0] = GameData.weaponTable.getWeapon(this.weaponId);
      } else {
         this.equipment[0] = null;
      }

      if (this.armorId != 0) {
         this.equipment[1] = GameData.clothTable.getCloth(this.armorId);
      } else {
         this.equipment[1] = null;
      }

      if (this.bootsId != 0) {
         this.equipment[2] = GameData.clothTable.getCloth(this.bootsId);
      } else {
         this.equipment[2] = null;
      }

      if (this.ringId != 0) {
         this.equipment[3] = GameData.clothTable.getCloth(this.ringId);
      } else {
         this.equipment[3] = null;
      }

      if (this.amuletId != 0) {
         this.equipment[4] = GameData.clothTable.getCloth(this.amuletId);
      } else {
         this.equipment[4] = null;
      }

      // The weapon effect and attack range logic repeats recalcStats. Only the kind 1 branch
      // replaces the base wound values.
      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 1) {
         this.baseWoundRate = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
         this.baseWoundDamage = GameData.weaponTable.getWeapon(this.weaponId).effectValue;
      }

      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 2) {
         this.pierceRate = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
         this.pierceBonus = GameData.weaponTable.getWeapon(this.weaponId).effectValue;
      }

      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 3) {
         this.weaponCritBonus = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
      }

      if (this.weaponId > 0 && GameData.weaponTable.getWeapon(this.weaponId).kind == 4) {
         this.weaponCritBonus = GameData.weaponTable.getWeapon(this.weaponId).effectRate;
      }

      if (this.weaponId > 0) {
         this.minAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).minAttack;
         this.maxAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).maxAttack;
      } else {
         this.minAttack = this.bonusAttack + this.attackPower;
         this.maxAttack = this.bonusAttack + this.attackPower + 10;
      }

      if (this.armorId > 0) {
         switch(GameData.clothTable.getCloth(this.armorId).statKind) {
            case 2:
               this.baseArmorDefense = GameData.clothTable.getCloth(this.armorId).power;
               this.baseArmorHp = GameData.clothTable.getCloth(this.armorId).bonus;
               this.baseArmorMp = 0;
               break;
            case 3:
               this.baseArmorDefense = GameData.clothTable.getCloth(this.armorId).power;
               this.baseArmorMp = GameData.clothTable.getCloth(this.armorId).bonus;
               this.baseArmorHp = 0;
               break;
            default:
               this.baseArmorDefense = 0;
               this.baseArmorHp = 0;
               this.baseArmorMp = 0;
         }
      } else {
         this.baseArmorDefense = 0;
         this.baseArmorHp = 0;
         this.baseArmorMp = 0;
      }

      this.armorCritBonus = 0;
      if (this.armorId != 0) {
         if (GameData.clothTable.getCloth(this.armorId).id == 14) {
            this.armorCritBonus = 5;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 15) {
            this.armorCritBonus = 10;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 16) {
            this.armorCritBonus = 15;
         } else if (GameData.clothTable.getCloth(this.armorId).id == 17) {
            this.armorCritBonus = 20;
         } else {
            this.armorCritBonus = 0;
         }
      }

      if (this.bootsId > 0 && GameData.clothTable.getCloth(this.bootsId).statKind == 4) {
         this.baseBootsDefense = GameData.clothTable.getCloth(this.bootsId).power;
         this.bootsBonusAgility = GameData.clothTable.getCloth(this.bootsId).bonus;
      } else {
         this.baseBootsDefense = 0;
         this.bootsBonusAgility = 0;
      }

      if (this.ringId > 0) {
         switch(GameData.clothTable.getCloth(this.ringId).statKind) {
            case 5:
               this.baseRingHp = GameData.clothTable.getCloth(this.ringId).power;
               this.baseRingMp = 0;
               break;
            case 6:
               this.baseRingMp = GameData.clothTable.getCloth(this.ringId).power;
               this.baseRingHp = 0;
               break;
            case 7:
               this.baseRingHp = GameData.clothTable.getCloth(this.ringId).power;
               this.baseRingMp = GameData.clothTable.getCloth(this.ringId).bonus;
               break;
            default:
               this.baseRingHp = 0;
               this.baseRingMp = 0;
         }
      } else {
         this.baseRingHp = 0;
         this.baseRingMp = 0;
      }

      if (this.amuletId > 0 && GameData.clothTable.getCloth(this.amuletId).statKind == 7) {
         this.amuletBonusLuck = GameData.clothTable.getCloth(this.amuletId).power;
         this.amuletBonusSpeed = 0;
      } else if (this.amuletId > 0 && GameData.clothTable.getCloth(this.amuletId).statKind == 8) {
         this.amuletBonusSpeed = GameData.clothTable.getCloth(this.amuletId).power;
         this.amuletBonusLuck = 0;
      } else {
         this.amuletBonusLuck = 0;
         this.amuletBonusSpeed = 0;
      }

      // Example: base 400 with armor 50, ring 30 and bonus 20 gives 500. A hero at 250 hp keeps
      // 250, and one at 400 or more goes to 500.
      this.maxHp = this.baseMaxHp + this.baseArmorHp + this.baseRingHp + this.bonusHpFlat;
      this.maxMp = this.baseMaxMp + this.baseArmorMp + this.baseRingMp + this.bonusMpFlat;
      // recalculateStats keeps current hp and mp for a damaged hero; they are raised to the new
      // maximum only when at or above the base maximum.
      if (this.hp >= this.baseMaxHp) {
         this.hp = this.maxHp;
      }

      if (this.mp >= this.baseMaxMp) {
         this.mp = this.maxMp;
      }

      this.defense = this.baseDefense + this.baseArmorDefense + this.baseBootsDefense + this.bonusDefenseFlat;
      this.agility = this.baseAgility + this.bootsBonusAgility + this.bonusAgilityFlat;
      this.critRate = this.baseLuck + this.amuletBonusLuck + this.bonusLuckFlat;
      this.critBonusPercent = this.armorCritBonus + this.bonusCrit;
      this.speed = this.baseSpeed + this.amuletBonusSpeed + this.bonusSpeedFlat;
      // recalculateStats computes into the base* fields first, then copies them over the live
      // equipment fields, so both sets match after every call.
      this.armorDefense = this.baseArmorDefense;
      this.bootsDefense = this.baseBootsDefense;
      this.armorHp = this.baseArmorHp;
      this.armorMp = this.baseArmorMp;
      this.ringHpBonus = this.baseRingHp;
      this.ringMpBonus = this.baseRingMp;
      this.bootsAgility = this.bootsBonusAgility;
      this.amuletLuck = this.amuletBonusLuck;
      this.amuletSpeed = this.amuletBonusSpeed;
      this.armorCrit = this.armorCritBonus;
      this.woundRate = this.baseWoundRate;
      this.woundTurnsDealt = this.baseWoundTurns;
      this.woundDamageDealt = this.baseWoundDamage;
      this.pierceFactor = 1;
      this.damageCap = this.maxAttack;
   }

   // role and slot select one of the five skills of each role
   public final void upgradeStat(int role, int slot) {
      // Example: role 2 and slot 0 give id 6, the percentage HP effect. Each case applies one
      // level's worth of the matching passive effect. This method reads skillSlotLevels for the
      // combination checks but never writes it.
      this.pendingSkillId = (role - 1) * 5 + slot + 1;
      switch(this.pendingSkillId) {
         case 1:
            // Only bonusAttack grows. Example: attackPower 100 gives bonusAttack 3 more.
            this.bonusAttack += this.attackPower * 3 / 100;
            break;
         case 2:
            // This is the same per-level step as passive type 2, but turns rise by one, up to 3,
            // instead of being set from the level.
            this.baseWoundDamage += 50;
            this.baseWoundRate += 4;
            if (this.baseWoundTurns < 3) {
               ++this.baseWoundTurns;
            }
            break;
         case 3:
            // Both the live stat and its bonus field change here, as in cases 4, 5 and 7, so
            // recalculateStats keeps the gain.
            this.agility += 2;
            this.bonusAgilityFlat += 2;
            break;
         case 4:
            this.critRate += 3;
            this.baseWoundDamage += 20;
            this.bonusLuckFlat += 3;
            break;
         case 5:
            this.speed += 6;
            this.bonusSpeedFlat += 6;
            break;
         case 6:
            // hp is refilled only when it was full. Example: maxHp 400 becomes 420, and
            // bonusHpFlat gains 21 from the raised value.
            if (this.hp == this.maxHp) {
               this.maxHp += this.maxHp * 5 / 100;
               this.hp = this.maxHp;
            } else {
               this.maxHp += this.maxHp * 5 / 100;
            }

            this.bonusHpFlat += this.maxHp * 5 / 100;
            break;
         case 7:
            // The live stat and its bonus field both change, so a later recalculateStats, which
            // rebuilds from the bonus fields, keeps the gain.
            this.defense += 10;
            this.bonusDefenseFlat += 10;
            break;
         case 8:
            // The bonus is taken from the already raised defense. Example: defense 200 becomes
            // 210, and bonusDefenseFlat gains 210*5/100 = 10.
            this.defense += this.defense * 5 / 100;
            this.bonusDefenseFlat += this.defense * 5 / 100;
            break;
         case 9:
            this.pierceRate += 3;
            this.pierceBonus += 5;
            this.bonusDodge += 3;
            break;
         case 10:
            // Example: baseCrit 20 becomes 21. Below 20 the integer division adds nothing.
            this.baseCrit += this.baseCrit * 5 / 100;
            this.hitRate += 3;
            this.bonusDodge += 3;
            break;
         case 11:
            // The shared skill table is changed directly on every call. There is no first-call
            // guard here, unlike in recalcStats.
            GameData.skillTable.getSkill(7).power += 5;
            GameData.skillTable.getSkill(9).power += 5;
            break;
         case 12:
            this.hpRegen += 6;
            break;
         case 13:
            // mp is always refilled here, unlike the hp case. Example: maxMp 200 becomes 210, and
            // bonusMpFlat gains 10.
            this.maxMp += this.maxMp * 5 / 100;
            this.mp = this.maxMp;
            this.bonusMpFlat += this.maxMp * 5 / 100;
            break;
         case 14:
            // Each call adds 3 to the shared gold total.
            GameData.gold += 3;
            break;
         case 15:
            GameData.skillTable.getSkill(10).power += 3;
      }

      if (this.roleId == 1 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[0].addSkill(21);
      }

      if (this.roleId == 1 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[0].addSkill(22);
      }

      if (this.roleId == 2 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[1].addSkill(25);
      }

      if (this.roleId == 2 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[1].addSkill(26);
      }

      if (this.roleId == 3 && this.skillSlotLevels[2] == 5 && this.skillSlotLevels[4] == 5) {
         GameData.heroes[2].addSkill(23);
      }

      if (this.roleId == 3 && this.skillSlotLevels[1] == 5 && this.skillSlotLevels[3] == 5) {
         GameData.heroes[2].addSkill(24);
      }

      // The attack range is recomputed so that a case 1 gain to bonusAttack takes effect at once.
      if (this.weaponId > 0) {
         this.minAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).minAttack;
         this.maxAttack = this.bonusAttack + this.attackPower + GameData.weaponTable.getWeapon(this.weaponId).maxAttack;
      } else {
         this.minAttack = this.bonusAttack + this.attackPower;
         this.maxAttack = this.bonusAttack + this.attackPower + 10;
      }

   }

   public final boolean isDead() {
      // hp at zero or below counts as dead.
      if (this.hp <= 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean rollCritical() {
      int roll = DrawUtil.randomInt(100);
      // A roll succeeds when it is at least 0 and below critRate. Example: critRate 6 succeeds on
      // rolls 0 to 5.
      if (roll > -1 && roll < this.critRate) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean rollPierce() {
      // pierceRate is the chance; weapon kind 2 and upgrade 9 raise it.
      if (DrawUtil.chance(this.pierceRate)) {
         return true;
      } else {
         return false;
      }
   }

   public final void updateStatusIcon() {
      // Action 8 is set only at exactly 0 hp, and action 7 for 1 to 49. Any other value, including
      // negative hp, selects action 0.
      if (this.hp == 0) {
         this.animator.setAction(8);
      } else {
         if (this.hp > 0 && this.hp < 50) {
            this.animator.setAction(7);
            return;
         }

         this.animator.setAction(0);
      }

   }

   public final int randomDamage() {
      // The range width is passed to randomInt and then offset by minAttack. Example: 211 to 306
      // calls randomInt(95) and adds 211.
      return DrawUtil.randomInt(this.maxAttack - this.minAttack) + this.minAttack;
   }

   public final int getDefense() {
      if (this.defending) {
         // Defending adds critBonusPercent of defense, and shielded adds 20 percent more. Example:
         // defense 200 and 15 percent give 230, or 270 when shielded.
         return this.shielded ? this.defense + this.defense * this.critBonusPercent / 100 + this.defense * 20 / 100 : this.defense + this.defense * this.critBonusPercent / 100;
      } else {
         return this.defense;
      }
   }

   public final boolean isAnimationDone() {
      // The animation counts as done once the frame index is one past lastFrame, the point the
      // nextFrame call in draw reaches.
      return this.animator.getFrame() == this.animator.lastFrame + 1;
   }

   public final void playAnimation(int animation) {
      // This changes the map sprite's action, not the battle animator used by draw's other path.
      this.sprite.setAction(animation);
   }

   public final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   public final boolean rollHit() {
      // A defending hero rolls against plain hitRate, with no percentage added.
      if (this.defending) {
         return DrawUtil.chance(this.hitRate);
      } else {
         // When not defending, hits scale hitRate up by critBonusPercent. Example: 95 with 10
         // percent gives 104.
         return DrawUtil.chance(this.hitRate + this.hitRate * this.critBonusPercent / 100);
      }
   }
}
