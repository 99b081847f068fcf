/*
 * Keeps three rows of 15 slots: row 0 potions, row 1 weapons, row 2 armor. Each slot pairs an item
 * id with a count, and id 0 marks an empty slot. The add methods raise the count of a matching id
 * or take the first empty slot. The consume methods lower the count and clear the slot once it
 * reaches 1 or less. getItemName looks up names in the GameData tables.
 */
package com.game;

public final class Inventory {
	//所有物品的编号,编号为0表示空位置
	byte[][] itemIds = new byte[3][15];
	//每种最多15个不同的物品,此处记录每个物品的数量
	byte[][] counts = new byte[3][15];

	//添加可以叠加的物品
	public final void addStackable(int key, int count) {
		//0表示药水
		//查找是否已经存在该物品 , 如果存在 , 累加上新物品的数量
		for (int i = 0; i < 15; i++) {
			// Setting key to 0 after a match stops any further match and skips the empty-slot
			// search below; key 0 never matches.
			if (itemIds[0][i] == key && key != 0) {
				counts[0][i] += count;
				key = 0;
			}
		}
		//如果没有 , 则开一个新位置放这新物品
		if (key != 0) {
			// If all 15 slots hold other ids, nothing is added.
			for (int i = 0; i < 15; i++) {
				if (itemIds[0][i] == 0) {
					itemIds[0][i] = (byte) key;
					counts[0][i] += count;
					break;
				}
			}
		}
	}

	//添加不可叠加物品1
	public final void addWeapon(int key) {
		//1表示武器
		//查找是否已经存在该物品,如果存在 , 累加上新物品的数量
		for (int i = 0; i < 15; i++) {
			if (itemIds[1][i] == key && key != 0) {
				counts[1][i]++;
				key = 0;
			}
		}
		//如果没有 , 则开一个新位置放这新物品
		if (key != 0) {
			for (int i = 0; i < 15; i++) {
				if (itemIds[1][i] == 0) {
					itemIds[1][i] = (byte) key;
					counts[1][i]++;
					break;
				}
			}
		}
	}

	//添加不可叠加物品2
	public final void addUnique(int key, int count) {
		//2表示防具
		//查找是否已经存在该物品 , 如果存在 , 累加上新物品的数量
		for (int i = 0; i < 15; i++) {
			if (itemIds[2][i] == key && key != 0) {
				counts[2][i] += count;
				key = 0;
			}
		}
		//如果没有 , 则开一个新位置放这新物品
		if (key != 0) {
			for (int i = 0; i < 15; i++) {
				if (itemIds[2][i] == 0 && key != 0) {
					itemIds[2][i] = (byte) key;
					counts[2][i] += count;
					break;
				}
			}
		}
	}

	//消 减可叠加物品
	public final void consumeStackable(int key) {
		for (int i = 0; i < 15; i++) {
			// Every slot with this id loses one; a count of 1 or less empties the slot, id
			// included.
			if (itemIds[0][i] == key) {
				if (counts[0][i] > 1) {
					counts[0][i]--;
				} else {
					counts[0][i] = 0;
					itemIds[0][i] = 0;
				}
			}
		}
	}

	//消 减不可叠加物品
	public final void consumeUnique(int key) {
		for (int i = 0; i < 15; i++) {
			if (itemIds[2][i] == key) {
				if (counts[2][i] > 1) {
					counts[2][i]--;
				} else {
					counts[2][i] = 0;
					itemIds[2][i] = 0;
				}
			}
		}
	}

	//获取物品名称
	public final String getItemName(int type, int index) {
		String name = null;
		//0表示药水 , 1表示武器 , 2表示防具
		switch (type) {
			case 0 :
				// An empty slot gives null; a nonzero id is looked up in the goods, weapon or
				// cloth table for its row.
				name = (itemIds[type][index] != 0)
					? GameData.goodsTable.getGoods(itemIds[type][index]).name
					: null;
				break;
			case 1 :
				name = (itemIds[type][index] != 0)
					? GameData.weaponTable.getWeapon(itemIds[type][index]).name
					: null;
				break;
			case 2 :
				name = (itemIds[type][index] != 0)
					? GameData.clothTable.getCloth(itemIds[type][index]).name
					: null;
				break;
			default :
				return null;
		}
		//返回该物品名称
		return name;
	}
}
