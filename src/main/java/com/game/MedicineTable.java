package com.game;

/**
 * The weapon table (/weapon.bin, 20 records, filled by GameData.init). Lookups are 1-based:
 * getWeapon(1) returns items[0].
 */
public final class MedicineTable extends BaseItem {
	MedicineTable[] items;
	//1 流血, 2 穿透, 3/4 暴击
	public int kind;
	public int minAttack;
	public int maxAttack;
	//可使用的角色 1-3
	public int ownerType;
	public int effectRate;
	//炼化等级
	public int refineLevel;
	public int effectValue;
	public int bonusMp;

	public MedicineTable() {
		slotType = 1;
	}

	public final MedicineTable getWeapon(int id) {
		return items[id - 1];
	}
}
