/**
 * A unit type: its sprite, parts, weapon mounts, collision shape and emitters. The index in the
 * table is the unit type.
 */
public final class BulletTemplate {
    /** Sprite of the whole unit, for view tests and the fallback drawing. */
    short spriteId;
    /** Unit type this one docks into or leads; -1 none. */
    short typeId;
    /** Damage dealt on contact. */
    short damage;
    /** Score for a kill by the player. */
    short points;
    /** Movement speed, at least 1 for formation members. */
    byte speed;
    /** Turning speed; 0 keeps the heading. */
    byte spin;
    /**
     * Parts, each parent listed before its children.
     */
    ActorTemplate[] actors;
    /**
     * Weapon mounts; an ActorDef's parentIndex refers to an entry of actors.
     */
    ActorDef[] defs;
    /** True when the unit has collision rectangles. */
    boolean flying;
    /** Collision radius, px. */
    int collisionRadius;
    /** Emitter rows: x, y, interval, pickup type, emit type, element. */
    int[][] slots;
}
