#!/usr/bin/env python3
"""Writes Game B's match data files (src/main/resources/res2_*), as MatchCanvas.loadPhaseAssets reads them.

Run from the repository root: python3 data/game_b_match.py. Art is blank placeholder images of the
sizes their frame tables name; every file has the exact byte count the code reads."""
import math
import struct
import zlib

from game_b import chunk, png, write

SIG = b'\x89PNG\r\n\x1a\n'
PLTE_DATA = 8 + 25 + 8  # signature, IHDR chunk, PLTE length and type: where the palette entries start


def plte_block(colours, count):
    """A palette block as Util.createImage copies it: the PLTE entries and the chunk's CRC."""
    data = b''.join(bytes(c) for c in colours) + bytes(3 * (count - len(colours)))
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xffffffff)


def paletted(width, height, rows, palettes, count, size):
    """A palettised PNG (8 bits an index) of exactly size bytes with its palette file.

    rows gives the palette index of each pixel row. The PLTE data sit at byte 41 (header bytes 0-1 of
    the palette file); each block of the palette file holds count colours and the CRC. A private
    ancillary chunk ('ppAd', which decoders skip) fills the PNG up to the byte count the code reads."""
    blocks = [plte_block(p, count) for p in palettes]
    raw = b''.join(b'\0' + bytes([rows[y]]) * width for y in range(height))
    head = (SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', blocks[0][:-4]) + chunk(b'IDAT', zlib.compress(raw, 9)))
    pad = size - len(head) - 12 - 12
    assert pad >= 0, (size, len(head))
    image = head + chunk(b'ppAd', bytes(pad)) + chunk(b'IEND', b'')
    assert len(image) == size and image[PLTE_DATA:PLTE_DATA + 3 * count] == blocks[0][:-4]
    table = struct.pack('<HHHH', PLTE_DATA, 0, len(blocks[0]), 0) + b''.join(blocks)
    return image, table


def frames(*rows):
    """A frame table: per frame w, h, x, y (and for 6-byte tables the anchor ax, ay)."""
    return b''.join(bytes(r) for r in rows)


def padded(data, size):
    assert len(data) <= size
    return data + bytes(size - len(data))


def screen(x, y):
    """MatchCanvas.isOnScreen: the map pixel of the world point (x, y) (pixels, 96 x 160 pitch)."""
    def div(a, b):
        return int(a / b) if a * b >= 0 else -(abs(a) // abs(b))
    x, y = x << 16, y << 16
    i2 = (x >> 4) * 16
    i3 = ((65536 - div(6291456 - i2, 192)) >> 8) * (i2 >> 8)
    i4 = (div(((y - 5242880) >> 8) * ((12386304 - ((6291456 - i3) >> 8) * 192) >> 8), 80) >> 16) + 189 + 8
    return i4, (i3 >> 16) + 48


def pitch_map():
    """49 x 20 tiles of 8 px: tile 0 grass, tile 1 the touch lines, goal lines and halfway line."""
    tiles = bytearray(49 * 20)
    lines = [[(x, 0) for x in range(97)], [(x, 159) for x in range(97)], [(x, 80) for x in range(97)],
             [(0, y) for y in range(160)], [(95, y) for y in range(160)]]
    for line in lines:
        for x, y in line:
            sx, sy = screen(x, y)
            if 0 <= sx < 49 * 8 and 0 <= sy < 20 * 8:
                tiles[(sy >> 3) * 49 + (sx >> 3)] = 1
    return bytes(tiles)


# Per action (setPlayerAction, 29 rows of 4 bytes): animation (pl[22], read by getPlayerFrame), busy
# flag (pl[21]: the keeper AI and takeBall leave the action alone), next action (pl[18], entered when
# the move or the pl[27] timer ends) and flags (1 run to the target, 2 stand still, 4 count, 8 face the
# side line, 16 face the goal, 32 start an 18-frame timer).
ACTIONS = [
    (32, 0, 2, 2),    # 0 unused: stand
    (32, 0, 2, 2),    # 1 unused: stand
    (32, 0, 2, 2),    # 2 stand
    (8, 0, 2, 1),     # 3 run to a point, then stand
    (32, 0, 2, 2),    # 4 unused: stand
    (32, 0, 2, 2),    # 5 wait for a pass
    (8, 0, 6, 0),     # 6 carry the ball
    (32, 0, 2, 2),    # 7 unused: stand
    (8, 0, 8, 0),     # 8 the human's player without the ball / the computer's marker
    (32, 0, 2, 2),    # 9 restart pass (8-frame timer set by the code)
    (8, 0, 10, 0),    # 10 chase the ball
    (8, 0, 11, 0),    # 11 mark the ball carrier
    (255, 0, 2, 2),   # 12 knocked down (18-frame timer set by the code)
    (32, 0, 2, 2),    # 13 unused: stand
    (32, 0, 14, 2),   # 14 wait
    (32, 1, 15, 3),   # 15 keeper holds the ball for a restart, facing the spot
    (40, 0, 2, 0),    # 16 slide tackle (36 frames set by the code)
    (4, 1, 19, 0),    # 17 keeper dives one way
    (6, 1, 20, 0),    # 18 keeper dives the other way
    (4, 1, 21, 34),   # 19 keeper down after a dive, for 18 frames
    (6, 1, 21, 34),   # 20 keeper down after a dive, for 18 frames
    (32, 1, 2, 2),    # 21 keeper gets up: with the ball the restart follows (updatePassing), else stand
    (8, 1, 2, 32),    # 22 scripted move: trick, shot, pass (busy while it runs; the script sets its next action)
    (32, 0, 2, 34),   # 23 keeper set for a shot
    (32, 0, 2, 2),    # 24 unused: stand
    (8, 0, 2, 1),     # 25 keeper steps across
    (8, 0, 2, 0),     # 26 deflected by the ball (timers set by the code)
    (255, 0, 2, 2),   # 27 beaten by a trick (54-frame timer set by the code)
    (32, 0, 2, 2),    # 28 unused: stand
]


def sin_table():
    """64 little-endian u16 samples of the quarter wave, 65536 * sin(2 pi i / 256) for i = 0..63
    (Util.loadSinTable mirrors them into 256 entries with 65536 at the peak)."""
    return b''.join(struct.pack('<H', int(round(65536 * math.sin(2 * math.pi * i / 256)))) for i in range(64))


VENUES = [(40, 128, 40), (96, 96, 104), (128, 104, 64), (32, 104, 72), (64, 120, 48)]
KITS = [(200, 0, 0), (0, 0, 200), (240, 240, 240), (16, 16, 16), (240, 200, 0), (0, 140, 0), (255, 120, 0),
        (120, 0, 160), (0, 180, 220), (140, 0, 40), (255, 140, 180), (100, 60, 20), (0, 80, 80), (160, 160, 160),
        (200, 255, 0), (0, 0, 90), (255, 60, 60), (60, 60, 255)]
BALLS = [(255, 255, 255), (255, 150, 0), (255, 240, 60)]
WHITE = (255, 255, 255)


def main():
    image, table = paletted(8, 16, [0] * 8 + [1] * 8, [[v, WHITE] for v in VENUES], 49, 1726)
    write('pitchpal.bin', padded(table, 763))
    write('pitch.png', image)
    write('pitch.map', pitch_map())
    image, table = paletted(8, 14, [0] * 14, [[k] for k in KITS], 21, 2842)
    write('players_newpal.bin', padded(table, 1214))
    write('players_new.png', image)
    write('players_new.bin', frames(*[(8, 14, 0, 0, 4, 13)] * 48))
    write('pitch_fence.png', png(8, 6, (160, 160, 160)))
    write('pitch_fence.bin', frames(*[(8, 6, 0, 0)] * 4))
    write('markers.png', png(14, 6, (255, 255, 0)))
    write('markers.bin', frames(*[(14, 6, 0, 0)] * 4 + [(6, 6, 0, 0)] * 9))
    write('pstate.bin', frames(*ACTIONS))
    write('sintab.bin', sin_table())
    image, table = paletted(4, 4, [0] * 4, [[b] for b in BALLS], 6, 301)
    write('ballpal.bin', padded(table, 74))
    write('ball.png', image)
    image, table = paletted(4, 4, [0] * 4, [[b] for b in BALLS], 6, 125)
    write('ball_net.png', image)
    write('flags.png', png(12, 8, (200, 200, 200)))
    write('flags.bin', frames(*[(12, 8, 0, 0)] * 20))
    write('hud2.png', png(6, 9, (40, 40, 40)))
    write('hud2.bin', frames(*[(6, 9, 0, 0)] * 7))
    image, table = paletted(6, 3, [0] * 3, [[tuple(c // 2 for c in v)] for v in VENUES], 3, 331)
    write('shadowspal.bin', padded(table, 73))
    write('shadows.png', image)
    write('shadows.bin', frames(*[(6, 3, 0, 0, 3, 1)] * 18))
    write('ball_trail.png', png(4, 4, (255, 255, 200)))
    write('ball_trail.bin', padded(frames(*[(4, 4, 0, 0)] * 4), 18))
    write('post.png', png(2, 10, WHITE))
    write('post.bin', frames(*[(2, 10, 0, 0)] * 12))


if __name__ == '__main__':
    main()
