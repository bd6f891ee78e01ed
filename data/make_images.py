"""Writes the blank placeholder images, MIDI files and /scnb.png under src/main/resources.

Sizes follow the frame arithmetic of the code that draws each image (see the notes).
Run: python3 data/make_images.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SPRITE, UI, BACK = (255, 0, 255), (128, 128, 128), (40, 40, 72)


def out(path):
    full = os.path.join(RES, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    return full


def blank_png(path, w, h, rgb=SPRITE):
    """One flat colour, 8-bit palette PNG of w x h."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
           + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(b"\0" * ((w + 1) * h), 9))
           + chunk(b"IEND", b""))
    with open(out(path), "wb") as f:
        f.write(png)


# (path, w, h, colour). Frame strips: w = frame width x frames, h = frame height x rows.
IMAGES = [
    ("/logo/splogo.png", 120, 60, BACK), ("/logo/splogo2.png", 120, 60, BACK), ("/logo/cplogo.png", 120, 60, BACK),
    ("/menu/back_240x320.png", 240, 320, BACK),
    ("/game/hero.png", 96, 128, SPRITE),        # 12 frames 32x32, 3 columns x 4 rows
    ("/game/heroAction.png", 180, 36, SPRITE),  # 5 frames 36x36 (animationCounter 0-4, idle at 144)
    ("/game/uiBack.png", 64, 67, UI),           # 4 frames 16x67 (DialogBox frames 0, 1, 3)
    ("/game/fightBack_1.png", 176, 208, BACK), ("/game/fightBack_2.png", 176, 208, BACK),
    ("/game/arrowhead.png", 10, 10, UI),
    ("/game/hpNum1.png", 108, 10, UI),          # 12 glyphs 9x10: digits, + at 90, - at 99
    ("/game/hpNum0.png", 180, 17, UI),          # 12 glyphs 15x17: digits, sign at 165
    ("/game/dead.png", 60, 30, UI), ("/game/321.png", 7, 7, UI), ("/game/shibai.png", 120, 40, UI),
    ("/game/missionBox.png", 150, 60, UI), ("/game/levelUp.png", 100, 30, UI), ("/game/save.png", 100, 60, UI),
    ("/game/stone.png", 32, 32, SPRITE),        # drawn in an NPC's 32x32 frame
    ("/game/tile1.png", 128, 128, (0, 96, 0)), ("/game/tile2.png", 128, 128, (96, 64, 0)),  # 64 tiles 16x16
    ("/game/chest.png", 64, 32, SPRITE),        # 2 frames 32x32: closed (6), open (7)
    ("/cartoon/uiBack.png", 48, 67, UI),        # drawTiledImage: 3 tiles 16x67
    ("/cartoon/arrowhead.png", 14, 14, UI),
    ("/ui/game/a3.png", 24, 27, UI),            # drawTiledImage: 3 tiles 8x27
    ("/ui/game/letter.png", 51, 120, UI),       # 8 stacked 51x15 option words
    ("/ui/ui00.png", 176, 110, UI), ("/ui/ui_1.png", 172, 45, UI), ("/ui/ui_2.png", 154, 10, UI),
    ("/ui/ui_3.png", 144, 96, UI), ("/ui/ui_4.png", 40, 12, UI),
    ("/ui/ui_0.png", 136, 19, UI), ("/ui/ui_8.png", 136, 19, UI),  # 4 command icons 34x19
    ("/ui/ui_5.png", 61, 20, UI),               # 4 stacked bars 61x5
    ("/ui/ui_6.png", 64, 64, UI),               # 16 tiles 16x16 (BattleScreen.tileLayout up to 16)
    ("/ui/ui_7.png", 26, 39, UI),               # soft key labels: 3 rows 26x13
    ("/ui/ui_10.png", 60, 7, UI),               # 12 glyphs 5x7, slash at 11
    ("/ui/uiPro_1.png", 176, 70, UI), ("/ui/uiPro_2.png", 63, 30, UI),
    ("/ui/uiPro_3.png", 24, 78, UI),            # 6 stacked stat labels 24x13
    ("/ui/uiPro_4.png", 30, 20, UI),            # 4 stacked bars 30x5
    ("/ui/uiPro_5.png", 30, 13, UI), ("/ui/uiPro_6.png", 176, 4, UI),
    ("/ui/uiPro_7.png", 14, 48, UI),            # 4 stacked icons 14x12
    ("/ui/uiPro_8.png", 25, 52, UI),            # 4 stacked labels 25x13
    ("/ui/uiPro_9.png", 176, 24, UI), ("/ui/uiPro_11.png", 11, 11, UI),
    ("/ui/uiPro_12.png", 4, 48, UI),            # scroll thumb, end cap at rows 44-47
    ("/ui/uiPro_14.png", 16, 13, UI),           # frame 0 of 16x13
    ("/ui/uiPro_16.png", 48, 44, UI),
    ("/ui/uiPro_17.png", 25, 39, UI),           # 3 stacked labels 25x13
    ("/ui/uiProMenu.png", 100, 84, UI),
    ("/ui/uiProMenu_2.png", 26, 13, UI),        # on/off: 2 frames 13x13
    ("/ui/uiProMenu_3.png", 49, 65, UI),        # 5 stacked labels 49x13
    ("/uiShop/uiShopMenu.png", 80, 56, UI), ("/uiShop/uiPointer.png", 8, 8, UI),
    ("/uiShop/uiShop_0.png", 176, 80, UI), ("/uiShop/uiShop_1.png", 176, 60, UI),
    ("/uiShop/uiShop_2.png", 64, 48, UI),       # 12 tiles 16x16 (ShopPanel.gridLayout up to 11)
    ("/uiShop/uiShop_3.png", 25, 39, UI),       # 3 stacked labels 25x13
    ("/uiShop/uiShop_5.png", 16, 26, UI),       # 2 columns x 2 rows of 8x13
    ("/uiShop/uiShop_6.png", 50, 7, UI),        # digits 5x7
]
# Enemy sprites 0-10: size = Boss.spriteTable columns 4 and 5 of the row whose column 0 is n.
ENEMY = {7: (60, 60), 8: (60, 60), 10: (36, 60)}
# Skill effects: 50x50 frames, count from BattleScreen.skillStats / loadBossEffect.
SKILL = {0: 3, 1: 5, 2: 4, 3: 6, 4: 7, 5: 6, 6: 4, 7: 7, 8: 5,
         20: 9, 21: 9, 22: 9, 23: 9, 24: 7, 25: 7, 26: 8, 27: 8}


def midi():
    """Format 0, one track: tempo 500000, one quarter note C4, end of track."""
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0\x90\x3c\x40" + b"\x60\x80\x3c\x40" + b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    for path, w, h, rgb in IMAGES:
        blank_png(path, w, h, rgb)
    for n in range(11):
        blank_png("/enemy/%d.png" % n, *ENEMY.get(n, (40, 40)))
    for n in range(4):
        blank_png("/enemy/Boss%d.png" % n, 80, 80)
    for n in range(1, 5):
        blank_png("/game/npc%d.png" % n, 128, 128)      # 4x4 cells of 32x32
    for n, frames in SKILL.items():
        blank_png("/skill/skill_%d.png" % n, 50 * frames, 50)
    for n in range(7):
        blank_png("/ui/stone_%d.png" % n, 33, 11)        # 3 frames 11x11
    for n in (1, 2, 3):
        with open(out("/sound/%d.mid" % n), "wb") as f:
            f.write(midi())
    size = "176x208".encode("utf-8")
    with open(out("/scnb.png"), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + b"\0" * 12 + struct.pack(">H", len(size)) + size)


if __name__ == "__main__":
    main()
