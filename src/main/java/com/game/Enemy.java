/*
 * Battle enemy filled from the enemy table, with drawing plus damage and counter rolls built on
 * DrawUtil.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Unit {
	public int skillId;
	public boolean elite;
	public int dropGoodsId;
	public int dropGoodsRate;
	public int dropWeaponId;
	public int dropWeaponRate;
	public int dropArmorId;
	public int exp;
	public int gold;
	public int skillRate;
	public byte level;
	public int dropArmorRate;
	public boolean facingLeft;

	/**
	 * When facingLeft is false, the enemy gets a shadow anchored at its horizontal centre and
	 * bottom (Graphics.HCENTER | BOTTOM = 33), 5 px below the position; otherwise the shared
	 * effect sprite is drawn 5 px above instead. Id 37 is mirrored.
	 */
	public final void draw(Graphics g) {
		animator.visible = true;
		if (!facingLeft) {
			g.drawImage(GameScreen.shadowImage, posX, posY + 5, 33);
		} else {
			GameScreen.effectSprite.paint(g, posX, posY - 5);
			GameScreen.effectSprite.nextFrame();
		}
		animator.setPosition(posX, posY);
		if (super.id == 37) {
			animator.setTransform(Sprite.TRANS_MIRROR);
		}
		animator.paint(g);
		animator.nextFrame();
	}

	public final int rollDamage() {
		// Uniform roll offset by minAttack; with min 10 and max 15, randomInt(5) is added to 10.
		return DrawUtil.randomInt(super.maxAttack - super.minAttack) + super.minAttack;
	}

	public final void setPosition(int x, int y) {
		super.posX = x;
		super.posY = y;
	}

	public final boolean isDefeated() {
		if (super.hp == 0) 
			return true;
		return false;
	}
	
	public final boolean isMoveDone() {
		if (animator.getFrameCount() == animator.frame + 1) 
			return true;
		return false;
	}
	
	public final boolean canCounter() {
		if (DrawUtil.chance(super.actRate))
			return true;
		return false;
	}
}
