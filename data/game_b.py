#!/usr/bin/env python3
"""Writes Game B's data files (src/main/resources/res2_*) in their plainest working form.

Run from the repository root: python3 data/game_b.py. Art is blank placeholder images; tables are
computed from what the code that reads them expects."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, 'res2_' + name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, rgb=(0, 0, 0)):
    """A blank truecolour PNG of one colour."""
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def atan_table():
    """Util.initAtanTable: 8 (start, step) pairs, a 64-bit step mask shared by the 8 blocks of
    64 entries, then 8 diagonal values. atan(x, y) is the angle from +y towards +x in 256ths of a
    turn (the code moves by sin(a) in x and sin(a + 64) in y); the entry for r = 64 * small / large
    in the first octant is round(atan(r / 64) * 128 / pi)."""
    first = [int(round(math.atan(r / 64.0) * 128 / math.pi)) for r in range(65)]
    mask = 0
    for r in range(64):
        if first[r + 1] > first[r]:
            mask |= 1 << (63 - r)
    # Blocks by offset: +0x100 when x < 0, +0x80 when y < 0, +0x40 when |y| < |x| (then r = 64 |y| / |x|).
    blocks = [(0, 1), (64, -1), (128, -1), (64, 1), (0, -1), (192, 1), (128, 1), (192, -1)]
    head = b''.join(struct.pack('bb', (start + 128) % 256 - 128, step) for start, step in blocks)
    # Diagonals |x| == |y|, indexed by the x and y sign bits >> 6 (entries 0, 2, 4, 6).
    diagonal = bytes([32, 32, 96, 96, 224, 224, 160, 160])
    return head + struct.pack('>Q', mask) + diagonal


def main():
    for i in range(3):
        write('logo%d.png' % i, png(96, 48, (128, 128, 128)))
    write('atan.bin', atan_table())


if __name__ == '__main__':
    main()
