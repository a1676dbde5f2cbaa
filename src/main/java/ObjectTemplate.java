/**
 * A scenery object type (Actor3): its sprite, weapon mounts, parts, collision boxes and emitters.
 */
public final class ObjectTemplate {
	/** Sprite, also the object's identity (104 and 105 sit higher). */
	short id;
	byte animId;
	byte layer;
	/** 0 invisible trigger, 2 or 5 can be damaged, 4 can be collected, 5 explodes. */
	byte kind;
	/** Damage dealt on contact. */
	short damage;
	/** Start speed. */
	byte speed;
	ActorDef[] parts;
	ActorTemplate[] children;
	/** True when the object has collision boxes. */
	boolean airborne;
	/** Emitter rows: x, y, interval, pickup type, emit type, element. */
	int[][] spawns;
}
