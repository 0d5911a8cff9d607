import javax.microedition.lcdui.Graphics;

/*
 * An entity of the level: the hero (Player2), the balloons, the hazards, pickups, blocks and
 * effects. Positions are kept in pixels and in fixed point (<< 10); the hit box is in fixed point.
 * The drawn frame sits at the position plus origin plus drift.
 */
public class Sprite {

    public static GameScreen world;

    public static final int GRAVITY = GameCanvas.scalePercent(1 << 8);
    public static final int BOOST_SPEED = GameCanvas.scalePercent(1 << 10);
    public static final int NEGATIVE_SPEED = GameCanvas.scalePercent(-1 << 10);
    public static final int TURN_SPEED = GameCanvas.scalePercent(1 << 10);

    // Per type (the index into GameScreen.spriteTable): 1 hittable, 2 idle until woken,
    // 8 pops a balloon, 16 solid to a dash.
    private static final byte[] KINDS = {
            0, 0, 0, 9, 1, 3, 1, 1, 1, 9, 9, 2, 0, 2, 0, 3, 19, 2, 0, 3, 0, 0, 3, 25, 9, 9, 1, 0
    };
    // Per type: the layer it is drawn in, and its index into GameScreen.scoreValues.
    private static final byte[] LAYERS = {
            0, 3, 2, 2, 2, 0, 2, 2, 2, 2, 2, 1, 4, 0, 4, 2, 1, 1, 0, 1, 4, 4, 2, 2, 2, 2, 2, 0
    };
    private static final byte[] SCORES = {
            0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 5, 0, 0, 0, 0
    };

    public int type;
    public int subType;
    public int state;
    public int flags;
    public int priority;
    public int direction;
    public int animType;
    public int animPeriod;
    public int tickCount;

    public boolean active;
    public boolean hittable;
    public boolean canCollide;
    public boolean collided;
    public boolean homing;
    public boolean firing;

    public SpriteImage[] frames;
    public int frameIndex;
    public int frameStart;
    public int frameEnd;
    public int alternateFrame;
    public byte[] frameSequence;
    public int frameWidth;
    public int frameHeight;
    public int originX;
    public int originY;

    public int posX;
    public int posY;
    public int fixedX;
    public int fixedY;
    public int prevFixedX;
    public int prevFixedY;
    public int velX;
    public int velY;
    public int driftX;
    public int driftY;
    public int targetDriftX;
    public int targetDriftY;
    public int homingSpeed;
    public int friction;
    public int moveStep;
    public int wanderRange;
    public int spawnDelay;
    public long spawnTime;
    public int nextAttackTick;
    public int slotIndex;

    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int boxOffsetX;
    public int boxOffsetY;
    public int halfBoxWidth;
    public int halfBoxHeight;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    // actionFlags[1..4]: a joined neighbour on the left, right, top, bottom; children[i] is the
    // neighbour whose actionFlags[i] points back at this one.
    public boolean[] actionFlags = new boolean[5];
    public Sprite[] children = new Sprite[5];
    public Sprite target;
    public Sprite owner;
    public Sprite next;
    public Sprite linkedSprite;

    public Sprite() {
        type = 1;
        priority = LAYERS[1];
        animPeriod = 4;
        canCollide = true;
    }

    public Sprite(int type, int x, int y) {
        this(type, x, y, 0);
    }

    public Sprite(int type, int x, int y, int direction) {
        this(type, x, y, direction, world.spriteTable[type], null);
    }

    public Sprite(int type, int x, int y, SpriteImage[] frames) {
        this(type, x, y, 0, frames, null);
    }

    public Sprite(int type, int x, int y, byte[] sequence) {
        this(type, x, y, 0, null, sequence);
    }

    private Sprite(int type, int x, int y, int direction, SpriteImage[] frames, byte[] sequence) {
        this();
        this.type = type;
        this.direction = direction;
        this.frames = frames;
        frameSequence = sequence;
        priority = LAYERS[type];
        animType = SCORES[type];
        flags = KINDS[type] & 24;
        hittable = (KINDS[type] & 1) != 0;
        active = (KINDS[type] & 2) == 0;
        if (frames != null) {
            frameWidth = frames[0].width;
            frameHeight = frames[0].height;
            frameEnd = frames.length - 1;
        } else if (type == 5) {
            // the wind reaches two tiles out of the fan
            frameWidth = direction < 4 ? world.tileWidth << 1 : world.fanSprites[0].width;
            frameHeight = direction < 4 ? world.fanSprites[0].height : world.tileHeight << 1;
        }
        if (type == 4 || type == 9 || type == 15) {
            // frames come in groups, one for each direction 1, 2, 4, 8 (a gargoyle has three)
            final int count = frames.length / (type == 9 ? 3 : 4);
            frameStart = (direction == 8 ? 3 : direction >> 1) * count;
            frameEnd = frameStart + count - 1;
            frameIndex = frameStart;
        }
        originX = -(frameWidth >> 1);
        originY = -(frameHeight >> 1);
        if (type == 5 || type == 9 || type == 15) {
            // stands out of its wall or block on the given side
            if (direction == 1) {
                originX = -frameWidth;
            } else if (direction == 2) {
                originX = 0;
            } else if (direction == 4) {
                originY = -frameHeight;
            } else {
                originY = 0;
            }
        }
        boxWidth = frameWidth << 10;
        boxHeight = frameHeight << 10;
        if (type == 7) {
            // the frame picks what the power-up gives
            frameStart = frameEnd = frameIndex = GameCanvas.randomPositive(frames.length);
        } else if (type == 10) {
            velX = direction == 1 ? -(TURN_SPEED << 1) : direction == 2 ? TURN_SPEED << 1 : 0;
            velY = direction == 4 ? -(TURN_SPEED << 1) : 0;
        } else if (type == 21) {
            animPeriod = 20;
        } else if (type == 23) {
            homing = true;
            homingSpeed = TURN_SPEED << 1;
        }
        setPosX(x);
        setPosY(y);
    }

    public void setFixedX(int x) {
        fixedX = x;
        posX = x >> 10;
        boxX = x + (originX << 10) + boxOffsetX;
    }

    public void setFixedY(int y) {
        fixedY = y;
        posY = y >> 10;
        boxY = y + (originY << 10) + boxOffsetY;
    }

    public final void setPosX(int x) {
        setFixedX(x << 10);
    }

    public final void setPosY(int y) {
        setFixedY(y << 10);
    }

    public final void setState(int state) {
        this.state = state;
    }

    public void update(int keys) {
        tickCount++;
        prevFixedX = fixedX;
        prevFixedY = fixedY;
        if (moveStep > 0) {
            // drift: a small wobble around the position, toward a new random target once reached
            if (driftX == targetDriftX && driftY == targetDriftY) {
                targetDriftX = GameCanvas.nextRandom(wanderRange + 1) << 10;
                targetDriftY = GameCanvas.nextRandom(wanderRange + 1) << 10;
            }
            driftX += Math.max(-moveStep, Math.min(moveStep, targetDriftX - driftX));
            driftY += Math.max(-moveStep, Math.min(moveStep, targetDriftY - driftY));
        }
        setFixedX(fixedX + velX);
        setFixedY(fixedY + velY);
        switch (type) {
            case 1:
                // the hero animates itself
                return;
            case 7:
                // the power-up bounces inside the level and the screen, as a moving spike does
                // between its ends
                minY = world.cameraY;
                maxY = world.cameraY + world.screenHeight;
                maxX = world.mapWidth;
            case 25:
                if (posX <= minX && velX < 0 || posX >= maxX && velX > 0) {
                    velX = -velX;
                }
                if (posY <= minY && velY < 0 || posY >= maxY && velY > 0) {
                    velY = -velY;
                }
                break;
            case 9:
                if (tickCount % 66 == 33) {
                    world.addEntity(new Sprite(10, posX + originX + (frameWidth >> 1), posY + originY + (frameHeight >> 1), direction));
                }
                break;
            case 10:
            case 11:
                if (posX < 0 || posX > world.mapWidth || posY < world.cameraY) {
                    die();
                }
                if (tickCount == nextAttackTick) {
                    // a friend on the top row starts to cheer
                    moveStep = 512;
                    wanderRange = 3;
                }
                break;
            case 20:
                velY += GRAVITY;
                break;
            case 23:
                if (!homing && world.elapsedTime - spawnTime > 1000) {
                    homing = true;
                }
                if (homing && posY > world.cameraY) {
                    velX = world.player.posX > posX ? homingSpeed >> 1 : -(homingSpeed >> 1);
                    velY = world.player.posY > posY ? homingSpeed >> 1 : -(homingSpeed >> 1);
                }
                break;
            case 27:
                if (posX > world.screenWidth + frameWidth) {
                    setPosX(-frameWidth);
                }
                break;
        }
        if (tickCount % animPeriod == 0) {
            if (alternateFrame > frameStart) {
                frameIndex = frameIndex == frameStart ? alternateFrame : frameStart;
            } else if (++frameIndex > frameEnd) {
                frameIndex = frameStart;
                if (type == 12 || type == 14 || type == 21) {
                    die();
                }
                if (type == 15) {
                    // a spring rests again after one bounce
                    active = false;
                }
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        final int x = posX + originX + (driftX >> 10) + offsetX;
        final int y = posY + originY + (driftY >> 10) + offsetY;
        if (type == 21) {
            final int width = world.numberSprites[0].width;
            for (int i = 0; i < frameSequence.length; i++) {
                world.numberSprites[frameSequence[i]].draw(g, x + i * width - (frameSequence.length * width >> 1), y);
            }
        } else if (frames != null) {
            frames[frameIndex].draw(g, x, y);
        }
    }

    // Calls onCollide for every hittable entity whose box overlaps this one; target is the last.
    public boolean resolveCollisions() {
        boolean hit = false;
        for (Sprite node = world.entityHead; node != null; node = node.next) {
            if (node != this && node.hittable && GameCanvas.rectsOverlap(boxX, boxY, boxWidth, boxHeight, node.boxX, node.boxY, node.boxWidth, node.boxHeight)) {
                target = node;
                hit = true;
                onCollide(node);
            }
        }
        return hit;
    }

    public void onCollide(Sprite other) {
        if (type == 2 && (other.flags & 8) != 0) {
            world.player.popBalloon();
        }
    }

    // The face of other that was hit, from where this box was before the move: 1 left, 2 right,
    // 3 top, 4 bottom, 0 when it was already inside.
    public final int collisionSide(Sprite other) {
        final int left = prevFixedX + (originX << 10) + boxOffsetX;
        final int top = prevFixedY + (originY << 10) + boxOffsetY;
        if (top + boxHeight <= other.boxY) {
            return 3;
        }
        if (top >= other.boxY + other.boxHeight) {
            return 4;
        }
        if (left + boxWidth <= other.boxX) {
            return 1;
        }
        if (left >= other.boxX + other.boxWidth) {
            return 2;
        }
        return 0;
    }

    public final void die() {
        if (state != 0) {
            return;
        }
        state = 1;
        switch (type) {
            case 2:
                world.addEntity(new Sprite(14, posX, posY));
                break;
            case 8:
            case 26:
                world.addEntity(new Sprite(12, posX, posY, world.candyPickupSprites));
                break;
            case 19:
            case 23:
                world.spawnParticles(posX, posY);
                break;
            case 22:
                // the friend in the cage is free: it flies off and waits on the top row
                world.slotFree[owner.subType] = true;
                world.friendCount++;
                owner.velY = NEGATIVE_SPEED;
                owner.active = true;
                break;
        }
        if (world.entityHead == this || linkedSprite != null) {
            world.removeEntity(this);
        }
    }

    public final void clearLinks() {
        target = null;
        owner = null;
        for (int i = 0; i < children.length; i++) {
            children[i] = null;
        }
    }
}
