#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the placeholder images, /d (sprite
definitions, tile map and solid mask), /l (levels) and /ga (sound clips), in the layouts that
GameCanvas.loadAssets, Sprite.loadFromFile and Level.loadLevel read. Run: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(name, w, h, pixel):
    """Writes an RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def flat(name, w, h, rgb):
    png(name, w, h, lambda x, y: rgb + (255,))


# ---- Tiles: 32 tiles of 16x24 on the 128x96 sheet, each 2x3 cells of 8x8 px. ----
# A cell value of -1 is air, 3 is solid; any other value is solid where the pixel mask is set.
# 15 and 14 mark a floor's left and right edge cell: the ledges Player climbs up to and down from.
AIR, FLOOR, WALL, FLOOR_L, FLOOR_R, FLOOR_LR = 0, 1, 2, 3, 4, 5
CELLS = {
    AIR: [[-1, -1], [-1, -1], [-1, -1]],
    FLOOR: [[-1, -1], [-1, -1], [1, 1]],
    WALL: [[3, 3], [3, 3], [3, 3]],
    FLOOR_L: [[-1, -1], [-1, -1], [15, 1]],
    FLOOR_R: [[-1, -1], [-1, -1], [1, 14]],
    FLOOR_LR: [[-1, -1], [-1, -1], [15, 14]],
}


def solid_pixel(tile, px, py):
    """Mask bit of pixel (px, py) inside a tile: floors are their bottom 3 rows, walls all."""
    return tile == WALL or (tile in (FLOOR, FLOOR_L, FLOOR_R, FLOOR_LR) and py >= 21)


def tile_data():
    cells = bytearray(192)
    mask = bytearray(1536)
    for tile in range(32):
        for cy in range(3):
            for cx in range(2):
                v = CELLS.get(tile, CELLS[AIR])[cy][cx]
                cells[(tile % 8) * 2 + cx + ((tile // 8) * 3 + cy) * 16] = v & 0xFF
        for py in range(24):
            for px in range(16):
                if solid_pixel(tile, px, py):
                    bx, by = tile % 8 * 16 + px, tile // 8 * 24 + py
                    mask[bx // 8 + by * 16] |= 1 << (bx % 8)
    return bytes(cells), bytes(mask)


# ---- Sprites: frames are (sourceX, sourceY, width, height, duration, offsetX, offsetY, anchorX).
# A frame's offset is applied when it starts and on each further tick it is held (Sprite.update).
def sprite(image, layer, anims):
    b = bytes([image, layer, len(anims)])
    for loops, frames in anims:
        b += bytes([1 if loops else 0, len(frames)])
        for f in frames:
            b += struct.pack('8b', *[v if v < 128 else v - 256 for v in f])
    return b


def frames(rect, *steps):
    """steps are (duration, offsetX, offsetY); rect is (sourceX, sourceY, width, height, anchorX)."""
    sx, sy, w, h, ax = rect
    return [(sx, sy, w, h, d, ox, oy, ax) for d, ox, oy in steps]


PRINCE = (0, 0, 10, 22, 6)   # 6 px behind x, 4 in front: the grid snaps bring him to a wall
GUARD = (16, 0, 10, 22, 6)
STILL = [(1, 0, 0)]
LUNGE = [(1, 2, 0)] * 3 + [(1, 0, 0)] * 4 + [(1, -6, 0)]   # a strike reaches 6 px further on frame 6
JUMP_Y = [-4, -4, -2, 0, 0, 2, 4, 4]

prince = [
    (0, frames(PRINCE, *STILL)),                                   # 0 stand
    (0, frames(PRINCE, (1, 2, 0), (1, 2, 0))),                     # 1 first step
    (1, frames(PRINCE, *[(1, 4, 0)] * 4)),                         # 2 run
    (0, frames(PRINCE, (1, 2, 0), (1, 1, 0), (1, 0, 0))),          # 3 stop
    (0, frames(PRINCE, *[(1, 0, y) for y in JUMP_Y])),             # 4 jump straight up
    (0, frames(PRINCE, (1, 0, 0), (1, 0, 0))),                     # 5 turn
    (0, frames(PRINCE, (1, -4, -2), (1, -4, -2), (1, 0, 0))),      # 6 jump up to the ledge
    (0, frames(PRINCE, *STILL)),                                   # 7 hang
    (1, frames(PRINCE, *STILL)),                                   # 8 fall
    (0, frames(PRINCE, (1, 0, 0), (1, 0, 0))),                     # 9 land
    (0, frames(PRINCE, (1, 0, -5), (1, 0, -5), (1, 0, -5), (1, 5, -5), (1, 5, 0))),  # 10 climb up
    (0, frames(PRINCE, (2, 0, 0), (2, 0, 0), (2, 0, 0))),          # 11 die
    (0, frames(PRINCE, *STILL)),                                   # 12 pinned
    (0, frames(PRINCE, *[(1, 0, 0)] * 5)),                         # 13 drink
    (0, frames(PRINCE, (1, -4, 4), (1, -4, 4), (1, -4, 4), (1, 0, 4))),  # 14 climb down
    (0, frames(PRINCE, *[(1, 4, y) for y in JUMP_Y])),             # 15 running jump
    (0, frames(PRINCE, (1, 2, 0), (1, 1, 0), (1, 0, 0), (1, 0, 0), (1, 0, 0))),  # 16 turn running
    (0, frames(PRINCE, *[(1, 0, 0)] * 3)),                         # 17 draw the sword
    (0, frames(PRINCE, *[(1, 0, 0)] * 3)),                         # 18 put the sword away
    (0, frames(PRINCE, *STILL)),                                   # 19 on guard
    (0, frames(PRINCE, (1, 2, 0), (1, 2, 0))),                     # 20 step forward
    (0, frames(PRINCE, (1, -2, 0), (1, -2, 0))),                   # 21 step back
    (0, frames(PRINCE, *LUNGE)),                                   # 22 strike
    (0, frames(PRINCE, *[(1, 0, 0)] * 4)),                         # 23 parry
    (0, frames(PRINCE, *[(1, 0, 0)] * 3)),                         # 24 hit
]

guard = [
    (0, frames(GUARD, *STILL)),                                    # 0 see the prince
    (1, frames(GUARD, (1, 2, 0), (1, 2, 0))),                      # 1 advance
    (0, frames(GUARD, *STILL)),                                    # 2 stop
    (0, frames(GUARD, *STILL)),                                    # 3
    (0, frames(GUARD, *STILL)),                                    # 4
    (0, frames(GUARD, *STILL)),                                    # 5 on guard
    (0, frames(GUARD, (1, 2, 0), (1, 2, 0))),                      # 6 step forward
    (0, frames(GUARD, *LUNGE)),                                    # 7 strike
    (0, frames(GUARD, *[(1, 0, 0)] * 3)),                          # 8 recoil
    (0, frames(GUARD, *[(1, 0, 0)] * 3)),                          # 9 hurt
    (0, frames(GUARD, *[(1, 0, 0)] * 3)),                          # 10 fall away
    (0, frames(GUARD, (2, 0, 0), (2, 0, 0), (2, 0, 0))),           # 11 die
    (0, frames(GUARD, (1, -2, 0), (1, -2, 0))),                    # 12 step back
]

DOOR = (32, 0, 16, 24, 8)
BLADE_SHUT, BLADE_OPEN = (48, 0, 8, 24, 4), (56, 0, 8, 24, 4)
SPIKE_DOWN, SPIKE_UP = (64, 22, 16, 2, 8), (64, 16, 16, 8, 8)
GRILLE_SHUT, GRILLE_OPEN = (80, 0, 6, 24, 3), (12, 24, 6, 4, 3)  # open frames: source x 9..19
SWITCH = (88, 0, 12, 3, 6)
POTION, CHECKPOINT = (104, 0, 6, 8, 3), (110, 0, 6, 8, 3)

sprites = [
    sprite(1, 0, [(1, frames((112, 0, 8, 24, 4), (3, 0, 0), (3, 0, 0)))]),        # stlp
    sprite(1, 1, [(0, frames((120, 0, 8, 24, 4), *STILL))]),                       # columndn
    sprite(1, 0, [(0, frames(DOOR, *STILL)), (0, frames(DOOR, *[(2, 0, 0)] * 4))]),  # door
    sprite(1, 1, [(1, frames(BLADE_SHUT, (2, 0, 0), (2, 0, 0)) + frames(BLADE_OPEN, *[(2, 0, 0)] * 4)),
                  (0, frames(BLADE_SHUT, *STILL))]),                               # blade
    sprite(1, 0, [(0, frames(SPIKE_DOWN, *STILL)),                                 # spike
                  (0, frames(SPIKE_UP, *[(1, 0, 0)] * 3)),
                  (0, frames(SPIKE_DOWN, (1, 0, 0), (1, 0, 0))),
                  (0, frames(SPIKE_UP, (1, 0, 0), (10, 0, 0)))]),                  # pinned: 10 ticks
    sprite(1, 1, [(0, frames(GRILLE_SHUT, *STILL)),                                # grille
                  (0, frames(GRILLE_SHUT, *STILL) + frames(GRILLE_OPEN, *STILL)),
                  (0, frames(GRILLE_OPEN, *STILL)),
                  (0, frames(GRILLE_SHUT, (2, 0, 0), (1, 0, 0)))]),
    sprite(1, 0, [(0, frames(SWITCH, *STILL))]),                                   # switch
    sprite(1, 0, guard),                                                           # enemy
    sprite(1, 0, [(1, frames(POTION, (3, 0, 0), (3, 0, 0)))] * 3
           + [(0, frames(CHECKPOINT, *STILL))]),                                   # item, by type
    sprite(1, 0, prince),                                                          # prince
]


# ---- Levels: readShort is 2 bytes and readInt 4, both little-endian (GameCanvas). ----
def s(v):
    return struct.pack('<h', v)


def i(v):
    return struct.pack('<i', v)


def text(t):
    return s(len(t)) + t.encode('ascii')


def level(rows, spawn, door, target=(0, 0), columns=(), blades=(), spikes=(), grilles=(),
          switches=(), guards=(), items=(), labels=(), closing=''):
    kinds = {'.': AIR, '_': FLOOR, '#': WALL, '<': FLOOR_L, '>': FLOOR_R, '=': FLOOR_LR}
    b = i(len(rows[0])) + i(len(rows)) + bytes(kinds[c] for row in rows for c in row) + s(0)
    b += s(len(columns)) + b''.join(s(x) + s(y) + s(k) + i(f) for x, y, k, f in columns)
    b += s(spawn[0]) + s(spawn[1]) + s(door[0]) + s(door[1]) + s(target[0]) + s(target[1])
    b += s(spawn[0]) + s(spawn[1]) + s(door[0]) + s(door[1])           # entrance and exit door
    b += s(len(blades)) + b''.join(s(x) + s(y) + i(t) for x, y, t in blades)
    b += s(len(spikes)) + b''.join(s(x) + s(y) + i(0) for x, y in spikes)
    b += s(len(grilles)) + b''.join(s(x) + s(y) + s(n) for x, y, n in grilles)
    b += s(len(switches)) + b''.join(s(g) + s(x) + s(y) for g, x, y in switches)
    b += s(len(guards)) + b''.join(s(x) + s(y) + i(d) + i(hp) + s(a) + s(m) + s(r)
                                   for x, y, d, hp, a, m, r in guards)
    b += s(len(items)) + b''.join(i(t) + s(x) + s(y) for t, x, y in items)
    b += s(len(labels)) + b''.join(s(x) + s(y) + text(t) for x, y, t in labels)
    return b + text(closing)


# Level 1: the upper floor (row 1, feet at y 44) holds the spawn, a potion, a hint and a block to
# climb (top at y 20); past the block the lower floor (row 3, feet at y 92) holds a potion, the
# switch and its grille, the checkpoint, the spikes, the blade, a gap, the guard and the exit door.
LEVEL1 = level(
    ['..........<>......................',
     '__________##......................',
     '############......................',
     '############______________>.<_____',
     '###########################_######'],
    spawn=(24, 44), door=(520, 92), target=(344, 92),
    columns=[(40, 44, 0, 0), (232, 92, 1, 0)],
    items=[(0, 72, 44), (2, 248, 92), (3, 344, 92)],
    labels=[(120, 44, 'UP: CLIMB\\8: CLIMB DOWN')],
    switches=[(0, 280, 94)],
    grilles=[(312, 92, 50)],
    spikes=[(376, 94)],
    blades=[(408, 92, 0)],
    guards=[(488, 92, 0, 2, 2000, 600, 1500)],
    closing='THE FIRST WIFE IS FREE.\\ \\ON TO THE NEXT ONE.')


def plain_level(n):
    return level(['........', '________', '########'], spawn=(24, 44), door=(104, 44),
                 closing='WIFE %d IS FREE.' % n)


levels = [LEVEL1] + [plain_level(n) for n in range(2, 8)]


def packed(blocks):
    """A count byte, one big-endian length word a block, then the blocks."""
    return bytes([len(blocks)]) + b''.join(struct.pack('>H', len(x)) for x in blocks) + b''.join(blocks)


def main():
    os.makedirs(OUT, exist_ok=True)
    cells, mask = tile_data()
    with open(os.path.join(OUT, 'd'), 'wb') as f:
        f.write(b''.join(sprites) + cells + mask)
    with open(os.path.join(OUT, 'l'), 'wb') as f:
        f.write(packed(levels))
    with open(os.path.join(OUT, 'ga'), 'wb') as f:
        f.write(packed([bytes([n]) for n in range(15)]))

    # Placeholder art: flat colours, sized as the code draws each image.
    flat('g', 80, 20, (128, 128, 128))
    flat('bl', 8, 8, (0, 0, 0))
    flat('ba', 96, 14, (90, 60, 30))
    flat('le', 96, 65, (120, 20, 20))
    flat('m', 21, 8, (255, 220, 0))
    flat('t', 96, 65, (20, 20, 110))
    flat('v', 96, 65, (20, 90, 20))
    flat('b', 48, 65, (90, 60, 30))
    for n in range(7):
        flat('p%d' % n, 40, 50, (120, 40, 120))
    # The font strip: a glyph cell 4x5 from ' ' on, each a plain block.
    png('f', 4 * 96, 5, lambda x, y: (255, 255, 255, 0 if x < 4 or x % 4 == 3 else 255))
    png('a', 128, 96, lambda x, y: (150, 150, 150, 255) if solid_pixel(x // 16 + y // 24 * 8, x % 16, y % 24)
        else (0, 0, 0, 255))
    boxes = [(PRINCE, (230, 230, 230)), (GUARD, (200, 40, 40)), (DOOR, (140, 90, 40)),
             (BLADE_SHUT, (200, 200, 220)), (BLADE_OPEN, (80, 80, 100)), (SPIKE_UP, (170, 170, 170)),
             (GRILLE_SHUT, (110, 110, 110)), (GRILLE_OPEN, (110, 110, 110)), (SWITCH, (200, 200, 0)),
             (POTION, (40, 80, 230)), (CHECKPOINT, (40, 200, 200)), ((112, 0, 8, 24, 4), (230, 140, 0)),
             ((120, 0, 8, 24, 4), (120, 100, 80)), ((85, 73, 14, 7, 0), (230, 0, 0))]
    def sheet(x, y):
        for (sx, sy, w, h, _), rgb in boxes:
            if sx <= x < sx + w and sy <= y < sy + h:
                return rgb + (255,)
        return (0, 0, 0, 0)
    png('p', 128, 80, sheet)


if __name__ == '__main__':
    main()
