/*
 * Moves a map creature that wanders on its own and heads for the lead hero while that hero is
 * inside its area rectangle, and draws it with a shadow. The constructor remaps the kind, starts
 * the idle/walk cycle through chooseState and shares or loads a sprite. think then runs once per
 * tick: it picks a state, probes the obstacles and steps 4 px, and draw paints the current action
 * and frame shifted by the view offset. State 0 idles and states 1 to 4 walk up, down, left and
 * right, while lastState keeps the last random direction so the next one differs. The hero
 * position comes from GameData.heroes[0], so that entry must exist before think runs.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Creature implements Drawable {
    public int posX;
    public int posY;
    public int action;
    public int frame;
    public int id;
    public int hitLeft;
    public int hitTop;
    public int hitWidth;
    public int hitHeight;
    public int areaX;
    public int areaY;
    public int areaW;
    public int areaH;
    public Sprite sprite;
    private byte state;
    private byte lastState;
    private int stateLength;
    private int stateTimer;
    private boolean blocked;
    public boolean visible;
    public byte kindId;
    private boolean chasing;
    private int idleTimer;
    private int idleDuration;

    public Creature(final int id, int kindId, final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        this.id = id;
        this.hitLeft = posX - 2;
        this.hitTop = posY - 5;
        this.hitWidth = 18;
        this.hitHeight = 10;
        this.kindId = (byte) kindId;
        // Several kinds are folded onto another kind before the sprite lookup, e.g. 13 and 14 both
        // become 15; the raw kind stored just above is overwritten below.
        if (kindId == 6) {
            kindId = 5;
        }
        if (kindId == 13) {
            kindId = 15;
        }
        if (kindId == 14) {
            kindId = 15;
        }
        if (kindId == 18) {
            kindId = 7;
        }
        if (kindId == 20) {
            kindId = 24;
        }
        this.kindId = (byte) kindId;
        // Starts the idle phase: idleTimer is 0 here, so state becomes 0 and an idle duration is
        // drawn.
        this.chooseState();
        this.visible = true;
        // Copies the sprite of an already created creature with the same remapped kind; the loop
        // does not stop, so the last match wins. GameData.creatures must be non-null.
        for (int j = 0; j < GameData.creatures.length; ++j) {
            if (GameData.creatures[j].kindId == kindId) {
                this.sprite = new Sprite(GameData.creatures[j].sprite);
            }
        }
        if (this.sprite == null) {
            this.sprite = new Sprite("/n" + kindId + ".sprite", "/n" + kindId + ".png");
        }
    }

    /**
     * Advances one tick. obstacles holds the rectangles a step must not overlap.
     */
    public final void think(final Rect[] obstacles) {
        // The vertical test runs after the horizontal one and overrides it. At (100, 100) with the
        // hero at (120, 80) the state is first 4, then 1, so the creature walks up first. When
        // both offsets are within 4 px, the state is left as it was.
        if (this.isPlayerNear()) {
            if (this.posX < GameData.heroes[0].posX - 4) {
                this.state = 4;
            } else if (this.posX > GameData.heroes[0].posX + 4) {
                this.state = 3;
            }
            if (this.posY < GameData.heroes[0].posY - 4) {
                this.state = 2;
            } else if (this.posY > GameData.heroes[0].posY + 4) {
                this.state = 1;
            }
            this.chasing = true;
        } else if (this.chasing) {
            this.idleTimer = 0;
            this.stateTimer = 0;
            this.chooseState();
            this.chasing = false;
        }
        switch (this.state) {
            case 0: {
                // Idle turns a walking action (1, 3, 5, 7) into the even action one below it and
                // resets the frame; chooseState then counts the idle time on each tick.
                switch (this.action) {
                    case 1: {
                        this.setDirection(0);
                        break;
                    }
                    case 3: {
                        this.setDirection(2);
                        break;
                    }
                    case 5: {
                        this.setDirection(4);
                        break;
                    }
                    case 7: {
                        this.setDirection(6);
                        break;
                    }
                }
                this.chooseState();
                break;
            }
            case 1: {
                // setDirection resets frame, so it is called only when the action changes; calling
                // it every tick would restart the walk animation each step.
                if (this.action != 3) {
                    this.setDirection(3);
                }
                // Probes the hit box shifted 4 px in the move direction. With an empty obstacles array, the
                // loop does not run and blocked keeps its previous value.
                final Rect probe = new Rect(this.hitLeft, this.hitTop - 4, this.hitWidth, this.hitHeight);
                int i = 0;
                while (i < obstacles.length) {
                    if (Rect.intersects(obstacles[i], probe)) {
                        this.blocked = true;
                        break;
                    }
                    this.blocked = false;
                    ++i;
                }
                if (!this.blocked) {
                    this.posY -= 4;
                }
                // The walk ends after stateLength ticks, counted even while blocked; chooseState
                // is then entered with idleTimer normally 0 and starts idling.
                ++this.stateTimer;
                if (this.stateTimer == this.stateLength) {
                    this.chooseState();
                    break;
                }
                break;
            }
            case 2: {
                if (this.action != 1) {
                    this.setDirection(1);
                }
                final Rect probe = new Rect(this.hitLeft, this.hitTop + 4, this.hitWidth, this.hitHeight);
                int j = 0;
                while (j < obstacles.length) {
                    if (Rect.intersects(obstacles[j], probe)) {
                        this.blocked = true;
                        break;
                    }
                    this.blocked = false;
                    ++j;
                }
                if (!this.blocked) {
                    this.posY += 4;
                }
                ++this.stateTimer;
                if (this.stateTimer == this.stateLength) {
                    this.chooseState();
                    break;
                }
                break;
            }
            case 3: {
                if (this.action != 5) {
                    this.setDirection(5);
                }
                final Rect probe = new Rect(this.hitLeft - 4, this.hitTop, this.hitWidth, this.hitHeight);
                int k = 0;
                while (k < obstacles.length) {
                    if (Rect.intersects(obstacles[k], probe)) {
                        this.blocked = true;
                        break;
                    }
                    this.blocked = false;
                    ++k;
                }
                if (!this.blocked) {
                    this.posX -= 4;
                }
                ++this.stateTimer;
                if (this.stateTimer == this.stateLength) {
                    this.chooseState();
                    break;
                }
                break;
            }
            case 4: {
                if (this.action != 7) {
                    this.setDirection(7);
                }
                final Rect probe = new Rect(this.hitLeft + 4, this.hitTop, this.hitWidth, this.hitHeight);
                int l = 0;
                while (l < obstacles.length) {
                    if (Rect.intersects(obstacles[l], probe)) {
                        this.blocked = true;
                        break;
                    }
                    this.blocked = false;
                    ++l;
                }
                if (!this.blocked) {
                    this.posX += 4;
                }
                ++this.stateTimer;
                if (this.stateTimer == this.stateLength) {
                    this.chooseState();
                    break;
                }
                break;
            }
        }
        // The hit box is rebuilt from the new position, starting 10 px left of and above
        // posX/posY, and the next tick's probes start from it. Until the first tick, the
        // constructor's box starting at posX - 2 and posY - 5 is used.
        this.hitLeft = this.posX - 10;
        this.hitTop = this.posY - 10;
        // The animation only advances while moving, and frame wraps at the frame count.
        if (this.state != 0) {
            this.sprite.setAction(this.action);
            this.sprite.setFrame(this.frame);
            this.frame = (this.frame + 1) % this.sprite.getFrameCount();
        }
    }

    /**
     * offsetX and offsetY are the view offset. Drawing is skipped when the sprite box lies outside
     * the screen-sized view.
     */
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        // Culls with a box whose top-left corner is posX/posY, tested against the view rectangle
        // at offsetX/offsetY of screen size; the shadow goes 10 px left and 5 px above that point.
        if (DrawUtil.rectsIntersect(this.posX, this.posY, this.sprite.getWidth(), this.sprite.getHeight(), offsetX, offsetY, GameData.screenWidth, GameData.screenHeight) && this.visible) {
            graphics.drawImage(GameScreen.shadowImage, this.posX - 10 - offsetX, this.posY - 5 - offsetY, 0);
            this.sprite.setAction(this.action);
            this.sprite.setFrame(this.frame);
            this.sprite.setPosition(this.posX - offsetX, this.posY - offsetY);
            this.sprite.paint(graphics);
            // nextFrame advances only the sprite's own counter; the next draw sets the frame from
            // this.frame again, which only think advances.
            this.sprite.nextFrame();
        }
    }

    /**
     * Same overlap test as draw's culling, but without the visible flag: true when the sprite box
     * touches the view at the given offsets.
     */
    public final boolean hitsPoint(final int offsetX, final int offsetY) {
        return DrawUtil.rectsIntersect(this.posX, this.posY, this.sprite.getWidth(), this.sprite.getHeight(), offsetX, offsetY, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Tests the lead hero's 20 x 20 box at its position against the area rectangle; the area
     * fields are not set anywhere in this class.
     */
    public final boolean isPlayerNear() {
        return DrawUtil.rectsIntersect(GameData.heroes[0].posX, GameData.heroes[0].posY, 20, 20, this.areaX, this.areaY, this.areaW, this.areaH);
    }

    // Stays idle for a random time, then picks a random direction other than the last one.
    private void chooseState() {
        if (this.idleTimer == 0) {
            this.state = 0;
            // The idle length is (r + 1) shifted left by 2, a multiple of 4 ticks; r = 2 gives 12.
            this.idleDuration = (DrawUtil.randomInt(5) + 1 << 2);
        }
        ++this.idleTimer;
        // Reached on each call, and think makes one call per idle tick.
        if (this.idleTimer == this.idleDuration) {
            final int direction;
            // A repeat of the last direction does not pick again now. The nested call only raises
            // idleTimer past idleDuration, and the reset to 0 makes the next call start a new idle
            // phase with a fresh duration.
            if ((direction = DrawUtil.randomInt(4) + 1) == this.lastState) {
                this.chooseState();
                this.idleTimer = 0;
                return;
            }
            this.lastState = (byte) direction;
            this.state = (byte) direction;
            // The walk lasts randomInt(9) + 1 ticks of 4 px each.
            this.stateLength = DrawUtil.randomInt(9) + 1;
            this.stateTimer = 0;
            this.idleTimer = 0;
        }
    }

    private void setDirection(final int action) {
        this.action = action;
        this.frame = 0;
    }

    /**
     * For Drawable this returns the x position, and getHeight returns the y position.
     */
    @Override
    public final int getWidth() {
        return this.posX;
    }

    @Override
    public final int getHeight() {
        return this.posY;
    }
}
