/*
 * Places an item on the map at a centre point and draws it with its sprite, a shadow and an
 * optional highlight marker. The constructor folds several kinds onto others, then copies the
 * sprite of an existing pickup of the same kind or loads one; kind 30 uses the h4 sprite files.
 * move shifts only the centre, and the bounds follow on the next draw that is not culled.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Pickup implements Drawable {
    public int action;
    public int id;
    public byte kindByte;
    public int centerX;
    public int centerY;
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;
    public Sprite sprite;
    public boolean highlighted;
    public byte level;

    /**
     * Note the parameter order: id comes last, after centerX and centerY.
     */
    public Pickup(int action, int kind, int centerX, int centerY, int id) {
        this.action = action;
        this.id = id;
        this.centerX = centerX;
        this.centerY = centerY;
        this.kindByte = (byte) kind;
        this.boundsX = centerX - 10;
        this.boundsY = centerY - 10;
        this.boundsWidth = 20;
        this.boundsHeight = 15;
        this.highlighted = false;
        // This remap also folds 21 and 17, which Creature does not; kindByte ends up holding the
        // remapped kind.
        if (kind == 6) {
            kind = 5;
        }
        if (kind == 13) {
            kind = 15;
        }
        if (kind == 14) {
            kind = 15;
        }
        if (kind == 18) {
            kind = 7;
        }
        if (kind == 20) {
            kind = 24;
        }
        if (kind == 21) {
            kind = 24;
        }
        if (kind == 17) {
            kind = 7;
        }
        this.kindByte = (byte) kind;
        if (kind != 30) {
            // The loop does not stop, so the last pickup with the same kind supplies the sprite;
            // GameData.pickups must be non-null.
            for (int i = 0; i < GameData.pickups.length; ++i) {
                if (GameData.pickups[i].kindByte == kind) {
                    this.sprite = new Sprite(GameData.pickups[i].sprite);
                }
            }
            if (this.sprite == null) {
                this.sprite = new Sprite("/n" + kind + ".sprite", "/n" + kind + ".png");
            }
        } else {
            this.sprite = new Sprite("/h4.sprite", "/h4.png");
        }
    }

    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        // Culls with a box standing on the centre point: its top edge is centerY minus the sprite
        // height.
        if (DrawUtil.rectsIntersect(this.centerX, this.centerY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), offsetX, offsetY, GameData.screenWidth, GameData.screenHeight)) {
            // Only kinds below 43 get a shadow; the highlight image is drawn 65 px above the
            // centre.
            if (this.kindByte < 43) {
                graphics.drawImage(GameScreen.shadowImage, this.centerX - 10 - offsetX, this.centerY - 5 - offsetY, 0);
            }
            this.sprite.setPosition(this.centerX - offsetX, this.centerY - offsetY);
            this.sprite.paint(graphics);
            this.sprite.nextFrame();
            if (this.highlighted) {
                graphics.drawImage(GameScreen.gantryImage, this.centerX - 5 - offsetX, this.centerY - 65 - offsetY, 0);
            }
            this.boundsX = this.centerX - 10;
            this.boundsY = this.centerY - 10;
        }
    }

    public final void move(final int dx, final int dy) {
        this.centerX += dx;
        this.centerY += dy;
    }

    @Override
    public final int getWidth() {
        return this.centerX;
    }

    @Override
    public final int getHeight() {
        return this.centerY;
    }
}
