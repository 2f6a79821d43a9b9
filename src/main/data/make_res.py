#!/usr/bin/env python3
"""Writes the start data into src/main/resources/res/<id> (no extension).

Images are blank RGBA PNGs, int arrays are big-endian int32, 224 is the font stream.
The hand-written lang_<code>.txt files in the same folder are only read (for the font's characters).
Run: python3 src/main/data/make_res.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'res')
LANGS = ['en', 'fr', 'it', 'de', 'es']


def put(rid, data):
    with open(os.path.join(RES, str(rid)), 'wb') as f:
        f.write(data)


def ints(v):
    return struct.pack('>%dI' % len(v), *[x & 0xffffffff for x in v])


def png(w, h, rgba=(0, 0, 0, 0)):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- images: id -> (w, h), sizes from notes/assets.md 1b ----
SIZES = {134: (176, 220), 135: (176, 220), 146: (128, 16), 152: (70, 8), 153: (7, 14), 154: (5, 10),
         155: (16, 16), 156: (8, 8), 157: (12, 12), 158: (14, 8), 159: (8, 8), 160: (16, 16),
         161: (19, 13), 162: (36, 12), 167: (48, 12), 168: (8, 8), 169: (12, 12), 170: (144, 36),
         171: (12, 12), 172: (8, 8), 173: (72, 12), 174: (24, 16), 175: (24, 16), 176: (16, 8),
         177: (16, 8), 178: (16, 8), 179: (16, 16), 180: (16, 16), 181: (8, 16), 182: (8, 16),
         183: (8, 8), 184: (16, 16), 185: (16, 16), 186: (5, 5), 187: (5, 5), 222: (1, 1), 223: (128, 108)}
SIZES.update({i: (24, 12) for i in range(141, 146)})   # worldSpriteIds: the world sprite, 2 frames across
SIZES.update({i: (72, 12) for i in range(147, 152)})   # effect sheets: 1x6 frames of 12x12 (see 128)
SIZES.update({i: (12, 12) for i in range(163, 167)})
SIZES.update({i: (42, 42) for i in range(188, 193)})   # level-card backgrounds
os.makedirs(RES, exist_ok=True)
for rid, (w, h) in SIZES.items():
    put(rid, png(w, h))
put(194, png(16, 48, (0, 0, 0, 255)))                   # wave mask: opaque black gets tinted
for i in range(136, 141):                               # backdropIds: the world backdrop under the sky
    put(i, png(176, 224, (128, 128, 128, 255)))         # line, opaque, down to the screen's bottom
# creature frames for AssetLoader: u16 count, then per frame u16 length and a 24x24 PNG (16 poses)
fr = [png(24, 24)] * 16
put(127, struct.pack('>H', len(fr)) + b''.join(struct.pack('>H', len(p)) + p for p in fr))

# ---- font 224: image id, baseline, height, UTF chars, then x, y, width, advance per char ----
# glyphs 24..57 are the 34 initials of the record entry (fontCharAt(cursor + 24)); 33, the
# empty slot's start, is '.'
INITIALS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ!?&+-*#.'
rest = [chr(c) for c in range(32, 127) if chr(c) != '|' and chr(c) not in INITIALS]
chars = ''.join(rest[:24]) + INITIALS + ''.join(rest[24:])
extra = set()
for lang in LANGS:
    with open(os.path.join(RES, 'lang_%s.txt' % lang), encoding='utf-8') as f:
        extra.update(c for c in f.read() if ord(c) > 126)
chars += ''.join(sorted(extra))
assert len(chars) <= 16 * 9 and '|' not in chars
utf = chars.encode('utf-8')
glyphs = b''.join(bytes([i % 16 * 8, i // 16 * 12, 6, 4 if c == ' ' else 7]) for i, c in enumerate(chars))
put(224, ints([223]) + bytes([10, 12]) + struct.pack('>H', len(utf)) + utf + glyphs)

# ---- plain data ----
put(128, bytes([1, 6, 6, 12] * 5))                      # monster kinds 0-4: frame rows, columns, anchor x, y
put(193, ints([0x1E5AA0, 0x2A7A9A, 0x3A6AB0, 0x2A4A8A, 0x5A3A2A]))   # flood colours, top byte 0
put(205, ints([0] * 32))                                # tilt per step
put(206, ints([0] * 64))                                # dot (dx, dy) per step
put(207, ints([0] * 64))                                # mark (dx, dy) per step
put(215, ints([3, 6, 12]))                              # cell sizes: thumbnail, HUD, board
put(216, ints([0xFFFFFF] * 5))                          # ghost outline per world
put(217, ints([0x9CD3F0, 0xB8E0A0, 0xF0D8A0, 0xD8E8F8, 0xF0B8A0]))   # sky per world
# endless odds per piece (key, chance at level 0, chance at level 10): from squares to halves
put(218, ints([0, 70, 40, 1, 30, 60]))
# results templates: 3 row flags, next template (bit 31: 5 goes on to the end), threshold
put(219, ints([0, 0, 0, 1, 0,                    # 0: empty frame, on to 1
               0x1, 0x2, 0x40, 2, -1,            # 1: level, outcome, score; pays out stock 10
               0x1, 0x40, 0x80, 3, -2,           # 2: level, score, tile bonus; pays out stock 11
               0x2, 0x40, 0x100, 0x80000000, 0]))   # 3: outcome, score, "press 5"
put(220, ints([0x3366CC, 0xFFFFFF, 0xCC3333, 0xFFFFFF, 0x33AA55, 0xFFFFFF]))
# loading bars: 80 frames x 3 channels x 16 bars, triangle wave 0..32
put(221, bytes(32 - abs((f * 3 + b * 5 + c * 9) % 64 - 32)
               for f in range(80) for c in range(3) for b in range(16)))


# ---- scripts: each record is (type << 16) | index, then the record words ----
def rec(t, i, *w):
    return [t << 16 | i] + list(w)


PIECES = (rec(12, 0, 0, 0, 0, 0xFF3366CC, 0, -1, -1, 1, *[0] * 16, 0x31, 0, 0, 0)     # full square
          + rec(12, 1, 0, 0, 0, 0xFFCC3333, 0, -1, -1, 1, *[0] * 16, 0x01, 0, 0, 0))  # one triangle
put(210, ints(PIECES))
put(212, ints(PIECES))

# title scene: a diamond; per row (world row, first column, cells), '#' square, 1-4 triangle
LOGO = [(11, 6, '41'), (10, 5, '4##1'), (9, 4, '4####1'), (8, 4, '3####2'), (7, 5, '3##2'), (6, 6, '32')]
title = rec(9, 0, *[0] * 12)
n = 0
for row, col, cells in LOGO:
    for k, c in enumerate(cells):
        kind, rot = (0, 0) if c == '#' else (1, int(c) - 1)
        title += rec(1, n, 0, 0, 0, 0, col + k, row, 12 << 16 | kind, 0, rot)
        n += 1
put(211, ints(title))

# The normal level (one section serves every level). World rows count up from the floor, columns
# 0-13; positions are cell * 256. A creature stands with its feet on a row line and walks in front
# of the row above them, where two full squares side by side make a path node.
#
#   row 2   . . . . . . . . . . = = = =     = platform (its cells are row 2, its top row line 3)
#   row 1   . # # # p _ # # M G . . . .     # square, _ the gap to fill, p weapon, M monster, G goal
#   row 0   . # # # # # # # # # . . . .
#   floor     C                             C the creature, feet on the floor at column line 2
#
# A square dropped into the gap (one move left from the spawn column 6) completes the path; the
# creature picks up the weapon, knocks the monster into the flood and is saved at the goal. The
# flood starts 2 rows below the floor, rises after 10 s and reaches the creature's head after
# about 37 s.
def squares(cells):
    """Pre-placed pieces: piece 0 (a full square) at each (column, row)."""
    return sum((rec(1, k, 1, 0, 0, 0, c, r, 12 << 16 | 0, 0, 0) for k, (c, r) in enumerate(cells)), [])


HINT, FLOOD = 1190, 1191                                          # dialog texts
SECTION = (rec(9, 0, 0, 0, 0, 0, -512, -512, 0, 0, 0, 0, 0, 0)  # header: world 0 in [1] and [2],
                                                                  # camera from 2 rows below the floor
           + rec(15, 0, 0, 0, -512, 32, 2560)                     # flood: y, speed, delay 10 s
           + rec(6, 0, 1, 2304, 256, 0)                           # goal: node (1, 9)
           + rec(7, 0, 1, 512, 0, 256, 24, 256, *[0] * 16)        # creature at column line 2
           + rec(11, 0, 1, 0, 0, 10, 3, 4, 0, 0)                  # platform: columns 10-13
           + rec(8, 0, 1, 2048, 256, *[0] * 8, 0, 0, 0, 0, 0)     # monster at (1, 8), kind [11] 0
           + rec(10, 0, 1, 1024, 256, 4, -1, -1)                  # weapon pickup at (1, 4)
           + rec(5, 0, 0x1000000, 1280, 256, HINT, 0, 0, 0)       # hint dialog (hints option)
           + rec(5, 1, 0x400, 0, -512, FLOOD, 0, 15 << 16, 0)     # flood warning: grows in, the
                                                                  # flood blinks while it shows
           + rec(14, 0, 3, 5, 5, 4, 9 << 16, 0, 0x80, 0x80,       # first playing frame: the hint
                 1024, 5 << 16, 0, 0, 0)
           + rec(14, 1, 3, 11, 5, 4, 15 << 16, 0, 1, 1,           # the flood rises and nobody is
                 8, 9 << 16, 9, 0, 0, 1,                          # saved yet: the warning
                 1024, 5 << 16 | 1, 0, 0, 0)
           + rec(2, 0, 1, 0, 3, 0, 0, 1, 0, 1, 2)                 # pieces: square, 2 halves
           + rec(13, 0, 0, 2, 0, 50, 1, 50)                       # then squares or halves
           + squares([(c, 0) for c in range(1, 10)] + [(c, 1) for c in range(1, 10) if c != 5]))


# The endless levels 51-55 (header flag 0x800), one section per world: the board scrolls as the
# pile grows. Pickups, monsters and platforms come from inactive pools (spawnFromPool); a platform
# that has slid in releases a creature from the free creature slots. The level ends by topping
# out or when no creature is left; every minute the level goes up (faster flood, odds from 218).
def endless(w):
    return (rec(9, 0, 0x800, w, w, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            + rec(15, 0, 0, 0, -512, 16, 1280)                     # flood: rises after 5 s
            + rec(13, 0, 0, 2, 0, 70, 1, 30)                       # squares 70 %, halves 30 %
            + rec(7, 0, 1, 1792, 0, 256, 24, 256, *[0] * 16)       # a creature at column line 7
            + sum((rec(7, k, 0, 0, 0, 256, 24, 256, *[0] * 16) for k in range(1, 4)), [])
            + sum((rec(11, k, 0, 0, 0, 0, 0, 3, 0, 0) for k in range(4)), [])      # platforms, 3 long
            + sum((rec(8, k, 0, 0, 0, *[0] * 8, k, 0, 0, 0, 0) for k in range(2)), [])   # monsters
            + sum((rec(10, k, 0, 0, 0, (0, 4, 0)[k], -1, -1) for k in range(3)), []))  # points, weapon


size = len(SECTION) * 4
ENDLESS = [endless(w) for w in range(5)]
put(213, ints(SECTION + sum(ENDLESS, [])))
# (offset, length) per level: one normal section, then levels 51-55 on the endless worlds 4..0
pairs = [0, size] * 51
for w in (4, 3, 2, 1, 0):
    pairs += [size + w * len(ENDLESS[0]) * 4, len(ENDLESS[0]) * 4]
put(214, ints(pairs))
GLYPH = rec(9, 0, *[0] * 12)         # a glyph card: the header alone, world 0 in byte 15
put(208, ints(GLYPH))
put(209, ints([0, len(GLYPH) * 4] * 34))

# ---- menu records 225 (notes/flow.md 3.5): title, flags, count, selection, 4 ints per item ----
GO = 0x40000          # | record offset: open a record
CMD = 0x40000000      # | game command
MENUS = [
    (0, [-1, 3, 1, 0, 1177, 1, 0, 0]),                   # erase records? Yes/No
    (8, [1176, 17, 0, 0]),                               # initials entry
    (12, [-1, 3, 1, 0, 1178, 1, 0, 0]),                  # overwrite quick-save? Yes/No
    (20, [-1, 3, 1, 0, 1179, 1, 0, 0]),                  # records erased, OK
    (28, [1175, 16, 0, 0]),                              # level select
    (32, [1162, 0x114, 5, 0] + sum(([t, 0, 0, CMD | 0x13] for t in range(1002, 1007)), [])),
    (56, [-1, 3, 1, 0, 1180, 1, 0, 0]),                  # enable sound? Yes/No
    (64, [0] * 20),                                      # unused
    (84, [1164, 3, 1, 0, 1181, 1, 0, 0]),                # about
    (92, [1163, 3, 1, 0, 1182, 1, 0, 0]),                # help 1-4
    (100, [1163, 3, 1, 0, 1183, 1, 0, 0]),
    (108, [1163, 3, 1, 0, 1184, 1, 0, 0]),
    (116, [1163, 3, 1, 0, 1185, 1, 0, 0]),
    (124, [-1, 3, 1, 0, 1186, 1, 0, 0]),                 # quit? Yes/No
    (132, [-1, 3, 1, 0, 0, 1, 0, 0]),                    # world completed (text made by code)
    (140, [1159, 0x112, 6, 0, 1165, 0, 0, CMD | 0x10, 1166, 0, 0, GO | 28, 1161, 0, 0, GO | 196,
           1164, 0, 0, GO | 84, 1163, 0, 0, GO | 92, 1167, 0, 0, GO | 124]),
    (168, [1160, 0x100, 6, 0, 1168, 0, 0, CMD | 0x10, 1161, 0, 0, GO | 196, 1169, 0, 0, CMD | 0x11,
           1163, 0, 0, GO | 92, 1170, 0, 0, CMD | 0x16, 1167, 0, 0, GO | 124]),
    (196, [1161, 0x100, 5, 0, 1171, 16, 0, CMD | 3, 1172, 32, 0, CMD | 4, 1173, 64, 0, CMD | 6,
           1162, 0, 0, GO | 32, 1174, 0, 0, GO | 0]),
]
menu = []
for off, r in MENUS:
    assert len(menu) == off, (off, len(menu))
    menu += r
put(225, ints(menu))


# ---- music: musicIds 129-133, one short looping MIDI tune per world (format 0) ----
def midi(notes, program):
    ev = bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 96, 48, 0x80, n, 0])      # note on, an eighth (48 ticks), note off
    ev += bytes([0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


for w, root in enumerate([60, 62, 57, 64, 55]):
    with open(os.path.join(RES, '%d.mid' % (129 + w)), 'wb') as f:
        f.write(midi([root + d for d in (0, 4, 7, 12, 7, 4, 0, -5)], [0, 11, 24, 73, 48][w]))
print('wrote %d files to %s' % (len(os.listdir(RES)), os.path.normpath(RES)))
