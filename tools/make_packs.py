#!/usr/bin/env python3
"""Makes the resources that GameScreen loads, into src/main/resources.

The art is placeholder: each picture is one flat colour, of the size the code cuts it at. The
packs have the layout that loadImage and loadMap read: 4 skipped bytes, an entry count byte, then
per entry a name-length byte, the ISO-8859-1 name, a 4-byte big-endian size and the data.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pack(entries):
    data = b"\0\0\0\0" + bytes([len(entries)])
    for name, body in entries:
        data += bytes([len(name)]) + name.encode("iso-8859-1") + struct.pack(">i", len(body)) + body
    return data


FLOOR, WALL, DOOR = (0, 0, -1), (1, 1, -1), (2, 0, -1)


def entity(kind, id, x, y, sprite, conditions=(), actions=(), dialogs=(), flags=(), events=(),
           battle=None, next_id=-1):
    """One record in the order loadMap reads it. An event is (type, a, b, c, d): type 0 goes to
    map a at (b, c) facing d, type 1 gives cell (a, b) block flag c and object tile d."""
    out = struct.pack(">biii", kind, id, x, y)
    for pairs in (conditions, actions):
        out += struct.pack(">b", len(pairs)) + b"".join(struct.pack(">ii", *p) for p in pairs)
    out += struct.pack(">b", len(dialogs))
    for text, icon in dialogs:
        raw = text.encode("utf-8")
        out += struct.pack(">i", len(raw)) + raw + struct.pack(">i", icon)
    out += struct.pack(">b", len(flags)) + b"".join(struct.pack(">ii", *p) for p in flags)
    out += struct.pack(">b", len(events)) + b"".join(struct.pack(">5i", *e) for e in events)
    out += struct.pack(">3i", *sprite)
    out += struct.pack(">b", 0) if battle is None else struct.pack(">b3i", 1, *battle)
    return out + struct.pack(">i", next_id)


def room(width, height, door, pool, rate, kinds, entities):
    """A walled room: border cells blocked but for the door cell. Cells go column by column, and
    a run of equal cells is written as -2 and a count."""
    cells = []
    for x in range(width):
        for y in range(height):
            border = x in (0, width - 1) or y in (0, height - 1)
            cells.append(DOOR if (x, y) == door else WALL if border else FLOOR)
    out = struct.pack(">BB", width, height)
    i = 0
    while i < len(cells):
        out += struct.pack(">3b", *cells[i])
        run = 1
        while i + run < len(cells) and cells[i + run] == cells[i]:
            run += 1
        if run > 1:
            out += struct.pack(">bh", -2, run - 1)
        i += run
    out += struct.pack(">bb5b", pool, rate, *kinds) + struct.pack(">b", len(entities))
    return out + b"".join(entities)


# Map 1: the party starts at (4, 4). Flag 1 is set once 丹 has joined, flag 2 once the chest is
# open. npc.png cells: 0 丹, 1 the chest, 2 the guard.
MAP1 = room(10, 8, (4, 7), 0, 0, (0, 0, 0, 0, 0), [
    entity(0, 1, 6, 4, (0, 1, 0), conditions=[(1, 0)], actions=[(1, 1), (0, 1)],
           dialogs=[("辛，你总算来了。", 2), ("我同你一起走吧！", 2)], flags=[(1, 1)],
           events=[(1, 6, 4, 0, -1)]),
    entity(1, 2, 2, 2, (0, 0, 1), conditions=[(2, 0)], actions=[(0, 20), (0, 41)],
           dialogs=[("得到猎刀和火虫。", -1)], flags=[(2, 1)], events=[(1, 2, 2, 0, -1)]),
    entity(1, 3, 4, 7, DOOR, events=[(0, 2, 4, 1, 1)]),
])

# Map 2: one encounter in ten steps, with monster 4. Flag 3 is set once the guard is beaten, and
# then entity 2 has 林 join; flag 4 keeps that from happening twice.
MAP2 = room(10, 8, (4, 0), 1, 10, (4, 0, 0, 0, 0), [
    entity(1, 0, 4, 0, DOOR, events=[(0, 1, 4, 6, 2)]),
    entity(0, 1, 4, 2, (0, 1, 2), conditions=[(3, 0)], dialogs=[("此路不通！", 4)],
           flags=[(3, 1)], events=[(1, 4, 2, 0, -1)], battle=(4, 0, 0), next_id=2),
    entity(0, 2, 4, 2, FLOOR, conditions=[(3, 1), (4, 0)], actions=[(1, 2)],
           dialogs=[("林：我也随你们去！", 3)], flags=[(4, 1)]),
])


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


write("logo1.png", png(100, 40, (200, 200, 200)))
write("c.d", pack([
    ("role.png", png(204, 30, (40, 80, 200))),        # 4 facings x 3 frames of 17
    ("npc.png", png(54, 30, (200, 60, 40))),          # 3 cells of 18
    ("head.png", png(360, 30, (230, 190, 150))),      # 12 portrait cells of 30
    ("equipment.png", png(44, 80, (150, 110, 70))),
    ("equipmentico.png", png(32, 8, (90, 90, 90))),   # 4 cells of 8
    ("shadow.png", png(32, 8, (50, 70, 40))),         # 2 cells of 16
    ("skull.png", png(16, 16, (220, 220, 220))),
]))
write("b.d", pack([("title.png", png(128, 128, (250, 240, 200))),
                   ("picmap.png", png(128, 128, (110, 160, 90)))]))  # 64 tiles of 16
write("e1.d", pack([("f%d.png" % i, png(60, 30, (70, 70, 180)) if i < 3 else png(48, 24, (160, 40, 160)))
                    for i in range(7)]))  # f0..f2 three members, f3.. two frames
write("e2.d", pack([("f%d.png" % i, png(48, 24, (160, 40, 160))) for i in range(7, 14)]))
write("m.1", pack([("map01.dat", MAP1), ("map02.dat", MAP2)]))
