"""Actor data: the unit, object and pickup tables "do" and the animation table "dd".

Read by GameController.loadState: "do" holds three blocks back to back (Bullet.loadTemplates,
Actor3.loadTemplates, Pickup.load), "dd" one block (Animation.load). Every number is big-endian.
Byte offsets and sizes marked "px * 2" are stored doubled, because the loaders halve them.

Conventions the data relies on (MathUtil): 1 px = 64 fixed units; angles are compass bearings on
the screen, 0 = up, 90 = right, 180 = down. A shot flies along its mount's startAngle + the unit's
heading, so startAngle 0 fires along the nose: up for the player's ship (heading 0), down for the
enemies (heading 180).
"""
import os
import struct


def b(v):
    return struct.pack(">b", v)


def s(v):
    return struct.pack(">h", v)


def i32(v):
    return struct.pack(">i", v)


# ---- sprites --------------------------------------------------------------------------------------
# id: (columns, rows, anchor, group, frame width, frame height, colour). Anchor 3 centres the frame
# on the position. Group 5 is loaded on every level, whatever Bullet.requestStageSprites flags; the
# pickup sprites (group 0) are flagged by Pickup.refreshTable on every level load.
SHIP = 82          # player's ship: 3 rows of banking frames (left, level, right); Owner.paint needs 2..91 rows
ENEMY1 = 20
ENEMY2 = 21
WING = 72          # the ship's two wings; 3 rows, as the ship draws its parts in its banking row
HIT_FLASH = 38     # flashed on a unit part for one frame after a hit
BEAM = 71          # beam charge-up (Joint), 4 frames

SHOT = 22
ENEMY_SHOT = 23
SMOKE = 24
BLAST = 25
SPARK = 26
POD_A = 27
POD_B = 28
POWER = 29
TURRET = 30
BOMB_UP = 31
MINE_UP = 33
TURRET_SHOT = 34
SIDE_SHOT = 35
BOMB = 36
SHARD = 37
MINE = 39
EXPLOSION = 60     # also the size reference for debris in Pickup.spawnFromUnit
ROCK_BIG = 104     # falling scenery on levels 3 and 4 (pickup 29)
ROCK_SMALL = 105   # (pickup 28)

SPRITES = {
    SHIP: (1, 3, 3, 5, 16, 16, 0x40E040),
    WING: (1, 3, 3, 5, 6, 10, 0x30B030),
    ENEMY1: (1, 1, 3, 5, 16, 16, 0xE04040),
    ENEMY2: (1, 1, 3, 5, 20, 16, 0xE08020),
    HIT_FLASH: (1, 1, 3, 5, 10, 10, 0xFFFFFF),
    BEAM: (4, 1, 3, 5, 8, 8, 0x80C0FF),
    SHOT: (1, 1, 3, 0, 3, 8, 0xFFFF40),
    ENEMY_SHOT: (1, 1, 3, 0, 5, 5, 0xFF60C0),
    SMOKE: (1, 1, 3, 0, 12, 12, 0x808080),
    BLAST: (1, 1, 3, 0, 24, 24, 0xFFC040),
    SPARK: (1, 1, 3, 0, 8, 8, 0xFFFFC0),
    POD_A: (1, 1, 3, 0, 12, 12, 0x4080FF),
    POD_B: (1, 1, 3, 0, 12, 12, 0x8040FF),
    POWER: (1, 1, 3, 0, 12, 12, 0x40FFFF),
    TURRET: (1, 1, 3, 0, 12, 12, 0xFF40FF),
    BOMB_UP: (1, 1, 3, 0, 12, 12, 0xFF8040),
    MINE_UP: (1, 1, 3, 0, 12, 12, 0xC0C0C0),
    TURRET_SHOT: (1, 1, 3, 0, 4, 8, 0xFF80FF),
    SIDE_SHOT: (1, 1, 3, 0, 3, 6, 0xFFC0FF),
    BOMB: (1, 1, 3, 0, 6, 6, 0xFF8040),
    SHARD: (1, 1, 3, 0, 4, 4, 0xFFB080),
    MINE: (1, 1, 3, 0, 7, 7, 0xC0C0C0),
    EXPLOSION: (1, 1, 3, 0, 16, 16, 0xFF8020),
    ROCK_BIG: (1, 1, 3, 0, 20, 20, 0x605040),
    ROCK_SMALL: (1, 1, 3, 0, 12, 12, 0x706050),
}

# ---- animations ("dd") ----------------------------------------------------------------------------
# Index: (tile sprite, frame delay ms). One frame each, held (direction 0).
ANIM_SHIP, ANIM_ENEMY1, ANIM_ENEMY2, ANIM_WING = 0, 1, 2, 3
ANIMATIONS = [(SHIP, 100), (ENEMY1, 100), (ENEMY2, 100), (WING, 100)]


def animation(tile, delay):
    """One Animation.load record: byte start direction (<0 backwards, 0 hold, >0 forwards),
    short frame delay (ms), byte frame count F, byte flags (bit 0: each frame has its own tile id,
    bit 1: each frame has an x/y offset), short tile id shared by all frames (when bit 0 is clear),
    then per frame: [short tile id] byte grid column, byte grid row [byte dx, byte dy, px * 2]."""
    return b(0) + s(delay) + b(1) + b(0) + s(tile) + b(0) + b(0)


# ---- unit types (Bullet block) ---------------------------------------------------------------------

def part(health, anim, hit_effect=-1, kind=0, parent=-1, x=0, y=0, angle=0, radius=0, alt_anim=-1,
         death_anim=-1, tint=0, destructible=True, back=False, speed=0):
    """One ActorTemplate.load record, 18 bytes: byte type, byte parent part (-1 none), byte x,
    byte y (rest position on the unit, px * 2), short angle, short radius (polar offset from the
    parent, degrees and px), byte animId, byte altAnimId, byte deathAnimId (-1 none), byte tint,
    short health (0 = cannot be destroyed), byte flags (bit 0 destructible, bit 1 drawn under the
    weapon mounts), short hitEffect sprite (-1 none), byte speed."""
    flags = (1 if destructible else 0) | (2 if back else 0)
    return (b(kind) + b(parent) + b(2 * x) + b(2 * y) + s(angle) + s(radius) + b(anim) + b(alt_anim)
            + b(death_anim) + b(tint) + s(health) + b(flags) + s(hit_effect) + b(speed))


def mount(x, y, angle, kind, reload, jitter=0, tilt=0, height=1, delay=0, duration=0, enabled=True,
          parent=-1, mode=0, colour=0, sound=-1, link=-1):
    """One weapon mount, 28 bytes: byte x, byte y (px * 2, from the unit centre), short startAngle
    (added to the heading), short unused, byte tilt (random spread, +-degrees), short unused,
    byte yOffset (height added to the shots), short baseTime (reload ms), short jitter (random
    extra ms), short delay (ms before firing), short duration (beam ms), byte enabled (fires by
    itself), byte parent part (-1 none), byte mode (0 pickups, 1 beam), byte kind (pickup type
    fired), int colour (beam RGB), byte soundId (-1 none), byte linked mount + 1 (0 none)."""
    return (b(2 * x) + b(2 * y) + s(angle) + s(0) + b(tilt) + s(0) + b(height) + s(reload) + s(jitter)
            + s(delay) + s(duration) + b(1 if enabled else 0) + b(parent) + b(mode) + b(kind)
            + i32(colour) + b(sound) + b(link + 1))


def box(w, h, part_index=None):
    """A collision box centred on the unit (or pickup), w x h px: byte x, byte y (top-left corner,
    px * 2), short w, short h (full size, px * 2) [, byte part index for units]."""
    out = b(-w) + b(-h) + s(2 * w) + s(2 * h)
    if part_index is not None:
        out += b(part_index)
    return out


def unit(sprite, overlay, points, speed, parts, mounts, boxes, type_id=-1, spin=0, emitters=()):
    """One Bullet.loadTemplates record: short sprite (targetAngle), short typeId (unit type it
    docks into, -1 none), short overlay (contact damage), short points, byte speed (>= 1 for
    formation members), byte spin, byte P + P parts, byte M + M mounts, byte K + K boxes (7 bytes
    each; K > 0 makes the unit collidable, the radius is computed), byte S + S emitter rows
    (byte x, byte y (px * 2), short interval ms, byte pickup type, byte emit type)."""
    out = s(sprite) + s(type_id) + s(overlay) + s(points) + b(speed) + b(spin)
    out += b(len(parts)) + b"".join(parts)
    out += b(len(mounts)) + b"".join(mounts)
    out += b(len(boxes)) + b"".join(boxes)
    out += b(len(emitters)) + b"".join(emitters)
    return out


P_SHOT, P_ENEMY_SHOT = 0, 1

UNITS = [
    # 0: the player's ship. Five mounts; the power level picks which fire (1: 0, 2: 1+2, 3: 0-2,
    # 4: 1-4, 5: all). Speed 30 moves about 2.7 px per 30 ms tick. A hit goes to a wing while one
    # is left (Owner.onEvent); losing a wing shakes the view and vibrates.
    unit(SHIP, overlay=40, points=0, speed=30,
         parts=[part(30, ANIM_SHIP),
                part(10, ANIM_WING, parent=0, x=-9, y=2),
                part(10, ANIM_WING, parent=0, x=9, y=2)],
         mounts=[mount(0, -8, 0, P_SHOT, 200),
                 mount(-5, -4, -5, P_SHOT, 240),
                 mount(5, -4, 5, P_SHOT, 240),
                 mount(-7, 0, -10, P_SHOT, 280),
                 mount(7, 0, 10, P_SHOT, 280)],
         boxes=[box(12, 14, 0)]),
    # 1: light enemy, one gun firing down with a little spread.
    unit(ENEMY1, overlay=20, points=100, speed=10,
         parts=[part(20, ANIM_ENEMY1, HIT_FLASH)],
         mounts=[mount(0, 8, 0, P_ENEMY_SHOT, 1600, jitter=1600, tilt=10)],
         boxes=[box(14, 14, 0)]),
    # 2: heavy enemy, two guns.
    unit(ENEMY2, overlay=30, points=250, speed=14,
         parts=[part(50, ANIM_ENEMY2, HIT_FLASH)],
         mounts=[mount(-6, 6, 0, P_ENEMY_SHOT, 2200, jitter=1200),
                 mount(6, 6, 0, P_ENEMY_SHOT, 2200, jitter=1200)],
         boxes=[box(18, 14, 0)]),
]

# ---- pickup types (Pickup block) --------------------------------------------------------------------


def pickup(sprite, damage=0, life=-1, speed=0, mode=0, size=None, frame_delay=100, palette=0):
    """One Pickup.load record: short spriteId (-1 explodes at once), byte palette (sprite variant
    when the pickup has no colour), short width (contact damage), short lifeTime (ms; -1 endless,
    -2 endless and looping its frames, -3 endless holding the last frame), short frameDelay (ms),
    short speed, byte mode (what it leaves on exploding: 2 five shards of type 20, 3 type 24,
    4 type 5, 5 type 6, 6 a formation of unit 15, else nothing), byte B + B boxes (6 bytes each,
    see box(); B > 0 makes it collidable, the radius is computed), byte E + E emitter rows
    (as for units). Boxes are square because pickups turn with their flight angle."""
    out = s(sprite) + b(palette) + s(damage) + s(life) + s(frame_delay) + s(speed) + b(mode)
    boxes = [box(size, size)] if size else []
    out += b(len(boxes)) + b"".join(boxes)
    out += b(0)
    return out


PICKUPS = [
    pickup(SHOT, damage=10, life=2000, speed=66, size=6),           # 0 player shot
    pickup(ENEMY_SHOT, damage=10, life=4000, speed=25, size=4),     # 1 enemy shot
    pickup(ENEMY_SHOT, damage=10, life=4000, speed=35, size=4),     # 2 fast enemy shot
    pickup(ENEMY_SHOT, damage=20, life=4000, speed=20, size=6),     # 3 heavy enemy shot
    pickup(SHOT, damage=10, life=2000, speed=66, size=6),           # 4 spare player shot
    pickup(EXPLOSION, life=300),                                    # 5 small explosion
    pickup(SMOKE, life=400),                                        # 6 smoke
    pickup(BLAST, life=350),                                        # 7 big explosion, pickup collected
    pickup(SPARK, life=150),                                        # 8 hit spark
    pickup(POD_A, life=-2, size=12),                                # 9 power-up: option part (type 3)
    pickup(POD_B, life=-2, size=12),                                # 10 power-up: option part (type 4)
    pickup(POWER, life=-2, size=12),                                # 11 power-up: weapon power +1
    pickup(TURRET, life=-2, size=12),                               # 12 power-up: turret shots
    pickup(BOMB_UP, life=-2, size=12),                              # 13 power-up: bombs
    pickup(MINE_UP, life=-2, size=12),                              # 14 power-up: mines
    pickup(EXPLOSION, life=300),                                    # 15 spare explosion
    pickup(TURRET_SHOT, damage=14, life=2000, speed=66, size=6),    # 16 turret shot
    pickup(SIDE_SHOT, damage=8, life=2000, speed=60, size=4),       # 17 side shot, left
    pickup(SIDE_SHOT, damage=8, life=2000, speed=60, size=4),       # 18 side shot, right
    pickup(BOMB, damage=20, life=1500, speed=45, mode=2, size=6),   # 19 bomb: bursts into shards
    pickup(SHARD, damage=8, life=600, speed=50, size=4),            # 20 bomb shard
    pickup(MINE, damage=30, life=2500, speed=30, mode=4, size=7),   # 21 mine: leaves an explosion
    pickup(SPARK, life=150),                                        # 22 spare spark
    pickup(SMOKE, life=400),                                        # 23 spare smoke
    pickup(BLAST, damage=20, life=400, size=24),                    # 24 blast left by mode 3
    pickup(POWER, life=-2, size=12),                                # 25 drop of unit type 19
    pickup(POWER, life=-2, size=12),                                # 26 drop of unit type 20
    pickup(POWER, life=-2, size=12),                                # 27 drop of unit type 21
    pickup(ROCK_SMALL),                                             # 28 falling scenery (levels 3, 4)
    pickup(ROCK_BIG),                                               # 29 falling scenery (levels 3, 4)
]


def block(records):
    """A "do" block: short byte length of what follows, short record count, the records."""
    body = s(len(records)) + b"".join(records)
    return s(len(body)) + body


def build(res_dir):
    # "do": unit types, then scenery object types (Actor3; none), then pickup types.
    with open(os.path.join(res_dir, "do"), "wb") as f:
        f.write(block(UNITS))
        f.write(block([]))
        f.write(block(PICKUPS))
    # "dd": short byte length of what follows, short animation count, the animations.
    body = s(len(ANIMATIONS)) + b"".join(animation(t, d) for t, d in ANIMATIONS)
    with open(os.path.join(res_dir, "dd"), "wb") as f:
        f.write(s(len(body)) + body)
