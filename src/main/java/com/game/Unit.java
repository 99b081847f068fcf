package com.game;

/**
 * Base of Hero and Enemy: what battle code reads through a Unit variable.
 */
public class Unit {
	public int id;
	public String name;
	//脚下的位置
	public int posX;
	public int posY;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int minAttack;
	public int maxAttack;
	public int defense;
	public int actRate;
	public int evadeRate;
	//仇恨值, 敌人攻击仇恨最高的角色
	public int hate;
	//封印剩余回合
	public int sealTurns;
	//流血剩余回合与每回合伤害
	public int woundTurns;
	public int woundDamage;
	//敌方技能伤害减免百分比
	public int damageReduce;
	public int defenseBonus;
	//反击伤害占所受伤害的百分比
	public int counterRate;
	//连击几率
	public int comboRate;
	//战斗动画
	public Sprite animator;

	public void playAction(int a) {
		animator.setAction(a);
	}

	public boolean canCounter() {
		return DrawUtil.chance(counterRate);
	}
}
