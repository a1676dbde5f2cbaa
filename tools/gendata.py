#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources.

Placeholders only: every sprite image is a flat one-colour rectangle of the size its table entry
gives, every sound is silent. This script writes the colour table "c", the palette file "pal",
the sprite table "/gt" with its PNGs, and the sounds; data_actors.py and data_levels.py add their
own sprites and write "do", "dd" and "dm". Run it from the repository root: python3 tools/gendata.py
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Colour table "c", index: colour.
COLOURS = {
    0: 0xFFFFFF,   # list text
    1: 0x203060,   # title bar
    2: 0xFFFFFF,   # title text
    3: 0xC0C0C0,   # menu item text
    4: 0xFFFF00,   # selected menu item text
    5: 0xE0E0E0,   # body text
    6: 0xFFFFFF,   # marquee text
    7: 0x60FF60,   # list text, completed
    8: 0xFF6060,   # list text, failed
    9: 0xFFFFFF,   # paused screen text
    10: 0x304080,  # selected menu item bar
    11: 0x80FF80,  # toggle state
    12: 0xFFFFFF,  # HUD text
    13: 0xFF0000,  # paused screen flash
    14: 0x000000,  # HUD shadow
    15: 0x40C0FF,  # HUD power bar
    16: 0xFFFF80,  # message, upper
    17: 0xFFFFFF,  # message, centre
    20: 0x40C0FF,  # loading bar
    21: 0x202020,  # loading bar background
    25: 0x000010,  # page background
    26: 0x101830,  # inner panel
    27: 0x203060,  # title gradient
    28: 0x4060C0,
    29: 0x102040,
    30: 0xA0A0FF,  # stars
    32: 0xFFFFFF,  # cursor
    33: 0x000000,  # splash background
}

# Sprites: id -> (columns, rows, anchor, group, frame width, frame height, colour).
# Anchor bits: 1 hcenter, 8 right, 2 vcenter, 32 bottom. Groups 6, 7, 9 and 10 load at start-up.
UI_SPRITES = {
    88: (1, 1, 33, 7, 80, 8, 0x404040),    # level-load bar, empty
    89: (1, 1, 33, 7, 80, 8, 0x40C0FF),    # level-load bar, filled
    90: (9, 1, 33, 7, 14, 10, 0x808080),   # soft-key labels and arrows
    92: (1, 1, 1, 7, 12, 12, 0x40FF40),    # life icon
    93: (1, 1, 0, 7, 6, 16, 0x4060C0),     # title bar ends
    94: (1, 1, 8, 7, 6, 16, 0x4060C0),
    95: (1, 1, 0, 7, 8, 40, 0x303850),     # page border: top
    96: (1, 1, 0, 7, 8, 40, 0x303850),
    97: (1, 1, 8, 7, 8, 40, 0x303850),
    98: (1, 1, 0, 7, 8, 16, 0x303850),     # sides
    99: (1, 1, 8, 7, 8, 16, 0x303850),
    100: (1, 1, 32, 7, 8, 26, 0x303850),   # bottom
    101: (1, 1, 32, 7, 8, 26, 0x303850),
    102: (1, 1, 40, 7, 8, 26, 0x303850),
    103: (3, 3, 0, 7, 6, 6, 0x283048),     # nine-slice frame
    123: (1, 1, 1, 7, 60, 24, 0xC0A040),   # header logo
}

SPRITE_COUNT = 124


def png(path, width, height, rgb):
    """A flat one-colour truecolour PNG."""
    row = b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(row * height)))
        f.write(chunk(b"IEND", b""))


def write_colours():
    n = max(COLOURS) + 1
    with open(os.path.join(RES, "c"), "wb") as f:
        f.write(struct.pack(">i", n))
        for i in range(n):
            f.write(struct.pack(">i", COLOURS.get(i, 0)))


def write_palettes():
    # 100 palettes of mode 0, which leave a recoloured image as it is.
    with open(os.path.join(RES, "pal"), "wb") as f:
        f.write(struct.pack(">h", 100))
        for _ in range(100):
            f.write(struct.pack(">hi", 1, 0))


def write_sprites(sprites):
    count = max(SPRITE_COUNT, max(sprites) + 1)
    with open(os.path.join(RES, "gt"), "wb") as f:
        f.write(struct.pack(">h", count))
        for i in range(count):
            if i not in sprites:
                f.write(struct.pack(">h", -1))
                continue
            cols, rows, anchor, group, w, h, rgb = sprites[i][:7]
            run = sprites[i][7] if len(sprites[i]) > 7 else 1
            f.write(struct.pack(">hBBBhhBhBBBhB", i, cols, rows, anchor, 0, 0, group, 0, 0, 0, run, 0, 0))
            png(os.path.join(RES, "%03d.png" % i), cols * w, rows * h, rgb)


def midi(path, ticks):
    """A silent standard MIDI file that lasts the given number of ticks (96 per half second)."""
    delta = []
    v = ticks
    delta.insert(0, v & 127)
    v >>= 7
    while v:
        delta.insert(0, (v & 127) | 128)
        v >>= 7
    track = bytes(delta) + b"\xff\x2f\x00"
    with open(path, "wb") as f:
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96))
        f.write(b"MTrk" + struct.pack(">I", len(track)) + track)


def write_sounds():
    for n in range(0, 8):
        midi(os.path.join(RES, "%02d.snd" % n), 192 if n == 0 else 768)
    for n in (10, 11, 12):
        midi(os.path.join(RES, "%02d.snd" % n), 192)
    for n in range(20, 35):
        # AMR narrow-band header and one frame that carries no speech.
        with open(os.path.join(RES, "%02d.snd" % n), "wb") as f:
            f.write(b"#!AMR\n\x7c")


def main():
    os.makedirs(RES, exist_ok=True)
    sprites = dict(UI_SPRITES)
    modules = []
    for name in ("data_actors", "data_levels", "data_menus"):
        try:
            modules.append(__import__(name))
        except ImportError:
            pass
    for m in modules:
        sprites.update(m.SPRITES)
    write_colours()
    write_palettes()
    write_sprites(sprites)
    write_sounds()
    for m in modules:
        m.build(RES)


if __name__ == "__main__":
    main()
