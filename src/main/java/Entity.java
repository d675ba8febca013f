import javax.microedition.lcdui.Graphics;

abstract class Entity {
    int status, state, kind, entityId;
    int posX, posY, dx, dy, altitude, offsetX, offsetY, screenX, screenY;
    int animIndex, transform, width, height, collideFlags, blockFlags;
    int health, slot, actionTimer, turnRate, originX, originY;
    int frameCounter, labelX, labelY;
    byte dirMask;
    byte[] animBytes;
    /**
     * Body, sight and attack boxes of 4 values each, then the attach point, all in 8.8 fixed
     * point.
     */
    final int[] bounds = new int[14];

    //the running animation: sequence id, its position in animBytes, frame and ticks left in it
    private int animId = -65536;
    private int animPos = -1;
    private int frame, frameTime, speed;
    private boolean ended, triggered;

    abstract void loadData(int[] args);

    abstract void dispose(boolean all);

    void dispose() {
        releaseImageSet();
    }

    void releaseImageSet() {
        animBytes = null;
    }

    void activate() {
        clearState();
    }

    //off the map: the slot can be reused, health and the dying bit stay
    void clearState() {
        // Only status bit 3 is cleared.
        status &= ~(1 << 3);
        state = 0;
    }

    void reset() {
        status = 0;
        state = 0;
        dx = dy = 0;
        altitude = 0;
        offsetX = offsetY = 0;
        collideFlags = 0;
        startAnim(-65536);
    }

    //non-zero: the animation runs on by itself, a tick each time it is drawn (spawned effects)
    void setSpeed(final int speed) {
        this.speed = speed;
    }

    void setAnim(final byte mask, final byte value) {
        dirMask = mask;
        transform = value;
        showFrame();
    }

    void setHitbox(final byte w, final byte h) {
        bounds[0] = -w << 8;
        bounds[1] = -h << 8;
        bounds[2] = w << 8;
        bounds[3] = h << 8;
    }

    //starts an animation sequence of animBytes; -65536 stops it
    void startAnim(final int id) {
        animId = id;
        animPos = TileMap2.sequenceAt(animBytes, id);
        frame = 0;
        ended = false;
        enterFrame();
    }

    private void enterFrame() {
        showFrame();

        if (animPos != -1) {
            // Frames start after the 2-byte sequence header (count, loop); +8 is the duration and
            // bit 1 of +9 the trigger flag.
            frameTime = animBytes[animPos + 2 + 28 * frame + 8] & 0xff;
            triggered = (animBytes[animPos + 2 + 28 * frame + 9] & 1) != 0;
        }
    }

    //takes the boxes, size and flags of the current frame, mirrored when the sprite faces left
    private void showFrame() {
        if (animPos == -1) {
            return;
        }

        int pos = animPos + 2 + 28 * frame;
        // transform bit 2 mirrors horizontally.
        int mirror = (transform & 2) != 0 ? -1 : 1;
        width = animBytes[pos + 4] & 0xff;
        height = animBytes[pos + 5] & 0xff;
        blockFlags = animBytes[pos + 9];

        for (int i = 0; i < 12; i += 2) {
            bounds[i] = animBytes[pos + 10 + i] * mirror << 8;
            bounds[i + 1] = animBytes[pos + 11 + i] << 8;
        }

        // Once x is negated the left and right edges swap back so x0 stays the smaller: -4..6
        // becomes -6..4.
        for (int i = 0; i < 12 && mirror < 0; i += 4) {
            int x0 = bounds[i];
            bounds[i] = bounds[i + 2];
            bounds[i + 2] = x0;
        }

        bounds[12] = animBytes[pos + 22] * mirror << 8;
        bounds[13] = animBytes[pos + 23] << 8;
    }

    //packed x << 16 | y of point n of the current frame (0 is the attach point)
    int framePoint(final int n) {
        if (animPos == -1) {
            return 0;
        }

        int pos = animPos + 2 + 28 * frame + 22 + 2 * n;
        // y is masked to 16 bits so that a negative y leaves x in the high half: x -3, y -2 give
        // 0xFFFDFFFE.
        return (animBytes[pos] * ((transform & 2) != 0 ? -1 : 1)) << 16 | animBytes[pos + 1] & 0xffff;
    }

    void paint(final Graphics g) {
        // Status bit 2 hides the sprite.
        if (animPos == -1 || (status & (1 << 2)) != 0) {
            return;
        }

        TileMap2.drawFrame(g, animBytes, animPos + 2 + 28 * frame,
                TileMap2.viewX + TileMap2.shakeX + (screenX + offsetX >> 8),
                TileMap2.viewY + TileMap2.shakeY + (screenY + offsetY + altitude >> 8), transform & 3);

        // The frame just drawn is counted before the next one shows.
        if (speed != 0) {
            tickAnim(this);
        }
    }

    static void setCollideBits(final Entity e, final int mask, final int value) {
        e.collideFlags = e.collideFlags & ~mask | value & mask;
    }

    static int getAnim(final Entity e) {
        return e.animId;
    }

    //true once the animation has played to its end
    static boolean animEnded(final Entity e) {
        return e.ended;
    }

    //true while the animation shows a trigger frame
    static boolean frameTriggered(final Entity e) {
        return e.triggered;
    }

    //one tick of the animation
    static void tickAnim(final Entity e) {
        // A trigger is reported only on the tick its frame is entered.
        e.triggered = false;

        if (e.animPos == -1 || --e.frameTime > 0) {
            e.ended = false;
            return;
        }

        int count = e.animBytes[e.animPos] & 0xff;
        boolean loops = (e.animBytes[e.animPos + 1] & 1) != 0;
        e.ended = e.frame + 1 >= count;

        if (!e.ended) {
            e.frame++;
        } else if (loops) {
            e.frame = 0;
        } else {
            // A sequence that does not loop stays on its last frame; with frameTime 1 every later
            // tick reports it ended again.
            e.frameTime = 1;
            return;
        }

        e.enterFrame();
    }

    //holds the animation on its last frame
    static void holdLastFrame(final Entity e) {
        if (e.animPos != -1) {
            e.frame = (e.animBytes[e.animPos] & 0xff) - 1;
            e.showFrame();
        }
    }
}
