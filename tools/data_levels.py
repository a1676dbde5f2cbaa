"""Level data: the level file "dm" (levels 0 to 14) and the text bank "t1" (level titles,
objective texts and the level scripts' messages).

"dm" is read by GameController.loadPlayer and Level.loadLevel; the script tables and the script
code are EventBus's (the opcodes are listed at the top of EventBus.java). Every level is an
11 x N tile map (176 px wide, the screen width, so the camera never scrolls sideways) with two
sparse tile layers that scroll down, a few waves of the two enemy unit types (1 and 2), each wave
built by its script as one formation, and one or two objectives.
"""
import os
import random
import struct

# Tilesets 106-117 (16x16 tiles, one tile each): pairs of a dim far layer and a brighter near
# layer. Group 8 is dropped at every level load; a level flags the ones it uses (setupStage).
TILESET_COLOURS = [
    (0x14203A, 0x34507A),
    (0x2A1830, 0x5A3868),
    (0x0E2A22, 0x2E6A52),
    (0x2E2410, 0x6A5428),
    (0x301414, 0x703434),
    (0x182830, 0x406878),
]
SPRITES = {}
for _k, (_far, _near) in enumerate(TILESET_COLOURS):
    SPRITES[106 + 2 * _k] = (1, 1, 0, 8, 16, 16, _far)
    SPRITES[107 + 2 * _k] = (1, 1, 0, 8, 16, 16, _near)

TEXT_BANK = 1
# Text ids in bank 1.
T_OBJ_KILLS, T_OBJ_TIMED, T_OBJ_CLEAR = 20, 21, 22
T_READY, T_CLEARED, T_WON, T_FASTER = 30, 31, 32, 33

TITLES = [
    "Outer Rim", "Ice Belt", "Red Gate", "Dust Sea", "Old Wrecks",
    "Twin Moons", "Deep Field", "Iron Wall", "Storm Lanes", "Ash Ring",
    "Cold Star", "Long Night", "Last Convoy", "Core Path", "Home Fleet",
]

TEXTS = {
    T_OBJ_KILLS: "Destroy {of} enemies ({count}/{of}). Reward: {lifes} ship",
    T_OBJ_TIMED: "Destroy {of} enemies within {time} s ({count}/{of}, {remaining} s left). Reward: {coins} credit",
    T_OBJ_CLEAR: "Clear every wave",
    T_READY: "Get ready!",
    T_CLEARED: "Sector cleared",
    T_WON: "All sectors cleared!",
    T_FASTER: "The current grows stronger",
}
for _i, _t in enumerate(TITLES):
    TEXTS[1 + _i] = "Sector %d\\n%s" % (_i + 1, _t)


# ---- script code (EventBus) -------------------------------------------------------------------

def b(v):
    return struct.pack(">b", v)


def s(v):
    return struct.pack(">h", v)


END = b(0)


def WAIT(ms):
    return b(1) + s(ms)


def STATE(st):
    return b(2) + b(st)


START = b(3)
FORMATION = b(4)


def UNIT(kind, col, row):
    return b(5) + b(kind) + b(col) + b(row)


def MOVE(st):
    return b(6) + b(st)


def RANGE(lo, hi):
    return b(7) + s(lo) + s(hi)


DODGE = b(8)


def PRESET(weight, tiles, st, speed, mask, duration):
    return b(9) + s(weight) + b(tiles) + b(st) + s(speed) + s(mask) + s(duration)


def MASK(mask):
    return b(10) + s(mask)


def MESSAGE(text, kind, ms):
    return b(11) + b(TEXT_BANK) + s(text) + b(kind) + s(ms)


BRIEF = b(12)
ADVANCE = b(13)


def DELAY(ms):
    return b(14) + s(ms)


def SCROLL(speed):
    return b(15) + s(speed)


def TIMER(i):
    return b(16) + b(i)


def STOPTIMER(i):
    return b(17) + b(i)


def IFAT(arg, value):
    return b(18) + b(arg) + s(value)


DROP = b(19)
SHAKE = b(20)
IFSEEN = b(21)

# Numbered scripts, the same in every level (the last level ends with its own message).
S_INTRO, S_BRIEF, S_PLAY, S_READY, S_END, S_HEAVY_DOWN, S_FASTER = range(7)


def symbols(last):
    return [
        STATE(2) + END,                                  # intro: the title card fades in and out
        BRIEF + END,                                     # then the objectives, as a dialog
        STATE(0) + START + END,                          # dialog closed: play
        MESSAGE(T_READY, 0, 1500) + END,                 # camera on the ship
        WAIT(1200) + MESSAGE(T_WON if last else T_CLEARED, 1, 2500) + WAIT(2500) + ADVANCE + END,
        IFSEEN + DROP + SHAKE + END,                     # a heavy enemy shot down leaves a power-up
        IFAT(1, 20000) + SCROLL(32) + MESSAGE(T_FASTER, 0, 1500) + STOPTIMER(0) + END,
    ]


def handlers(timer):
    h = [
        (1, 0, S_BRIEF),       # title fade done
        (7, -1, S_PLAY),       # dialog closed
        (5, -1, S_READY),      # camera reached the ship
        (1, 2, S_HEAVY_DOWN),  # unit of type 2 destroyed
    ]
    if timer:
        h.append((15, 0, S_FASTER))  # script timer 0, each second
    return h


# ---- waves ---------------------------------------------------------------------------------------

def row_units(kind, cols, row):
    return [(kind, c, row) for c in cols]


def wave(units, state, speed, dodge=False, presets=(), delay=1200, head=b""):
    """One formation: its units (row is relative to the top of the view), speed range, state."""
    code = head + DELAY(delay) + FORMATION
    for kind, col, row in units:
        code += UNIT(kind, col, row)
    code += RANGE(speed[0], speed[1])
    if dodge:
        code += DODGE
    for p in presets:
        code += PRESET(*p)
    return code + MOVE(state) + END


# Patrol (4): descend, then sweep side to side at the top and shoot until destroyed.
def patrol(kind, n, speed, presets=(), **kw):
    cols = [2, 4, 6, 8]
    units = row_units(kind, cols[:min(n, 4)], -2)
    if n > 4:
        units += row_units(kind, [3, 5, 7, 9][:n - 4], -4)
    return wave(units, 4, speed, presets=presets, **kw)


# Rain (1): fall through the field and come back on top until destroyed.
def rain(kind, n, speed, state=1, **kw):
    units = [(kind, 1 + (i * 3) % 9, -2 - 2 * (i // 3)) for i in range(n)]
    return wave(units, state, speed, dodge=True, **kw)


# Zig-zag (6): wall to wall one row lower each time, then fall and start again on top.
def zigzag(kind, n, speed, **kw):
    units = row_units(kind, [2, 4, 6][:min(n, 3)], -2) + row_units(kind, [3, 5, 7][:max(0, n - 3)], -4)
    return wave(units, 6, speed, dodge=True, **kw)


# Swarm (14): drift on waves in the upper half of the screen. The swarm eases toward its place at
# the units' own template speed, so it starts just inside the top of the view.
def swarm(kind, n, speed, **kw):
    units = [(kind, 3 + 2 * (i % 3), 1 + (i // 3)) for i in range(n)]
    return wave(units, 14, speed, dodge=True, **kw)


# Spin (12): a ring that turns as it falls through once.
def spin(kind, n, speed, **kw):
    units = [(kind, c, r) for c, r in [(5, -2), (3, -3), (7, -3), (5, -4), (3, -5), (7, -5)][:n]]
    return wave(units, 12, speed, **kw)


# Swoop attack for a patrol: an arc, then a dive through the bottom of the screen.
SWOOP = (12, 20, 3, -1, 0x7FFF, -1)

# Each level: (waves, objectives, scroll speed, drop %). Objective: (type, text, target, param,
# lives, coins). Types: 0 kills, 2 kills within param seconds, 3 completed by clearing the level.
LEVELS = [
    ([patrol(1, 4, (14, 16)), rain(1, 6, (14, 18))],
     [(0, T_OBJ_KILLS, 8, 0, 1, 0)], 16, 20),
    ([patrol(1, 6, (14, 18)), rain(2, 4, (14, 18))],
     [(0, T_OBJ_KILLS, 8, 0, 1, 0)], 18, 20),
    ([patrol(1, 4, (16, 18)), swarm(1, 4, (16, 18)), patrol(2, 4, (16, 18))],
     [(2, T_OBJ_TIMED, 6, 45, 0, 1), (3, T_OBJ_CLEAR, 0, 0, 0, 0)], 18, 15),
    ([zigzag(1, 6, (16, 20)), patrol(2, 4, (16, 18))],
     [(0, T_OBJ_KILLS, 8, 0, 1, 0)], 20, 15),
    ([rain(1, 8, (16, 20)), patrol(2, 6, (16, 20), presets=[SWOOP])],
     [(0, T_OBJ_KILLS, 8, 0, 1, 0)], 20, 15),
    ([patrol(1, 8, (18, 20)), swarm(2, 4, (16, 20)), zigzag(1, 6, (18, 22))],
     [(0, T_OBJ_KILLS, 14, 0, 1, 0), (3, T_OBJ_CLEAR, 0, 0, 0, 0)], 20, 15),
    ([rain(1, 6, (18, 22)), patrol(2, 6, (18, 20), presets=[SWOOP]), spin(1, 6, (16, 18))],
     [(2, T_OBJ_TIMED, 8, 60, 0, 1)], 22, 12),
    ([zigzag(2, 6, (18, 22)), patrol(1, 8, (20, 22), presets=[SWOOP]), rain(1, 6, (20, 24))],
     [(0, T_OBJ_KILLS, 14, 0, 1, 0)], 22, 12),
    ([patrol(1, 8, (20, 22)), swarm(2, 5, (18, 22)), patrol(2, 8, (20, 22), presets=[SWOOP])],
     [(0, T_OBJ_KILLS, 16, 0, 1, 0), (3, T_OBJ_CLEAR, 0, 0, 0, 0)], 22, 12),
    ([spin(2, 6, (18, 20)), zigzag(1, 6, (20, 24)), patrol(2, 8, (20, 24), presets=[SWOOP])],
     [(2, T_OBJ_TIMED, 10, 60, 0, 1)], 24, 12),
    ([patrol(1, 8, (22, 24)), rain(2, 6, (20, 24)), swarm(1, 6, (20, 24))],
     [(0, T_OBJ_KILLS, 16, 0, 1, 0)], 24, 10),
    ([zigzag(1, 6, (22, 26)), patrol(2, 8, (22, 24), presets=[SWOOP]), rain(1, 8, (22, 26))],
     [(0, T_OBJ_KILLS, 18, 0, 1, 0), (3, T_OBJ_CLEAR, 0, 0, 0, 0)], 24, 10),
    ([patrol(2, 8, (22, 26)), swarm(2, 6, (20, 24)), zigzag(1, 6, (24, 28)), patrol(1, 8, (24, 26), presets=[SWOOP])],
     [(2, T_OBJ_TIMED, 12, 75, 0, 1)], 26, 10),
    ([rain(2, 8, (24, 28)), patrol(1, 8, (24, 26), presets=[SWOOP]), spin(2, 6, (20, 22)), swarm(1, 6, (22, 26))],
     [(0, T_OBJ_KILLS, 20, 0, 1, 0)], 26, 10),
    ([patrol(1, 8, (24, 28)), zigzag(2, 6, (24, 28)), swarm(2, 6, (22, 26)), patrol(2, 8, (26, 28), presets=[SWOOP])],
     [(0, T_OBJ_KILLS, 22, 0, 1, 0), (3, T_OBJ_CLEAR, 0, 0, 0, 0)], 26, 10),
]

TIMER_FROM = 10   # from this level on, the scroll speeds up 20 s into the first wave


# ---- the "dm" stream -----------------------------------------------------------------------------

def layer(sprite, width, height, density, rng):
    cells = bytes((0 if rng.random() < density else 255) for _ in range(width * height))
    return b(sprite) + b(0) + cells


def text24(text_id):
    v = TEXT_BANK << 16 | text_id
    return bytes(((v >> 16) & 255, (v >> 8) & 255, v & 255))


def level_block(index):
    waves, objectives, scroll, drop = LEVELS[index]
    rng = random.Random(1000 + index)
    width, height = 11, 14 + index % 4 * 2
    pair = index % len(TILESET_COLOURS)
    timer = index >= TIMER_FROM
    if timer:
        waves = [TIMER(0) + waves[0]] + waves[1:]

    out = b(TEXT_BANK) + s(1 + index)                  # a text id (read and dropped)
    out += b(TEXT_BANK) + s(1 + index)                 # title
    out += b(0)                                        # tileset / palette index
    out += s(width) + s(height)
    out += b(2)
    out += layer(106 + 2 * pair, width, height, 0.10, rng)
    out += layer(107 + 2 * pair, width, height, 0.05, rng)
    out += s(0)                                        # no Actor3 objects
    out += b(0)                                        # no fixed units
    syms = symbols(index == len(LEVELS) - 1)
    out += b(len(syms)) + b"".join(s(len(c)) + c for c in syms)
    hs = handlers(timer)
    out += b(len(hs)) + b"".join(b(e) + s(f) + b(sc) for e, f, sc in hs)
    out += b(len(waves)) + b"".join(s(len(c)) + c for c in waves)
    out += s(scroll)                                   # scroll speed
    out += s(50)                                       # far layer scrolls at half speed
    out += b(drop)                                     # power-up drop chance, %
    out += s(0)                                        # bonusLimit (unused)
    out += s(S_END) + s(-1)                            # win script, lose script
    out += s(S_INTRO) + s(-1)                          # intro: first visit, once completed
    out += b(0)                                        # pad
    out += s(0)                                        # limit (unused)
    out += b(2 + index % 6)                            # music
    out += b(len(objectives))
    for kind, text, target, param, lives, coins in objectives:
        out += b(kind) + text24(text) + struct.pack(">ii", target, param) + b(lives) + b(coins)
    out += b(0)                                        # no checkpoints
    return out


def build(res_dir):
    blocks = [level_block(i) for i in range(len(LEVELS))]
    with open(os.path.join(res_dir, "dm"), "wb") as f:
        f.write(s(0) + s(len(blocks)))
        for block in blocks:
            f.write(s(len(block)) + block)
    with open(os.path.join(res_dir, "t1"), "w", encoding="utf-8", newline="\n") as f:
        f.write("# Bank 1: level titles, objectives and level messages (tools/data_levels.py)\n")
        for k in sorted(TEXTS):
            f.write("%d=%s\n" % (k, TEXTS[k]))
