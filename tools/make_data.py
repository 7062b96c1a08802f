#!/usr/bin/env python3
# Writes the placeholder binary resources of 加勒比传奇 into src/main/resources/: flat-colour PNGs, 0.mid,
# the sprite files (.anj, big-endian, see SpriteLoader) and the maps (.sce, little-endian, see TileMap).
# Run from the project root: python3 tools/make_data.py  (standard library only; same bytes every run)
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, 'src', 'main', 'resources')
ANJ_MAGIC = 1634349568


def write(name, data, out=None):
    with open(os.path.join(out or OUT, name), 'wb') as f:
        f.write(data)


def colour(name):
    c = zlib.crc32(name.encode())
    return bytes((0x40 | (c >> s) & 0xff) for s in (16, 8, 0))


def png(name, w, h):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    pixels = (b'\0' + colour(name) * w) * h
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(pixels, 9)) + chunk(b'IEND', b''))


def midi(name, notes):
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00'
    for n in notes:
        track += bytes((0, 0x90, n, 96, 0x60, 0x80, n, 0))
    track += b'\0\xff\x2f\0'
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def anj(name, parts, clips, seqs, anims):
    """parts: image names; clips: (part, x, y, w, h); seqs: (x, y, [(box id, cx, cy, w, h)], [(clip, x, y, extra)]);
    anims: [(id, [(start tick, seq), ...])]."""
    b = struct.pack('>ib', ANJ_MAGIC, len(parts))
    for p in parts:
        b += struct.pack('>h', len(p) + 3) + p.encode()
    b += struct.pack('>B', len(clips)) + b''.join(struct.pack('>bBBBB', *c) for c in clips)
    b += struct.pack('>h', len(seqs))
    for x, y, boxes, layers in seqs:
        b += struct.pack('>bbb', x, y, len(boxes)) + b''.join(struct.pack('>bbbBB', *box) for box in boxes)
        b += struct.pack('>b', len(layers)) + b''.join(struct.pack('>bbbb', *layer) for layer in layers)
    b += struct.pack('>b', len(anims))
    for aid, pairs in anims:
        b += struct.pack('>hh', aid, len(pairs)) + b''.join(struct.pack('>hh', *p) for p in pairs)
    write(name + '.anj', b)


# Sprite heights follow the heights GameTables.initUnit gives each type (MapObject.tick).
BODY = (52, 0, -8, 16, 16)
FRONT = [(0, -24), (16, -8), (0, 8), (-16, -8)]


def sprite(name, w, h, ids, one_tick=False, body=BODY, y=None):
    """Seq 0 stands, seq 1 bobs a pixel, seq 2+d holds the attack box 51 in front (dir d: up, right, down, left)."""
    png(name + '.png', w, h)
    top = -h if y is None else y
    layer = lambda dy: [(0, -w // 2, top + dy, 0)]
    seqs = [(0, 0, [body], layer(0)), (0, 0, [body], layer(-1))]
    seqs += [(0, 0, [body, (51, fx, fy, 16, 16)], layer(0)) for fx, fy in FRONT]

    def strike(d, length):
        hit_end = 3 if one_tick else length - 2
        return [(0, 0), (2, 2 + d), (hit_end, 0), (length, 0)]

    def anim(i):
        if 6 <= i <= 9:
            return [(0, 0), (4, 1), (8, 0)]
        if 10 <= i <= 13:
            return strike(i - 10, 6)
        if 92 <= i <= 103:
            return strike((i - 92) % 4, 8)
        if 22 <= i <= 25:
            return [(0, 1), (4, 1)]
        if i in (38, 39, 42, 48):
            return [(0, 1), (3, 0), (8, 0)]
        return [(0, 0), (8, 0)]
    anj(name, [name + '.png'], [(0, 0, 0, w, h)], seqs, [(i, anim(i)) for i in ids])


def hero(name, h):
    sprite(name, 16, h, [0, 1] + list(range(2, 14)) + [22, 23, 24, 25, 38, 39, 42] + list(range(92, 104)),
           one_tick=(name == 'player_long'))


def monster(name, h, one_tick=False):
    sprite(name, 16, h, [0, 1] + list(range(2, 14)) + [22, 23, 24, 25, 38, 39], one_tick)


def npc(name):
    sprite(name, 16, 42, list(range(0, 10)))


def projectile(name):
    sprite(name, 8, 8, [0, 6, 7, 8, 9, 48], body=(52, 0, 0, 6, 6), y=-4)


def effect(name):
    png(name + '.png', 16, 16)
    anj(name, [name + '.png'], [(0, 0, 0, 16, 16)], [(0, 0, [], [(0, -8, -20, 0)]), (0, 0, [], [(0, -8, -22, 0)])],
        [(1, [(0, 0), (3, 1), (6, 1)])])


def boat():
    png('boat.png', 32, 64)
    anj('boat', ['boat.png'], [(0, 0, 0, 32, 64)], [(0, 0, [BODY], [(0, -16, -64, 0)])], [(1, [(0, 0), (8, 0)])])


MENU_BOXES = ([(43, 0, 0, 208, 208), (49, 0, -95, 200, 14), (53, 0, -78, 200, 16), (50, 0, -30, 200, 76)]
              + [(60 + k, 0, -57 + 14 * k, 192, 14) for k in range(5)]
              + [(76 + k, 49 if k & 1 else -49, -56 + 18 * (k >> 1), 94, 16) for k in range(8)]
              + [(54, -50, 18, 100, 16), (56, 50, 18, 100, 16), (55, -50, 36, 100, 16), (58, 50, 36, 100, 16),
                 (88, 0, 18, 200, 16), (59, 0, 66, 200, 40), (84, 52, -22, 88, 52)]
              + [(85 + k, 52, -37 + 16 * k, 80, 14) for k in range(3)])
MENU_MODES = [44, 46, 45, 104, 47, 90, 91, 105, 106]


def write_sce(name, cols, rows, images, layer=None, physical=None, objects=(), out=None):
    """Map `name`.sce of cols x rows 16-px tiles. images: tile image names without extension; layer / physical:
    rows x cols lists (tile value (image << 12) | (row << 4) | column, 0xF3FF empty; physical id 0 free, 1 wall),
    None = all 0; objects: (type, x, y, [(opcode, property code, value)]), opcode 0 byte, 1 short, 2 int."""
    layer = layer or [[0] * cols for _ in range(rows)]
    physical = physical or [[0] * cols for _ in range(rows)]
    assert len(layer) == len(physical) == rows and all(len(r) == cols for r in layer + physical)
    b = struct.pack('<iibbhi', cols * 16, rows * 16, 16, 16, 0x1 | 0x10 | 0x20, len(images))
    for img in images:
        assert len(img) < 32
        b += img.encode().ljust(32, b'\0')
    b += b'\0\0' + struct.pack('<ii', cols, rows)
    b += b''.join(struct.pack('<H', v & 0xffff) for r in layer for v in r)
    b += bytes(v & 0xff for r in physical for v in r)
    b += struct.pack('<i', len(objects))
    for otype, x, y, records in objects:
        b += struct.pack('<hii', otype, x, y) + bytes(36) + struct.pack('<i', len(records))
        for op, code, value in records:
            b += struct.pack('<hh', op, code) + struct.pack(('<B', '<H', '<I')[op], value & (0xff, 0xffff, 0xffffffff)[op])
    write('%s.sce' % name, b, out)


def front_end():
    for name, w, h in [('ok', 32, 12), ('back', 32, 12), ('p1', 96, 16), ('p2', 32, 12), ('title_bg', 208, 208),
                       ('number_small', 88, 9), ('hpmp', 192, 20), ('item_back', 16, 16), ('item_select', 16, 16),
                       ('tasklabel', 16, 16), ('item', 32, 16), ('tile', 256, 16), ('wall', 16, 16), ('water', 16, 16)]:
        png(name + '.png', w, h)
    midi('0.mid', [60, 64, 67, 72])
    anj('gm', [], [], [(0, 0, MENU_BOXES, [])], [(m, [(0, 0)]) for m in MENU_MODES])


def sprites():
    hero('rex', 46)
    hero('player_long', 27)
    boat()
    monster('enemy_4', 20)
    monster('enemy_5', 39, one_tick=True)
    for i in range(8):
        npc('npc%d' % i)
    projectile('bullet1')
    for i in (0, 1, 3):
        effect('player_effect%d' % i)


WALL = 1 << 12


WATER = 2 << 12


def field(cols, rows, walls, water=()):
    """Ground everywhere; a wall tile and physical id 1 on each (column, row) of walls, water and id 8 on water."""
    layer = [[WALL if (c, r) in walls else WATER if (c, r) in water else 0 for c in range(cols)] for r in range(rows)]
    physical = [[1 if (c, r) in walls else 8 if (c, r) in water else 0 for c in range(cols)] for r in range(rows)]
    return layer, physical


def start(variant, x, y):
    return (102, x, y, [(1, -2271, variant)])


def task(tid, command, arg=-1, target=-1, flags=0, next_id=-1):
    """A map script task (type 127): id, command, argument, target, flags (trigger | 4 key 5 | node << 3), next task."""
    return (127, 0, 0, [(1, -2271, tid), (0, -10037, command), (2, 6438, arg), (1, 3427, target), (2, -9785, flags),
                        (1, -3641, next_id)])


def foe(mtype, level, x, y):
    return (mtype, x, y, [(0, 8658, level)])


def npc_at(ntype, nid, x, y):
    """A solid NPC (type 30-37) with its id; GameTables.initUnit gives it the talk action."""
    return (ntype, x, y, [(1, -2271, nid), (0, -8251, 15)])


def point(pid, x, y, next_id=-1):
    """A path point (type 100) for walkers (command -13)."""
    return (100, x, y, [(1, -2271, pid), (1, -3641, next_id)])


def region(x, y, w, h, command, arg, flags):
    """A trigger region (type 101) that runs its command when the hero touches it and its node is done."""
    return (101, x, y, [(2, 15463, w), (2, -12178, h), (0, 6315, 1), (0, -10037, command), (2, 6438, arg),
                        (2, -9785, flags)])


def door(x, y, w, h, to_map, variant):
    """A region that takes the hero to another map's start variant."""
    rtype, x, y, fields = region(x, y, w, h, -3, to_map, 1)
    return (rtype, x, y, fields + [(1, 3427, variant)])


TILES = ['tile', 'wall', 'water']
WALKER = 9


def maps():
    walls = set([(c, 6) for c in range(4, 10)] + [(12, r) for r in range(14, 20)] + [(c, 13) for c in range(12, 17)])
    water = set((c, r) for c in range(1, 4) for r in range(9, 12))
    layer, physical = field(20, 20, walls, water)
    monsters = ([foe(11, 1, x, y) for x, y in [(200, 120), (88, 216), (184, 200), (104, 264), (232, 56)]]
                + [foe(11, 3, x, y) for x, y in [(280, 176), (264, 264), (40, 296)]]
                + [foe(11, 10, x, y) for x, y in [(296, 296), (264, 304)]]
                + [foe(13, 2, x, y) for x, y in [(56, 40), (152, 40), (240, 152)]]
                + [foe(13, 6, x, y) for x, y in [(232, 296), (296, 232)]])
    opening = [task(0, -5, 20, flags=6 << 3, next_id=1), task(1, -9, next_id=2), task(2, -19, 0, next_id=3),
               task(3, -13, 100, WALKER, next_id=4), task(4, -6, 40, next_id=5), task(5, -7, 39, next_id=6),
               task(6, -16, next_id=7), task(7, -4, 0, WALKER, next_id=8), task(8, 6, next_id=9), task(9, -10),
               task(20, -4, 0, WALKER, next_id=21), task(21, -19, 0), point(100, 184, 152, 101), point(101, 144, 152),
               (30, 216, 152, [(1, -2271, WALKER), (0, 6315, 4)])]
    write_sce(0, 20, 20, TILES, layer, physical,
              [start(0, 120, 152), start(1, 280, 56), door(312, 80, 16, 48, 10, 1)] + opening + monsters)

    layer, physical = field(20, 20, set([(c, 3) for c in range(2, 18)]))
    write_sce(10, 20, 20, TILES, layer, physical,
              [start(1, 40, 160), start(2, 160, 280), start(-1, 160, 160), task(0, -19, 10), door(8, 184, 16, 48, 0, 1),
               npc_at(31, 1, 80, 96), npc_at(31, 2, 160, 96), npc_at(31, 4, 240, 96), npc_at(31, 5, 240, 240)])

    layer, physical = field(20, 20, set())
    write_sce(2, 20, 20, TILES, layer, physical,
              [start(2, 160, 200), task(0, -19, 2), npc_at(31, 1, 96, 120), npc_at(31, 2, 224, 120),
               region(160, 40, 64, 32, -2, -1, (21 << 3) | 1)])

    sea = [[WATER] * 20 for _ in range(20)]
    write_sce(22, 20, 20, TILES, sea, None,
              [start(-3, 160, 160), task(0, -9, next_id=1), task(1, -19, 22, next_id=2), task(2, -6, 20, next_id=3),
               task(3, -7, 52, next_id=4), task(4, -3, 34, 3)])

    layer, physical = field(20, 20, set())
    write_sce(34, 20, 20, TILES, layer, physical, [start(3, 160, 200), task(0, -19, 34), npc_at(36, 6, 160, 120)])


def main():
    os.makedirs(OUT, exist_ok=True)
    front_end()
    sprites()
    maps()


if __name__ == '__main__':
    main()
