"""Writes the scripted data under src/main/resources: the item and event tables, the scenes and
their tile maps, the world-map trigger maps and the cutscenes. Encoding is Java's
DataOutputStream: big-endian numbers, writeUTF = 2-byte length + UTF-8. Run: python3 make_data.py"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from make_images import blank_png, out  # noqa: E402


class Data:
    def __init__(self):
        self.b = bytearray()

    def byte(self, *values):
        for v in values:
            self.b += struct.pack(">b", v)
        return self

    def short(self, v):
        self.b += struct.pack(">h", v)
        return self

    def int(self, v):
        self.b += struct.pack(">i", v)
        return self

    def utf(self, *strings):
        for s in strings:
            encoded = s.encode("utf-8")
            self.b += struct.pack(">H", len(encoded)) + encoded
        return self

    def save(self, path):
        with open(out(path), "wb") as f:
            f.write(self.b)


# ---------------------------------------------------------------- item table (PropertyTable)
# baseNames: ids 0-8. Rows: stats [0] price, [1] -, [2] HP restore, [3] MP restore, [4] attack,
# [5] defence, [6] -. Rows 0-9 weapons (ids 9-18), 10-19 armour (19-28), 20-24 accessories (29-33),
# 25-30 potions (34-39; 34-36 HP, 37-39 MP). specialNames: ids 40-60 (40-46 the seven stones, 47
# the letter that starts cutscene 3 at the next town exit).
BASE = ["经验", "金钱", "木材", "石料", "铁矿", "皮革", "布料", "草药", "水晶"]
WEAPONS = ["木剑", "铁剑", "钢剑", "长枪", "战斧", "弯刀", "骑士剑", "圣剑", "魔剑", "神剑"]
ARMOURS = ["布衣", "皮甲", "锁子甲", "铁甲", "钢甲", "鳞甲", "骑士铠", "圣铠", "魔铠", "神铠"]
RINGS = ["铜戒指", "银戒指", "金戒指", "护身符", "神之项链"]
POTIONS = [("小红药", 20, 100, 0), ("中红药", 50, 200, 0), ("大红药", 100, 400, 0),
           ("小蓝药", 30, 0, 50), ("中蓝药", 60, 0, 100), ("大蓝药", 120, 0, 200)]
TAGS = ["赤之圣石", "橙之圣石", "黄之圣石", "绿之圣石", "青之圣石", "蓝之圣石", "紫之圣石",
        "长老的信", "铜钥匙", "银钥匙", "金钥匙", "旧地图", "船票", "通行证", "王冠",
        "龙之鳞", "凤之羽", "月之泪", "星之砂", "古书", "神秘卡片"]


def item_table():
    rows = []  # (price, name, numbers[1..6], description)
    for i, name in enumerate(WEAPONS):
        rows.append((50 * (i + 1), name, (0, 0, 0, 5 * (i + 1), 0, 0), "攻击+%d" % (5 * (i + 1))))
    for i, name in enumerate(ARMOURS):
        rows.append((50 * (i + 1), name, (0, 0, 0, 0, 4 * (i + 1), 0), "防御+%d" % (4 * (i + 1))))
    for i, name in enumerate(RINGS):
        rows.append((200 * (i + 1), name, (0, 0, 0, 3 * (i + 1), 3 * (i + 1), 0), "攻防+%d" % (3 * (i + 1))))
    for name, price, hp, mp in POTIONS:
        rows.append((price, name, (0, hp, mp, 0, 0, 0), "恢复生命%d" % hp if hp else "恢复魔法%d" % mp))
    assert len(rows) == 31 and len(TAGS) == 21
    d = Data().utf("PropertyB").byte(len(BASE)).utf(*BASE).byte(len(rows))
    for price, name, numbers, description in rows:
        d.int(price).utf(name)
        for v in numbers:
            d.int(v)
        d.utf(description)
    d.byte(0).byte(len(TAGS)).utf(*TAGS)  # the skipped byte, then the tags
    d.save("/script/item.bin")


# ---------------------------------------------------------------- event table (EventEntry)
# Reward/cost codes: 1 money, 9-33 equipment, 34-39 potions, 40-60 specials.
# requires: four lists of (event id, state): [0] talk promotion, [1] unused, [2] entry
# conditions, [3] set on success. Ids are the entry's index in this list.
EVENTS = [
    # 0: the elder's quest (world 1, NPC 31): pay 100 money, get 300 money and a wooden sword.
    dict(state=0, rewards=[(1, 300), (9, 1)], costs=[(1, 100)]),
    # 1: the villager's gift (world 1, NPC 32): only after quest 0 is done (state 2).
    dict(state=1, rewards=[(34, 2), (47, 1)], requires={2: [("0", 2)]}),
    # 2: the chest (world 1, NPC 33): state 6 closed, 7 opened; a copper ring (accessory 29).
    dict(state=6, rewards=[(1, 50), (29, 1), (35, 1)]),
    # 3: the east gate (world 1, exit 12): 3 = "accept the quest first"; the elder's dialog sets
    #    it to 1; then it opens (2) once quest 0 is done.
    dict(state=3, requires={2: [("0", 2)]}, fail="门锁着"),
]


def event_table():
    d = Data().utf("EventB").byte(len(EVENTS))
    for event in EVENTS:
        d.byte(event["state"])
        pairs(d, event.get("rewards", []))
        for k in range(4):
            requires = event.get("requires", {}).get(k, [])
            d.byte(len(requires))
            for event_id, state in requires:
                d.utf(event_id).byte(state)
        pairs(d, event.get("costs", []))
        d.utf(event.get("fail", "NULL"))
    d.save("/script/event.bin")


def pairs(d, rows):
    d.byte(len(rows))
    for code, amount in rows:
        d.byte(code).int(amount)


# ---------------------------------------------------------------- tile maps (ScrollingMap)
# Grids are written without the one-cell border that ScrollingMap adds (its border reads as
# wall 1). Legend: '#' wall (1), '.' floor (0), 'A'.. exits 11.., '1'.. NPC 31.. .
def cell(ch):
    if ch == "#":
        return 1
    if ch == ".":
        return 0
    if ch.isdigit():
        return 30 + int(ch)
    return 11 + ord(ch) - ord("A")


def tile_map(world, grid, sheet):
    rows, cols = len(grid), len(grid[0])
    assert all(len(r) == cols for r in grid)
    d = Data().utf("MapB", "ElementB").byte(16, 16, cols, rows).utf(sheet)
    d.utf("StaticMapB")  # tile 1 wall, 2 floor, 3 exit (any index 1..64 of the sheet)
    for r in grid:
        for ch in r:
            d.short(1 if ch == "#" else 3 if ch.isalpha() else 2)
    d.utf("TriggerMapB")
    for r in grid:
        for ch in r:
            d.short(cell(ch))
    d.utf("MapE").save("/script/map%d.bin" % world)


def npc(d, key, col, row, image, dialog=0, unmet=(), offer=(), success=(), offer_events=(),
        quest_events=(), chest=0):
    """NpcData record. col/row: the NPC's cell in the grid above (stored one lower, as read +1).
    Dialog ids: dialog = default line, unmet = line when quest entries' conditions fail, offer =
    line that promotes offer entries, success = line when they hold. offer/quest events: event ids.
    chest: the chest's event id (frameCount 2), 0 = none."""
    d.utf(key).byte(col, row).utf(image)
    d.byte(32, 32, 2 if chest else 4, 0, dialog)
    for ids in (unmet, offer, success, offer_events, quest_events):
        d.byte(len(ids), *ids)
    d.byte(chest)


def scene(world, entries, exits, npcs, dialogs):
    """entries: one per area, (col, row, facing 0 up 1 down 2 left 3 right) where placeHero puts
    the hero; keep two free cells around it (the hero's box straddles two columns).
    exits: trigger 11, 12, .. -> (world, area, event id 0 = none); world 0 is the world map and
    area then the map number (written as is, read back one lower and raised again by takeExit).
    npcs: keyword dicts for npc(), keys "31".. in order. dialogs: id -> lines."""
    d = Data().utf("SceneB", "IInterfaceB").byte(len(entries))
    for col, row, facing in entries:
        d.byte(col, row, facing, 0, 0)  # no targets, unused last column
    d.utf("OInterfaceB").byte(len(exits))
    for target_world, area, event in exits:
        d.byte(target_world, area if target_world == 0 else area + 1, event)
    for tag in ("NPCB", "EventB"):  # drawn objects, and the events bumping them opens
        d.utf(tag).byte(len(npcs))
        for i, kw in enumerate(npcs):
            npc(d, str(31 + i), **kw)
    for dialog_id, lines in dialogs.items():
        d.utf("DialogB").byte(dialog_id).utf(*lines).utf("DialogE")
    d.utf("SceneE").save("/script/scene%d.bin" % world)


# World 1, the first town (20x20, larger than the view): elder 1 (quest 0), villager 2 (gift 1),
# chest 3 (event 2); exits A (11) to world map 10, B (12) to world 11 through the gate (event 3),
# C (13) to world 2 (or, holding item 47, cutscene 3). Area 1 is where cutscene 1 hands over.
TOWN1 = [
    "###CCC##############",
    "#..................#",
    "#.......####.......#",
    "#.......####.......#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#.....1.......2....#",
    "#..................B",
    "#..................B",
    "#..................B",
    "#..................#",
    "#..####............#",
    "#..####.........3..#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "########AAAA########",
]
SMALL = [  # 11x13, the size of the view: worlds 2, 8, 11, 17 (also the cutscene-2 map) and 23
    "###########",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "#.........#",
    "###AAAA####",
]


def put(grid, ch, col, row):
    cells = [list(r) for r in grid]
    cells[row][col] = ch
    return ["".join(r) for r in cells]


def scenes():
    tile_map(1, TOWN1, "tile1.png")
    scene(1, entries=[(10, 17, 0), (10, 11, 1)],
          exits=[(0, 10, 0), (11, 0, 3), (2, 0, 0)],
          npcs=[dict(col=6, row=8, image="npc1.png", dialog=4, unmet=[3], offer=[1], success=[2],
                     offer_events=[0], quest_events=[0]),
                dict(col=14, row=8, image="npc2.png", dialog=7, unmet=[6], success=[5],
                     quest_events=[1]),
                dict(col=16, row=14, image="chest.png", chest=2)],
          dialogs={1: ["1#长老：村里有人病了，需要买药。你愿意帮忙吗？"],
                   2: ["1#长老：买药要100金币，你愿意出吗？", "0#0(0,1)", "-1#2(3,1)",
                       "1#长老：太感谢了！这些给你，东门也为你打开了。"],
                   3: ["1#长老：你的钱不够100金币。"],
                   4: ["1#长老：谢谢你，年轻人。"],
                   5: ["1#村民：你帮了长老，这些送给你，还有长老的信。"],
                   6: ["1#村民：先去帮帮长老吧。"],
                   7: ["1#村民：路上小心。"]})

    # World 2, the shop town: shopkeepers 31 (equipment) and 32 (potions).
    town2 = put(put(SMALL, "1", 3, 3), "2", 7, 3)
    tile_map(2, town2, "tile2.png")
    scene(2, entries=[(5, 10, 0), (5, 7, 1)], exits=[(0, 10, 0)],
          npcs=[dict(col=3, row=3, image="npc3.png", dialog=1),
                dict(col=7, row=3, image="npc4.png", dialog=2)],
          dialogs={1: ["1#武器店：欢迎光临！"], 2: ["1#药店：欢迎光临！"]})

    # World 8, the boss world: boss NPC 31; world 11, a battle world.
    tile_map(8, put(SMALL, "1", 4, 3), "tile2.png")
    scene(8, entries=[(5, 10, 0)], exits=[(0, 10, 0)],
          npcs=[dict(col=4, row=3, image="npc4.png", dialog=1)],
          dialogs={1: ["1#魔王：你竟敢来这里！受死吧！"]})
    tile_map(11, put(put(SMALL, "#", 3, 5), "#", 7, 5), "tile1.png")
    scene(11, entries=[(5, 10, 0)], exits=[(0, 11, 0)], npcs=[], dialogs={})

    # World 17, the town behind exit 117 of world map 15 (the cutscene-2 backdrop too); world 23,
    # the last boss world: NPC 31, and the boss NPC 32 whose defeat opens cutscene 2 at exit 117.
    tile_map(17, SMALL, "tile2.png")
    scene(17, entries=[(5, 10, 0)], exits=[(0, 15, 0)], npcs=[], dialogs={})
    tile_map(23, put(put(SMALL, "1", 7, 3), "2", 4, 3), "tile2.png")
    scene(23, entries=[(5, 10, 0)], exits=[(0, 15, 0)],
          npcs=[dict(col=7, row=3, image="npc3.png", dialog=1),
                dict(col=4, row=3, image="npc4.png", dialog=2)],
          dialogs={1: ["1#守卫：魔王就在前面。"], 2: ["1#魔王：你竟敢来这里！受死吧！"]})


# ---------------------------------------------------------------- world maps (Hero)
# 13 rows x 11 columns. '2' edge exit, 'S' start tile (4), 'P'/'Q'/'R' town entrances 101, 102,
# 108 (map 10 lets any code above 100 through: worlds 1, 2, 8), 'T' entrance 11 (world 11), 'W'
# entrance 23 (world 23), 'U' exit 117 of map 15 (world 17, or cutscene 2 once world 23's boss is
# beaten). Map 15 lies below map 10.
WORLD = {
    10: ["###########",
         "#.........#",
         "#.P.....Q.#",
         "#.........#",
         "#.........2",
         "#.........2",
         "#....S....2",
         "#.........#",
         "#.........#",
         "#.........#",
         "#....R....#",
         "#.........#",
         "########2##"],
    11: ["###########",
         "#.........#",
         "#.........#",
         "#.....T...#",
         "2.........#",
         "2.........#",
         "2.........#",
         "#.........#",
         "#....S....#",
         "#.........#",
         "#.........#",
         "#.........#",
         "###########"],
    15: ["########2##",
         "#.W.......#",
         "#.........#",
         "#.........#",
         "#.........#",
         "#.........#",
         "#....S....#",
         "#.........#",
         "#.........#",
         "#.........#",
         "#....U....#",
         "#.........#",
         "###########"],
}
WCODE = {"#": 1, ".": 0, "2": 2, "S": 4, "P": 101, "Q": 102, "R": 108, "T": 11, "W": 23, "U": 117}


def world_maps():
    for n, grid in WORLD.items():
        assert len(grid) == 13 and all(len(r) == 11 for r in grid)
        d = Data()
        for r in grid:
            d.byte(*[WCODE[ch] for ch in r])
        d.save("/triggerMap/map%d.bin" % n)
        blank_png("/map/%d.png" % n, 176, 208, (60, 140, 60))


# ---------------------------------------------------------------- cutscenes (Cartoon)
def cartoon(number, next_world, start, actors, script):
    """next_world: the world cutscene 1 hands over to. start: the tile the camera centres on.
    actors: (name, image, tile x, tile y, frames per row); keys "1".. in order."""
    d = Data().utf("CartoonB").byte(next_world)
    d.utf("InitB", "2(%d,%d)" % start, "InitE")
    d.utf("NPCB").byte(len(actors))
    for i, (name, image, x, y, frames) in enumerate(actors):
        # cell 32x32, offset (0, frames), frameCell stored 1-based: row 2 (down), column 1
        d.utf(str(i + 1), name, image).byte(x, y, 32, 32, 0, frames, 2, 1)
    d.utf("ScriptB", *script).utf("ScriptE", "CartoonE")
    d.save("/cartoon/cartoon%d.bin" % number)


def cartoons():
    # Commands: 6#target*text (NULL: no arrow), 7#dir,tiles (camera), 8#col,row (camera to the
    # view starting at col - 6, row - 7), 17#actor,dir,tiles,
    # 16#actor,row,col (1-based frame), 18#actor,x,y,row,-,col, 9#ticks, 15#kind,amount (gain:
    # 0 exp, 1 money), 4#kind,amount (loss), 5#amplitude,count (shake), 13#actor,row / 14# (anim).
    cartoon(1, 1, (10, 10), [("hero", "hero.png", 10, 13, 3), ("elder", "npc1.png", 7, 9, 4)], [
        "6#NULL*很久以前，维斯村一片宁静……",
        "7#down,2",
        "7#up,2",
        "8#11,11",
        "17#hero,up,2",
        "16#hero,3,1",
        "6#elder*孩子，村里出事了，来找我吧。",
        "18#elder,9,11,4,0,1",
        "9#10",
        "15#1,100",
    ])
    cartoon(2, 0, (6, 7), [("hero", "hero.png", 6, 10, 3), ("boss", "npc4.png", 6, 5, 4)], [
        "6#boss*你终于来了，这是最后的决战！",
        "13#boss,2",
        "9#15",
        "14#",
        "5#3,6",
        "17#hero,up,2",
    ])
    cartoon(3, 0, (6, 7), [("hero", "hero.png", 6, 12, 3), ("merchant", "npc3.png", 6, 5, 4)], [
        "6#NULL*你带着长老的信来到了卡路亚。",
        "17#hero,up,3",
        "6#merchant*这封信……布洛克回来了！",
        "4#1,10",
        "15#0,20",
    ])


if __name__ == "__main__":
    item_table()
    event_table()
    scenes()
    world_maps()
    cartoons()
