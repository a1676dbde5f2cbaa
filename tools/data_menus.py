#!/usr/bin/env python3
"""Writes the More games data: the descriptor "mi" and the placeholder images under mg/.

Same interface as data_actors.py and data_levels.py (SPRITES, build); it can also run on its own
from the repository root: python3 tools/data_menus.py. The links themselves are JAD properties
(src/main/jad/hg.jad), named by the *.jad.key entries below.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gendata import RES, png  # noqa: E402

SPRITES = {}

# UTF-8 key=value lines, each ending in CR LF (MoreGamesScreen.parseProperties needs the CR LF).
DESCRIPTOR = [
    ("moregames.name", "More games"),
    ("moregames.url.jad.key", "MoreGames-URL"),
    ("moregames.game.1.name", "Star Patrol"),
    ("moregames.game.1.desc", "Star Patrol: guard the space lanes against raiders in twenty missions."),
    ("moregames.game.1.link.jad.key", "MoreGames-Game1-URL"),
    ("moregames.game.2.name", "Rock Runner"),
    ("moregames.game.2.desc", "Rock Runner: steer a mining ship through a field of falling rocks."),
    ("moregames.game.2.link.jad.key", "MoreGames-Game2-URL"),
    ("moregames.device.platformrequest", "true"),
    ("moregames.text.visit", "Visit"),
    ("moregames.text.back", "Back"),
]


def build(res_dir):
    with open(os.path.join(res_dir, "mi"), "wb") as f:
        for key, value in DESCRIPTOR:
            f.write(("%s=%s\r\n" % (key, value)).encode("utf-8"))
    mg = os.path.join(res_dir, "mg")
    os.makedirs(mg, exist_ok=True)
    # strip of 6 icons of 16 x 16: 0 visit, 1 back, 4 right arrow, 5 left arrow
    png(os.path.join(mg, "softkeyicons.png"), 6 * 16, 16, 0x808080)
    png(os.path.join(mg, "game1.png"), 64, 48, 0x4080C0)
    png(os.path.join(mg, "game2.png"), 64, 48, 0xC08040)


if __name__ == "__main__":
    build(RES)
