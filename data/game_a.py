#!/usr/bin/env python3
"""Writes Game A's data files into src/main/resources as res1_<name>.

Deterministic, standard library only. Run from the repository root: python3 data/game_a.py
Each section names the code that reads the file; values are the plainest ones that reader accepts.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(name, data, size=None):
    """Writes /res1_<name>; size pads with zeros to the byte count the loader asks for."""
    if size is not None:
        assert len(data) <= size, (name, len(data), size)
        data = data + bytes(size - len(data))
    with open(os.path.join(OUT, "res1_" + name), "wb") as f:
        f.write(data)


def le32(values):
    return b"".join(struct.pack("<i", v) for v in values)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, palette, rows=None):
    """Paletted 8-bit PNG, PLTE right after the 13-byte IHDR (PLTE length at byte 33, data at 41).
    rows: h lists of w palette indices; None gives index 0 everywhere."""
    raw = b"".join(b"\0" + (bytes(r) if rows else bytes(w)) for r in (rows or range(h)))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(struct.pack("BBB", *c) for c in palette))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# 1. Tables earthworm's state 0 loads (earthworm.java loadGameData / loadFormations, DataUtil).

def sintab():
    """DataUtil.loadSinTable: 64 LE u16 quarter-wave values sin(i/256 turn) * 65536, i = 0..63;
    the reader adds the peak 65536 at 64 and mirrors and negates the rest."""
    return b"".join(struct.pack("<H", int(round(65536 * math.sin(2 * math.pi * i / 256)))) for i in range(64))


def atan():
    """DataUtil.loadTables/atanLookup(x, y): angle a (256 a turn) with x ~ sin(a), y ~ cos(a).
    Block b = sign of x (256), sign of y (128), |y| < |x| (64); entry k = ratio min/max * 64.
    Each block is start + step * (step flags set before k), the 64 flags shared (bytes 16..23,
    MSB first); bytes 24..31 hold the |x| == |y| angles at 512 + (block >> 6)."""
    f = [int(round(math.atan(k / 64.0) * 128 / math.pi)) for k in range(65)]
    flags = [1 if f[k + 1] > f[k] else 0 for k in range(64)]
    starts = {0: (0, 1), 1: (64, -1), 2: (128, -1), 3: (64, 1),
              4: (0, -1), 5: (-64, 1), 6: (128, 1), 7: (-64, -1)}
    out = bytearray()
    for b in range(8):
        s, d = starts[b]
        out += struct.pack("bb", ((s + 128) & 255) - 128, d)
    for i in range(8):
        out.append(sum(flags[i * 8 + j] << (7 - j) for j in range(8)))
    out += bytes([32, 0, 96, 0, 224, 0, 160, 0])
    return bytes(out)


# Animations (anims.bin, 48 rows of 8 LE ints; earthworm.3 advanceFrame, earthworm.11
# computeFrame): [0] first frame, [1] frames, [2] unused, [3] fixed length in ticks (0: frames x
# [4]), [4] ticks a frame, [5] timing mode (-1 loop, -2 hold last), [6] facing scheme (254: eight
# facings), [7] the animation that follows. 0 stands, 28 runs (both keep their timer), 31 runs
# slowly, 1 and 46 hold; 2/3 heading and chest, 13/20/21 passes, 45 throw-in, 32-44 keeper (37-40
# and 41-44 are the flipped pairs of earthworm.11 animRemap). All share frames 0-31 of the
# blank player sheets (anim 0 must lie at or after anim 28's first frame: earthworm.13 213).
LOOPING = (0, 1, 28, 31, 46)


def anims():
    rows = []
    for a in range(48):
        loop = a in LOOPING
        rows += [0, 4, 0, 0, 3, -1 if loop else -2, 254, a if loop else 0]
    return le32(rows)


# seq.bin: frameTable[3][6] for timing modes 0..2 (unused by the rows above): frame = index.
def seq():
    return le32(list(range(6)) * 3)


# statetable: 4 signed bytes a player state (89 states; earthworm.2 applyAction): animation
# (setAction, -1 keeps), effect mask (1 stop, 2 slow start, 4 target = the call's point, 8 target
# = home 18/19, 16 home = the call's point, 32 becomes activeUnit, 64 timer from animation),
# field 27 (ticks the state lasts; 0 = lasts until its move ends or another state is given) and
# field 26 (the state that follows; -1 keeps). Unlisted states stand still: (0, 1, 0, 0).
RUN, STAND = 28, 0
GOTO = 2 | 4
STATES = {
    0: (RUN, 8, 0, 0),        # play in the formation, heading home
    1: (STAND, 1, 0, 0),      # stand still (out of play)
    3: (RUN, GOTO, 0, 1),     # walk on for the line-up (applyOrders 4)
    4: (RUN, GOTO, 0, 0),     # go to the formation place (applyOrders 1)
    5: (RUN, GOTO | 16, 0, 1),  # kick-off takers to the centre
    6: (RUN, GOTO | 16, 0, 1),
    9: (RUN, 0, 0, 0),        # on the ball (dribble)
    10: (6, 1, -1, 0),        # kick: the code sets the time from the distance
    11: (RUN, GOTO, 0, 12),   # go to the ball for a set piece, then wait
    12: (STAND, 1, 0, 12),    # wait to take the set piece (keys set 22/68)
    13: (RUN, 0, 0, 0),       # chase the ball
    14: (7, 1, 30, 0),        # down after a tackle
    17: (RUN, GOTO, 0, 1),    # take a set-piece place
    18: (45, 1, 0, 18),       # throw-in taker outside the line
    20: (RUN, GOTO, 0, 21),   # line up (earthworm.5)
    21: (STAND, 1, 0, 0),
    22: (45, 1, 12, 0),       # throw the ball in
    23: (RUN, 0, 0, 0),
    26: (32, 1, 0, 26),       # keeper holds the ball
    27: (RUN, 0, 16, 0),      # tackle
    29: (32, 1, 10, 26),      # keeper gathers the ball
    30: (13, 1, 10, 0),       # pass
    31: (32, 1, 4, -1),       # keeper set; planAttack then writes the save state into field 26
    32: (STAND, 1, 6, 9),     # trap the ball, then on the ball
    34: (RUN, 0, 0, 0),       # go for the loose ball
    36: (STAND, 1, 0, 0),     # wait for a pass
    37: (STAND, 0, 8, 0),
    38: (STAND, 0, 8, 0),
    47: (STAND, 1, 0, 0),     # back up after state 86
    48: (RUN, 0, 10, 0),      # run at the ball
    62: (RUN, 0, 0, 0),       # press the ball carrier
    68: (6, 1, 12, 0),        # strike a free kick or penalty
    69: (STAND, 1, 10, 0),
    70: (STAND, 1, 10, 0),
    71: (STAND, 1, 10, 0),
    73: (RUN, GOTO, 0, 1),    # stand in the wall
    74: (RUN, GOTO, 0, 0),    # cover a point
    75: (-1, 0, 10, 0),       # header or chest (the code picks animation 2 or 3)
    76: (RUN, GOTO, 0, 1),    # back home for a set piece
    77: (7, 1, 30, 0),
    78: (RUN, GOTO, 0, 1),    # walk off
    79: (STAND, 1, 0, 0),     # face the camera in the line-up
    80: (RUN, GOTO, 0, 1),    # sent off: walk to the bench
    81: (STAND, 1, 30, 0),    # booked
    82: (STAND, 1, 10, 0),
    83: (STAND, 1, 10, 0),
    84: (RUN, GOTO, 0, 0),    # go to the ball's place
    85: (RUN, 0, 10, 0),      # intercept
    86: (7, 1, -1, -1),       # injured: the code sets 200 ticks then state 47
    87: (-1, 0, -1, 1),       # run off: the code sets animation, time and speed
}
# Keeper saves 39..59 (goalies.bin below): state -> animation, projectSegment mode (-1 none).
SAVES = {39: (33, -1), 40: (37, 3), 41: (34, -1), 42: (39, 3), 43: (35, -1), 44: (38, 3),
         45: (36, -1), 46: (40, 3), 47: (32, -1), 48: (32, -1), 49: (45, -1), 50: (37, 3),
         51: (39, 3), 52: (41, 1), 53: (32, -1), 54: (42, 2), 55: (42, 2), 56: (43, 3),
         57: (44, 3), 58: (41, 3), 59: (41, 3)}
FLIP = {37: 39, 38: 40, 39: 37, 40: 38, 41: 43, 42: 44, 43: 41, 44: 42}


def statetable():
    out = bytearray()
    for s in range(89):
        if 39 <= s <= 59 and s not in (47, 48):
            row = (-1, 1, 12 if s in (39, 41, 43, 45) else 16, -1 if s in (39, 41, 43, 45) else 29)
        else:
            row = STATES.get(s, (STAND, 1, 0, 0))
        out += struct.pack("bbbb", *row)
    return bytes(out)


def goalies():
    """goalies.bin: 7 LE ints a state 39..59 (earthworm.2): animation, animation for the side
    whose field 20 is set (the flipped one), projectSegment mode; 3..6 unused."""
    rows = []
    for s in range(39, 60):
        a, mode = SAVES[s]
        rows += [a, FLIP.get(a, a), mode, 0, 0, 0, 0]
    return le32(rows)


def shots():
    """shots.bin: 13 attack types x 3 LE ints (earthworm.11 planMove): aim flags (1 centre, 2 to a
    side, 4/8/16/32/128 force, 64 the keeper's y), the keeper's save state, and the state for a
    sideways aim forward. 42 ints stored, 39 read."""
    rows = [2 | 8, 39, 41, 2 | 16, 43, 45, 1 | 128, 52, 52, 1 | 4, 54, 54, 64 | 8, 55, 55,
            2 | 32, 50, 51, 1 | 16, 55, 55, 2 | 8, 58, 59, 2 | 8, 56, 57, 1 | 4, 52, 52,
            2, 56, 57, 2, 56, 57, 64, 52, 52, 0, 0, 0]
    return le32(rows)


def formations():
    """allformationsexport.bin (earthworm.java loadFormations): 10 shapes x 3 lanes (defence,
    midfield, attack) x (from, to, spare) in units of the 160-long pitch from the own goal, then
    5 styles x 3 lanes x (percent of the lane kept, shift). Lanes stay wider than zero
    (layoutUnits divides by the width)."""
    out = bytearray()
    for s in range(10):
        d = s - 5
        out += bytes([12 + d, 60 + d, 0, 40 + d, 110 + d, 0, 70 + d, 140 + d, 0])
    for style in range(5):
        for lane in range(3):
            out += bytes([70 + 10 * style, 0])
    return bytes(out)


def tutorial():
    """tutorial (read without a slash; earthworm.11 loadTutorial, earthworm.12 runScript): 9 LE
    int lengths, then block 0 (skipped) and the scripts of levels 1..8. Each level: reset (0),
    channel 0 (3 0), a player on the ball (1 unit field value shift), the ball (2 field value
    shift), simulation on (9 1), wait (15), wait for any key (4 255), end (16)."""
    blocks = [bytes([16])]
    for lvl in range(1, 9):
        y = 60 + lvl * 5
        blocks.append(bytes([0, 3, 0, 1, 9, 0, 48, 16, 1, 9, 1, y, 16, 2, 0, 48, 16, 2, 1, y + 2, 16,
                             9, 1, 15, 30, 0, 4, 255, 16]))
    return le32([len(b) for b in blocks]) + b"".join(blocks)


def step1():
    put("sintab.bin", sintab())
    put("atan.bin", atan())
    put("statetable", statetable())
    put("anims.bin", anims())
    put("goalies.bin", goalies())
    put("shots.bin", shots())
    put("seq.bin", seq())
    put("allformationsexport.bin", formations())
    put("tutorial", tutorial(), 1121)
    for i in range(3):
        put("logo%d.png" % i, png(96, 48, [(255, 255, 255)]))


if __name__ == "__main__":
    step1()
