/**
 * A pickup type: shots, effects, debris and power-ups. The index in the table is the pickup type.
 */
public final class TileTemplate {
    /** Sprite; -1 explodes at once. More than one column animates. */
    short spriteId;
    /** Sprite variant used while the pickup has no element. */
    byte palette;
    /** Damage dealt on contact. */
    short damage;
    /** Life in ms; -1 endless, -2 loops its frames, -3 holds the last frame. */
    short lifeTime;
    /** Time per frame, ms. */
    short frameDelay;
    short speed;
    /** What is left on exploding: 2 five shards, 3 pickup 24, 4 pickup 5, 5 pickup 6, 6 a formation of unit 15. */
    byte mode;
    /** True when the pickup has collision rectangles. */
    boolean airborne;
    ActorTemplate[] shapes;
    /** Collision radius, px. */
    int collisionRadius;
    /** Emitter rows: x, y, interval, pickup type, emit type, element. */
    int[][] emitters;

    TileTemplate() {
    }

    /**
     * The id is stored as a short; the other fields stay 0 until filled in.
     */
    TileTemplate(int spriteId) {
        this.spriteId = (short) spriteId;
    }
}
