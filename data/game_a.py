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


def png(w, h, palette, rows=None, transparent=False):
    """Paletted 8-bit PNG, PLTE right after the 13-byte IHDR (PLTE length at byte 33, data at 41).
    rows: h lists of w palette indices; None gives index 0 everywhere. transparent: index 0 is
    see-through (a tRNS chunk after PLTE)."""
    raw = b"".join(b"\0" + (bytes(r) if rows else bytes(w)) for r in (rows or range(h)))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(struct.pack("BBB", *c) for c in palette))
            + (chunk(b"tRNS", b"\0") if transparent else b"")
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# 1. Tables GameEngine's state 0 loads (GameEngine.java loadGameData / loadFormations, DataUtil).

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


# Animations (anims.bin, 48 rows of 8 LE ints; GameEngine advanceFrame, GameEngine
# computeFrame): [0] first frame, [1] frames, [2] unused, [3] fixed length in ticks (0: frames x
# [4]), [4] ticks a frame, [5] timing mode (-1 loop, -2 hold last), [6] facing scheme (254: eight
# facings), [7] the animation that follows. 0 stands, 28 runs (both keep their timer), 31 runs
# slowly, 1 and 46 hold; 2/3 heading and chest, 13/20/21 passes, 45 throw-in, 32-44 keeper (37-40
# and 41-44 are the flipped pairs of GameEngine animRemap). All share frames 0-31 of the
# blank player sheets (anim 0 must lie at or after anim 28's first frame: GameEngine).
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


# statetable: 4 signed bytes a player state (89 states; GameEngine applyAction): animation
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
    11: (RUN, GOTO | 32, 0, 12),  # go to the ball for a set piece (the taker: activeUnit), then wait
    12: (STAND, 1, 0, 12),    # wait to take the set piece (keys set 22/68)
    13: (RUN, 0, 0, 0),       # chase the ball
    14: (7, 1, 30, 0),        # down after a tackle
    17: (RUN, GOTO, 0, 1),    # take a set-piece place
    18: (45, 1, 0, 18),       # throw-in taker outside the line
    20: (RUN, GOTO, 0, 21),   # line up (GameEngine)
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
    """goalies.bin: 7 LE ints a state 39..59 (GameEngine): animation, animation for the side
    whose field 20 is set (the flipped one), projectSegment mode; 3..6 unused."""
    rows = []
    for s in range(39, 60):
        a, mode = SAVES[s]
        rows += [a, FLIP.get(a, a), mode, 0, 0, 0, 0]
    return le32(rows)


def shots():
    """shots.bin: 13 attack types x 3 LE ints (GameEngine planMove): aim flags (1 centre, 2 to a
    side, 4/8/16/32/128 force, 64 the keeper's y), the keeper's save state, and the state for a
    sideways aim forward. 42 ints stored, 39 read."""
    rows = [2 | 8, 39, 41, 2 | 16, 43, 45, 1 | 128, 52, 52, 1 | 4, 54, 54, 64 | 8, 55, 55,
            2 | 32, 50, 51, 1 | 16, 55, 55, 2 | 8, 58, 59, 2 | 8, 56, 57, 1 | 4, 52, 52,
            2, 56, 57, 2, 56, 57, 64, 52, 52, 0, 0, 0]
    return le32(rows)


def formations():
    """allformationsexport.bin (GameEngine.java loadFormations): 10 shapes x 3 lanes (defence,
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
    """tutorial (read without a slash; GameEngine loadTutorial, GameEngine runScript): 9 LE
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


# ---------------------------------------------------------------------------------------------
# 2. Menus (MenuRenderer: setState, enterPage, paint, runRecord, readRecordBlock, runScript,
# drawElement, drawTextLine, expandText, initPage, onPageEvent, stepPage, onKeyAction,
# onMenuCommand) and teamdata.bin (loadTeamShirts, setupMatchState, buildLineupState,
# fillPlayerStats, ratingOf).

# 3x5 glyphs, one octal digit a row (4 = left pixel). Lower case is drawn with the capitals.
GLYPHS = dict(zip(
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:-!?'/()+ÇÑß",
    "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 "
    "65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 75557 26227 61247 61216 "
    "55711 74616 34757 71222 75757 75716 00002 00024 02020 00700 22202 61202 22000 11244 12221 "
    "42224 02720 34432 76555 65654".split()))  # Ç, Ñ, ß: latin1Map keeps them (no base letter)
# The last five glyphs are the accents latin1Map addresses from the end: acute, grave,
# circumflex, tilde, diaeresis (offsets 30, 24, 18, 12, 6).
ACCENTS = ["1", "4", "2", "7", "5"]


def font(scale):
    """A font chunk's image and glyph table: 256-byte character map (255 = no glyph), then six
    bytes a glyph: width, height, x, y in the sheet, x offset, rise above the baseline."""
    order = [" "] + list(GLYPHS)
    cells = [["000"] + ["000"] * 4] + [[format(int(d, 8), "03b") for d in GLYPHS[c]] for c in GLYPHS]
    cells += [[format(int(a, 8), "03b")] for a in ACCENTS]
    w, h = 3 * scale, 5 * scale
    lines = (len(cells) + 15) // 16  # 16 glyphs a row of the sheet: positions are bytes
    rows = [[0] * (w * 16) for _ in range(h * lines)]
    table = bytearray()
    for i, cell in enumerate(cells):
        gx, gy = i % 16 * w, i // 16 * h
        for y, bits in enumerate(cell):
            for x, bit in enumerate(bits):
                if bit == "1":
                    for dy in range(scale):
                        for dx in range(scale):
                            rows[gy + y * scale + dy][gx + x * scale + dx] = 1
        rise = h if i < len(order) else 6 * scale
        table += bytes([w, len(cell) * scale, gx, gy, 0, rise])
    cmap = bytearray([255] * 256)
    for i, c in enumerate(order):
        cmap[ord(c)] = i
        if c.isalpha():
            cmap[ord(c.lower())] = i
    for code, c in ((199, "C"), (209, "N"), (223, "S"), (198, "E")):  # latin1Map's own codes
        cmap[code] = order.index(c)
    image = png(w * 16, h * lines, [(0, 0, 0), (255, 255, 255)], rows, transparent=True)
    return image, bytes(cmap) + bytes(table)


def palettes(colours_list):
    """A palette file for DataUtil.createImageFromBuffer: offset 41 (PLTE data), variant size,
    then each variant's PLTE data and CRC."""
    blocks = []
    for cols in colours_list:
        data = b"".join(struct.pack("BBB", *c) for c in cols)
        blocks.append(data + struct.pack(">I", zlib.crc32(b"PLTE" + data) & 0xFFFFFFFF))
    return struct.pack("<HHHH", 41, 0, len(blocks[0]), 0) + b"".join(blocks)


LANGS = ["en", "fr", "de", "it", "es"]


class Menu:
    """Builds a menuNN.bin. Texts are keys into TEXT (one entry list per language)."""

    def __init__(self, chunks, fonts, start):
        self.chunks, self.fonts, self.start = chunks, fonts, start
        self.elements, self.templates, self.pages, self.texts = [], [], {}, []

    def element(self, data):
        self.elements.append(bytes(data))
        return len(self.elements) - 1

    def text(self, key):
        if key not in self.texts:
            self.texts.append(key)
        return self.texts.index(key)

    def build(self):
        head = 20
        chunk_list = bytes([len(self.chunks)]) + b"".join(
            b"".join(n.encode() + b"\0" for n in c) for c in self.chunks)
        table = bytearray()
        at = 2 * len(self.elements)
        for e in self.elements:
            table += struct.pack("<H", at)
            at += len(e)
        block = bytes(table) + b"".join(self.elements)
        rec_start = head + len(chunk_list)
        rec_end = rec_start + len(block)
        fonts = b"".join(bytes(f) for f in self.fonts)
        link_at = rec_end + len(fonts)
        links_at = link_at + 2 * len(self.templates)
        links, body = bytearray(), bytearray()
        for t in self.templates:
            links += struct.pack("<H", links_at + len(body))
            body += t
        pages_at = links_at + len(body)
        n = max(self.pages) + 1
        page_table = bytearray([n])
        page_body = bytearray()
        first = pages_at + 1 + 2 * n
        empty = None
        for p in range(n):
            if p not in self.pages and empty is None:
                empty = first + len(page_body)
                page_body += self.page_bytes([], [], 255, 255)
            page_table += struct.pack("<H", first + len(page_body) if p in self.pages else empty)
            if p in self.pages:
                page_body += self.pages[p]
        header = struct.pack("<HHHHHHHH", 0, pages_at, link_at, rec_start, rec_end, 0, head, 0) + bytes([self.start, 0, 0, 0])
        return header + chunk_list + block + fonts + bytes(links) + bytes(body) + bytes(page_table) + bytes(page_body)

    def page_bytes(self, records, variables, left, right, jump=1, font=0, rows=None):
        """Page body: font, footer palette, left and right footer texts, no footer element,
        margins; selector flag; variable table (index, flags, LE int); no side scroll group and
        the up/down one when rows = (last step, window height, row height) (enterPage: size, last
        step, LE height, a LE offset a step; runRecord hides rows outside the window); then the
        root record holding the page's records."""
        var_bytes = b"".join(bytes([i, f]) + struct.pack("<i", v) for i, f, v in variables)
        root = bytes([0]) + struct.pack("<hhhh", 0, 0, 176, 208) + bytes([len(records)])
        scroll = bytes([0])
        if rows:
            scroll = bytes([5 + 2 * rows[0], rows[0]]) + struct.pack("<h", rows[1]) + b"".join(
                struct.pack("<h", rows[2] * i) for i in range(rows[0] + 1))
        return (bytes([font, 0, left, right, 255, 0x33, jump, len(var_bytes)]) + var_bytes
                + bytes([0]) + scroll + root + b"".join(records))


def rec_label(link, x, y, patches):
    """A linked record (type 3) that only draws: patches are (element, offset, flags, values)."""
    return bytes([3]) + struct.pack("<hhhh", x, y, 0, 0) + bytes([link]) + patch_list(patches)


def rec_item(link, x, y, patches, moves, bindings, action=255):
    """A focusable linked record: moves packs the selector steps (up bits 0-5, down 6-11, left
    12-17, right 18-23) and the onKeyAction code in the top byte; bindings are (key bit, type,
    arg[, register]) or (key bit, type, arg, condition variable, arg when it is 0)."""
    b = bytearray()
    for bd in bindings:
        key, kind, arg = bd[:3]
        if len(bd) == 5:
            b += bytes([0x80 | key << 4 | kind, arg, bd[3], bd[4]])
        else:
            b += bytes([key << 4 | kind, arg]) + (bytes([bd[3]]) if kind in (7, 8, 9) else b"")
    word = (action << 24) | moves
    return (bytes([0x83]) + struct.pack("<hhhh", x, y, 0, 0) + bytes([link]) + patch_list(patches)
            + struct.pack("<I", word & 0xFFFFFFFF) + bytes([len(b)]) + bytes(b))


def patch_list(patches):
    out = bytearray([len(patches)])
    for el, off, flags, vals in patches:
        out += bytes([el, off, flags]) + bytes(vals)
    return bytes(out)


def steps(up, down, left=0, right=0):
    return (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18


# Key bits (GameEngine keyMap): 0 left, 1 right, 2 up, 3 down, 5 star/hash/right soft key, 6 left
# soft key, which processInput also sets for fire (0x10): confirm bindings use bit 6.
LEFT, RIGHT, UP, DOWN, BACK, FIRE = 0, 1, 2, 3, 5, 6
GOTO, STORE_GOTO, STORE_BACK, BACKPAGE, INC, DEC, COMMAND, SETREG = 1, 0, 2, 3, 4, 5, 6, 7


# Texts: key -> entries in en, fr, de, it, es ("|" parts are entries; one string is shared by all
# languages). {vN} shows variables[N], {tN} entry N of the built text 255.
TEXT = {
    "empty": "",
    "ok": "OK",
    "back": ("Back", "Retour", "Zurück", "Indietro", "Atrás"),
    "langs": "English|Français|Deutsch|Italiano|Español",
    "language": ("Language", "Langue", "Sprache", "Lingua", "Idioma"),
    "sound_q": ("Play sound?", "Activer le son ?", "Ton einschalten?", "Attivare il suono?", "¿Activar sonido?"),
    "yes": ("Yes", "Oui", "Ja", "Sì", "Sí"),
    "no": ("No", "Non", "Nein", "No", "No"),
    "main": ("Main menu", "Menu principal", "Hauptmenü", "Menu principale", "Menú principal"),
    "friendly": ("Friendly", "Amical", "Freundschaft", "Amichevole", "Amistoso"),
    "league": ("League", "Championnat", "Liga", "Campionato", "Liga"),
    "scenarios": ("Scenarios", "Scénarios", "Szenarien", "Scenari", "Escenarios"),
    "options": ("Options", "Options", "Optionen", "Opzioni", "Opciones"),
    "about": ("About", "À propos", "Info", "Info", "Acerca de"),
    "more": ("More games", "Plus de jeux", "Mehr Spiele", "Altri giochi", "Más juegos"),
    "exit": ("Exit", "Quitter", "Beenden", "Esci", "Salir"),
    "version": "Version {v200}.{v201}.{v202}",
    "sound": ("Sound", "Son", "Ton", "Suono", "Sonido"),
    "onoff": ("Off|On", "Non|Oui", "Aus|An", "No|Sì", "No|Sí"),
    "divs": ("Div 1|Div 2|Div 3|Div 4|Div 5|Div 6", "Div 1|Div 2|Div 3|Div 4|Div 5|Div 6",
             "Liga 1|Liga 2|Liga 3|Liga 4|Liga 5|Liga 6", "Serie 1|Serie 2|Serie 3|Serie 4|Serie 5|Serie 6",
             "Liga 1|Liga 2|Liga 3|Liga 4|Liga 5|Liga 6"),
    "difficulty": ("Difficulty", "Difficulté", "Schwierigkeit", "Difficoltà", "Dificultad"),
    "levels": ("Easy|Normal|Hard", "Facile|Normal|Difficile", "Leicht|Normal|Schwer", "Facile|Normale|Difficile",
               "Fácil|Normal|Difícil"),
    "home": ("Home", "Domicile", "Heim", "Casa", "Local"),
    "away": ("Away", "Extérieur", "Gast", "Ospiti", "Visitante"),
    "continue": ("Continue", "Continuer", "Weiter", "Continua", "Seguir"),
    "formation": ("Formation", "Formation", "Formation", "Modulo", "Formación"),
    "formations": "4-4-2|4-5-1|5-4-1|3-4-3|3-5-2|4-3-3|4-5-1 B|4-5-1 C|4-4-2 B|5-3-2",
    "style": ("Style", "Style", "Stil", "Stile", "Estilo"),
    "styles": ("Defend|Careful|Balanced|Attack|All out", "Défense|Prudent|Équilibré|Attaque|Tout",
               "Abwehr|Vorsicht|Ausgewogen|Angriff|Alles", "Difesa|Prudente|Equilibrio|Attacco|Tutto",
               "Defensa|Prudente|Equilibrio|Ataque|Todo"),
    "takers": ("Set pieces", "Coups de pied", "Standards", "Calci piazzati", "Balón parado"),
    "penalties": ("Penalty", "Penalty", "Elfmeter", "Rigore", "Penalti"),
    "corners": ("Corner", "Corner", "Ecke", "Angolo", "Córner"),
    "freekicks": ("Free kick", "Coup franc", "Freistoß", "Punizione", "Falta"),
    "lineup": ("Line-up", "Composition", "Aufstellung", "Formazione", "Alineación"),
    "play": ("Play", "Jouer", "Spielen", "Gioca", "Jugar"),
    "team": ("Team", "Équipe", "Team", "Squadra", "Equipo"),
    "start_season": ("Start season", "Commencer", "Saison starten", "Inizia", "Empezar"),
    "next_match": ("Next match", "Match suivant", "Nächstes Spiel", "Prossima", "Siguiente"),
    "table": ("Table", "Classement", "Tabelle", "Classifica", "Clasificación"),
    "round": ("Round {v100} / {v101}", "Journée {v100} / {v101}", "Runde {v100} / {v101}",
              "Giornata {v100} / {v101}", "Jornada {v100} / {v101}"),
    "results": ("Results", "Résultats", "Ergebnisse", "Risultati", "Resultados"),
    "season_end": ("Season over", "Fin de saison", "Saisonende", "Fine stagione", "Fin de temporada"),
    "champions": ("Champions!", "Champions !", "Meister!", "Campioni!", "¡Campeones!"),
    "scenario": ("Scenario {v4}", "Scénario {v4}", "Szenario {v4}", "Scenario {v4}", "Escenario {v4}"),
    "sc_teams": "{t0} - {t1}",
    "sc_minute": ("Minute {t2}", "Minute {t2}", "Minute {t2}", "Minuto {t2}", "Minuto {t2}"),
    "sc_score": "{t3}",
    "rating": "{v10}|{v11}",
    "taker_no": "{v5}|{v6}|{v7}",
    "table_head": ("TEAM                 W   D    L   GD  PTS", "EQUIPE               G   N    P   DB  PTS",
                   "TEAM                 S   U    N   TD  PKT", "SQUADRA              V   N    P   DR  PT",
                   "EQUIPO               G   E    P   DG  PTS"),
    "score": "|".join("{v%d}-{v%d}" % (12 + 4 * j, 13 + 4 * j) for j in range(11)),
    "lessons": tuple("|".join([""] + [t % n for n in range(1, 9)]) for t in (
        "Lesson %d of 8: press a key", "Leçon %d sur 8 : une touche", "Lektion %d von 8: Taste drücken",
        "Lezione %d di 8: premi un tasto", "Lección %d de 8: pulsa una tecla")),
    "training": ("Training", "Entraînement", "Training", "Allenamento", "Entrenamiento"),
    "practice": ("Practice", "Entraînement", "Übung", "Allenamento", "Práctica"),
    "shootout": ("Shoot-out", "Tirs au but", "Elfmeterschießen", "Rigori", "Penaltis"),
    "challenge": ("Challenge", "Défi", "Herausforderung", "Sfida", "Desafío"),
    "tutorial": ("Tutorial", "Didacticiel", "Anleitung", "Tutorial", "Tutorial"),
    "vs": "-",
    "pause": ("Pause", "Pause", "Pause", "Pausa", "Pausa"),
    "resume": ("Resume", "Reprendre", "Weiter", "Riprendi", "Continuar"),
    "edit_team": ("Team", "Équipe", "Team", "Squadra", "Equipo"),
    "tactics": ("Set pieces", "Coups de pied", "Standards", "Calci piazzati", "Balón parado"),
    "quit": ("Quit match", "Abandonner", "Spiel beenden", "Abbandona", "Abandonar"),
    "numbers": "|".join("{v%d}" % (180 + i) for i in range(20)),
    "up_down": ("Up/down: choose", "Haut/bas : choisir", "Hoch/runter: wählen", "Su/giù: scegli", "Arriba/abajo: elegir"),
    # The match's texts (menu 3 is loaded during the match; GameEngine reads them by number).
    "m_hint": ("5: continue", "5 : continuer", "5: weiter", "5: continua", "5: continuar"),
    "m_setpiece": ("Throw-in: 4/6 aim, 5 throw|Goal kick: 5 kick|Corner: 4/6 aim, 5 kick|5: start|"
                   "Kick-off: 5|Practice: shoot at goal|Aim high: arrows, then right soft key|"
                   "Spin: arrows, right soft key, then hold it to shoot|Aim low: arrows, then 5",
                   "Touche : 4/6 viser, 5 lancer|Six mètres : 5 tirer|Corner : 4/6 viser, 5 tirer|"
                   "5 : commencer|Coup d'envoi : 5|Entraînement : tirez au but|Haut : flèches, puis touche droite|"
                   "Effet : flèches, touche droite, puis la tenir pour tirer|Bas : flèches, puis 5",
                   "Einwurf: 4/6 zielen, 5 werfen|Abstoß: 5 schießen|Ecke: 4/6 zielen, 5 schießen|"
                   "5: Start|Anstoß: 5|Training: aufs Tor schießen|Hoch: Pfeile, dann rechte Taste|"
                   "Effet: Pfeile, rechte Taste, dann halten zum Schießen|Flach: Pfeile, dann 5",
                   "Rimessa: 4/6 mira, 5 lancia|Rinvio: 5 calcia|Angolo: 4/6 mira, 5 calcia|"
                   "5: inizia|Calcio d'inizio: 5|Allenamento: tira in porta|Alto: frecce, poi tasto destro|"
                   "Effetto: frecce, tasto destro, poi tienilo per tirare|Basso: frecce, poi 5",
                   "Saque: 4/6 apuntar, 5 sacar|Saque de puerta: 5 chutar|Córner: 4/6 apuntar, 5 chutar|"
                   "5: empezar|Saque inicial: 5|Práctica: chuta a puerta|Alto: flechas, luego tecla derecha|"
                   "Efecto: flechas, tecla derecha, luego mantenla para chutar|Bajo: flechas, luego 5"),
    "m_replay": ("Left soft key: end replay", "Touche gauche : fin du ralenti", "Linke Taste: Wiederholung beenden",
                 "Tasto sinistro: fine replay", "Tecla izquierda: fin de repetición"),
    "m_messages": ("Throw-in|Corner|Goal kick|Free kick|Kick-off|Second half|Extra time|v|Half-time|You win!|Draw|"
                   "You lose|Yellow card|Red card|Penalties|Own goal|GOAL!|Penalty|Extra time over",
                   "Touche|Corner|Six mètres|Coup franc|Coup d'envoi|Deuxième mi-temps|Prolongation|-|Mi-temps|"
                   "Gagné !|Match nul|Perdu|Carton jaune|Carton rouge|Tirs au but|But contre son camp|BUT !|"
                   "Penalty|Fin de la prolongation",
                   "Einwurf|Ecke|Abstoß|Freistoß|Anstoß|Zweite Halbzeit|Verlängerung|-|Halbzeit|Gewonnen!|"
                   "Unentschieden|Verloren|Gelbe Karte|Rote Karte|Elfmeterschießen|Eigentor|TOR!|Elfmeter|"
                   "Verlängerung vorbei",
                   "Rimessa|Angolo|Rinvio|Punizione|Calcio d'inizio|Secondo tempo|Supplementari|-|Intervallo|"
                   "Vinto!|Pareggio|Perso|Cartellino giallo|Cartellino rosso|Rigori|Autogol|GOL!|Rigore|"
                   "Fine supplementari",
                   "Saque de banda|Córner|Saque de puerta|Falta|Saque inicial|Segunda parte|Prórroga|-|Descanso|"
                   "¡Ganas!|Empate|Pierdes|Tarjeta amarilla|Tarjeta roja|Penaltis|Gol en propia|¡GOL!|Penalti|"
                   "Fin de la prórroga"),
    "m_softkey": ("Menu", "Menu", "Menü", "Menu", "Menú"),
    "m_shirt": "|".join(str(n) for n in range(100)),
    # The statistics (menu 3 page 4): five row names, then the first-listed team's values and the
    # other's (GameEngine fillStatsBuffer: variables 100..109 from counters 9, 8, 10, 11 and 12).
    "m_stats": tuple(names + "|{v100}%|{v102}|{v104}|{v106}|{v108}|{v101}%|{v103}|{v105}|{v107}|{v109}" for names in (
        "Possession|Goals|Shots|On target|Free kicks", "Possession|Buts|Tirs|Cadrés|Coups francs",
        "Ballbesitz|Tore|Schüsse|Aufs Tor|Freistöße", "Possesso|Gol|Tiri|In porta|Punizioni",
        "Posesión|Goles|Tiros|A puerta|Faltas")),
}

# Menu 3's texts from number 9 on, in the order GameEngine reads them: 9 the statistics footer,
# 10 the set-piece hints (paintScene's tn 0..8), 11 the replay's key hint, 12 the two team names,
# 13 the centred messages (drawEventOverlay 0..18, 16 the goal caption), 14 the soft key label,
# 16 a shirt number (drawHud).
MATCH_TEXTS = ["m_hint", "m_setpiece", "m_replay", "sc_teams", "m_messages", "m_softkey", "empty", "m_shirt"]


for k, v in enumerate((12, 13, 14, 15, 11)):  # table columns: won, drawn, lost, goal difference, points
    TEXT["column%d" % k] = "|".join("{v%d}" % (v + 6 * i) for i in range(22))


def entry_bytes(text):
    out, i = bytearray(), 0
    while i < len(text):
        if text[i] == "{":
            j = text.index("}", i)
            out += bytes([123, 1 if text[i + 1] == "v" else 2, int(text[i + 2:j]) + 1])
            i = j + 1
        else:
            out += text[i].encode("latin-1")
            i += 1
    return bytes(out)


def txb(keys, lang):
    """menuNN_<lang>.txb (loadMenu, expandText): byte 2 = 6 (offset table at byte 8), bytes 6..7 the
    text buffer size, then a LE u16 offset a text; a text is an entry count, then entries of LE u16
    length and Latin-1 characters."""
    bodies = []
    for key in keys:
        t = TEXT[key]
        t = t if isinstance(t, str) else t[LANGS.index(lang)]
        parts = [entry_bytes(e) for e in t.split("|")]
        bodies.append(bytes([len(parts)]) + b"".join(struct.pack("<H", len(e)) + e for e in parts))
    at = 8 + 2 * len(keys)
    table = bytearray()
    for b in bodies:
        table += struct.pack("<H", at)
        at += len(b)
    return bytes([0, 0, 6, 0, 0, 0]) + struct.pack("<H", 256) + bytes(table) + b"".join(bodies)


class Page:
    """Collects a page's records; focusable items get up/down selector steps that wrap."""

    def __init__(self, menu, title=None, jump=1):
        self.m, self.recs, self.vars, self.jump = menu, [], [], jump
        self.recs.append(("raw", bytes([2]) + struct.pack("<hhhh", 0, 0, 176, 208) + bytes([menu.bg, 0])))
        if title:
            self.label(title, 0, 4)

    def var(self, index, flags, value):
        self.vars.append((index, flags, value))

    def patches(self, key, text_id, entry, var, font):
        el = self.m.small if font else self.m.big
        tid = self.m.text(key) if key else text_id
        p = [(el, 3, 2, [tid, entry])]
        if var is not None:
            p.append((el, 4, 0x81, [var]))
        return p

    def label(self, key, x, y, small=False, center=None, text_id=None, entry=0, var=None):
        center = (x == 0) if center is None else center
        link = self.m.link(small, center)
        self.recs.append(("raw", rec_label(link, x, y, self.patches(key, text_id, entry, var, small))))

    def item(self, key, x, y, bindings, action=255, small=False, center=None, text_id=None, entry=0,
             var=None, sideways=0):
        center = (x == 0) if center is None else center
        self.recs.append(("item", self.m.link(small, center), x, y,
                          self.patches(key, text_id, entry, var, small), bindings, action, sideways))

    def image(self, element, x, y, w, h, mode=0):
        self.recs.append(("raw", bytes([2]) + struct.pack("<hhhh", x, y, w, h) + bytes([element, mode])))

    def raw(self, data):
        self.recs.append(("raw", data))

    def rows(self, x, y, labels):
        """A container whose children (label records) scroll with the page's up/down group."""
        self.recs.append(("raw", bytes([0x20]) + struct.pack("<hhhh", x, y, 176, 0) + bytes([len(labels), 0])
                          + b"".join(rec_label(self.m.link(True, c), lx, ly, self.patches(k, t, e, v, True))
                                     for k, lx, ly, c, t, e, v in labels)))

    def done(self, number, left="ok", right="back", rows=None):
        items = [r for r in self.recs if r[0] == "item"]
        n, k, out = len(items), 0, []
        for r in self.recs:
            if r[0] == "raw":
                out.append(r[1])
                continue
            up = -1 if k > 0 else n - 1
            down = 1 if k < n - 1 else -(n - 1)
            if n == 1:
                up = down = 0
            out.append(rec_item(r[1], r[2], r[3], r[4], steps(up, down), r[5], r[6]))
            k += 1
        self.m.pages[number] = self.m.page_bytes(out, self.vars, self.m.text(left), self.m.text(right), self.jump,
                                                 rows=rows)


def new_menu(chunks, font_chunks, start, bg):
    """Elements every menu has: big and small text, the background (an image chunk or a plain
    rectangle); fonts 0 (big), 1 (small) and 2 (big: GameEngine createLoadingText draws its caption
    with font 2 in menus 1 and 2, font 1 elsewhere): chunk, height, ascent, spacing, leading, flag."""
    m = Menu(chunks, [[font_chunks[0], 12, 12, 2, 2, 0], [font_chunks[1], 6, 6, 1, 2, 0],
                      [font_chunks[0], 12, 12, 2, 2, 0]], start)
    m.big = m.element([7, 1, 176, 14, 0, 0, 0, 0, 0])
    m.small = m.element([7, 1, 176, 8, 0, 0, 1, 0, 0])
    m.bg = m.element(bg)
    m.links = {}

    def link(small, center):
        key = (small, center)
        if key not in m.links:
            el = m.small if small else m.big
            # Skipped byte, the focus patch (palette 1: highlight), then a type 2 record.
            m.templates.append(bytes([0]) + patch_list([(el, 6, 1, [1])]) + bytes([2])
                               + struct.pack("<hhhh", 0, 0, 176, 8 if small else 14) + bytes([el, 2 if center else 0]))
            m.links[key] = len(m.templates) - 1
        return m.links[key]
    m.link = link
    m.text("ok")
    m.text("back")
    return m


def rect_el(w, h, rgb, border=None):
    border = border or rgb
    return [5, 1, w, h] + list(rgb) + list(border) + [0, 0, 0, 0, 255]


FONT_CHUNKS = [("/mfont0.png", "/mfontpal.bin", "/mfont0.bin"), ("/mfont1.png", "/mfontpal.bin", "/mfont1.bin")]


def menu02():
    """Start-up: page 0 the sound prompt (start page, byte 16), page 1 the language list (the
    first run's page); onPageEvent/stepPage keep the language in register 0, commands 0/1 set the
    sound and go on to menu 1."""
    m = new_menu(FONT_CHUNKS, [0, 1], 0, rect_el(176, 208, (0, 40, 90)))
    p = Page(m, "sound_q")
    p.item("yes", 0, 60, [(FIRE, COMMAND, 1)])
    p.item("no", 0, 80, [(FIRE, COMMAND, 0)])
    p.done(0, "ok", "empty")
    p = Page(m, "language")
    for i in range(5):
        # register 0 is the list's (stepPage); register 2 is the language menu 30's store is read for
        p.item("langs", 0, 40 + 18 * i, [(FIRE, SETREG, i, 0), (FIRE, SETREG, i, 2), (FIRE, GOTO, 0)], entry=i)
    p.done(1, "ok", "empty")
    return m


def menu03():
    """In the match: resume (command 0), sound (variable 0 on register 0, action 1 applies it),
    team and set pieces (commands 3 and 2 open menu 1's pages 4 and 26), quit (command 1)."""
    m = new_menu(FONT_CHUNKS, [0, 1], 0, rect_el(176, 208, (0, 40, 90)))
    # Page 5: the pause of the shoot-out, challenge and tutorial (GameEngine changeState(7), game
    # modes 3..5): resume (command 0) or quit to the front end (command 1).
    p = Page(m, "pause")
    p.item("resume", 0, 60, [(FIRE, COMMAND, 0), (BACK, COMMAND, 0)])
    p.item("quit", 0, 90, [(FIRE, COMMAND, 1), (BACK, COMMAND, 0)])
    p.done(5)
    p = Page(m, "pause")
    p.var(0, 0xC2, 0)
    back = (BACK, COMMAND, 0)
    p.item("resume", 0, 40, [(FIRE, COMMAND, 0), back])
    p.item("sound", 24, 60, [(FIRE, INC, 0), back], action=1, center=False)
    p.label("onoff", 110, 60, center=False, var=0)
    p.item("edit_team", 0, 80, [(FIRE, COMMAND, 3), back])
    p.item("tactics", 0, 100, [(FIRE, COMMAND, 2), back])
    p.item("quit", 0, 120, [(FIRE, COMMAND, 1), back])
    p.done(0)
    assert len(m.texts) == 9, m.texts
    m.texts += MATCH_TEXTS
    # Page 4: the statistics at half-time and full time (GameEngine state 14, whose paint fills the
    # short names of text 255 and variables 100..109 and then draws the page); texts from 17 on.
    p = Page(m)
    p.label("sc_teams", 0, 26)
    for i in range(5):
        p.label("m_stats", 12, 56 + 20 * i, small=True, center=False, entry=5 + i)
        p.label("m_stats", 0, 56 + 20 * i, small=True, entry=i)
        p.label("m_stats", 144, 56 + 20 * i, small=True, center=False, entry=10 + i)
    p.done(4, "empty", "empty")
    # Page 2: the tutorial's lesson text while its script waits for a key (GameEngine runScript
    # opcode 4 opens it, then sets text variables[2] = 20 and entry variables[3] = the level 1..8).
    assert len(m.texts) <= 20, m.texts
    m.texts += ["empty"] * (20 - len(m.texts)) + ["lessons"]
    p = Page(m, None)
    p.recs = []  # no background: GameEngine's drawTimerBar draws the page over the pitch
    p.raw(rec_label(m.link(True, True), 0, 4, [(m.small, 3, 0x81, [2]), (m.small, 4, 0x81, [3])]))
    p.done(2, "empty", "empty")
    return m


def pitch(m, page, x, y):
    """Formation preview: a container whose rectangle computePosition reads (modes 1..11 place the
    keeper and the ten players of `pairings`)."""
    page.raw(bytes([0]) + struct.pack("<hhhh", x, y, 120, 72) + bytes([12])
             + bytes([2]) + struct.pack("<hhhh", 0, 0, 120, 72) + bytes([m.pitch, 0])
             + b"".join(bytes([2]) + struct.pack("<hhhh", 0, 0, 4, 4) + bytes([m.dot if j > 1 else m.keeper, j << 2])
                        for j in range(1, 12)))


def menu01():
    """The front end. Chunks 0 and 1 hold the shirts and league logos initPage/drawMatch build,
    chunk 2 the background (page 31 swaps in congrats.png). Registers: 0 sound, 2 language, 5..7
    set-piece takers, 169/170 league and team, 176 more games, 200/201 and 230/232 the two teams,
    202 formation, 203 style, 231 scenario."""
    m = new_menu([("", "", ""), ("", "", ""), ("/mbg.png", "", "")] + FONT_CHUNKS, [3, 4], 1, [3, 1, 2, 0])
    m.shirts = [m.element([3, 1, 0, i]) for i in range(2)]
    m.logos = [m.element([3, 1, 1, i]) for i in range(2)]
    m.pitch = m.element(rect_el(120, 72, (0, 120, 0), (255, 255, 255)))
    m.dot = m.element(rect_el(4, 4, (255, 255, 255)))
    m.keeper = m.element(rect_el(4, 4, (255, 220, 0)))
    home = (BACK, GOTO, 1)

    for number in (1, 2):  # page 2 replaces 1 when more games is on (enterPage, resumeSlot)
        p = Page(m, "main")
        entries = [("friendly", GOTO, 12), ("league", GOTO, 14, 1, 10), ("scenarios", GOTO, 21),
                   ("options", GOTO, 6), ("about", GOTO, 5), ("training", GOTO, 11)]
        if number == 2:
            p.var(0, 0x40, 176)
        p.var(1, 0x40, 162)  # a season under way (page 14 sets it, page 29 clears it): league -> hub
        for i, (key, kind, *arg) in enumerate(entries):
            p.item(key, 0, 26 + 18 * i, [(FIRE, kind) + tuple(arg)])
        if number == 2:
            p.item("more", 0, 134, [(FIRE, COMMAND, 5, 0, 7)])  # wap (1): command 5, static (0): none
        p.item("exit", 0, 134 + 18 * (number - 1), [(FIRE, COMMAND, 1)])
        p.done(number, "ok", "empty")

    p = Page(m, "about")
    p.label("version", 0, 70)
    p.item("back", 0, 120, [(FIRE, GOTO, 1), home])
    p.done(5, "ok", "back")

    p = Page(m, "options")
    p.var(0, 0xC2, 0)
    p.var(2, 0xC5, 2)
    save = (BACK, STORE_GOTO, 1)
    p.item("sound", 16, 40, [(LEFT, DEC, 0), (RIGHT, INC, 0), save], action=33)
    p.label("onoff", 110, 40, var=0)
    p.item("language", 16, 64, [(LEFT, DEC, 2), (RIGHT, INC, 2), save])
    p.label("langs", 100, 64, var=2)
    p.item("back", 0, 110, [(FIRE, STORE_GOTO, 1), save])
    p.done(6)

    # Friendly: both teams (action 29 keeps them apart and checks the kits), then formation,
    # style, set pieces and line-up; action 2 marks a friendly (register 172 = 1).
    p = Page(m, "friendly")
    p.var(0, 0xC6, 230)
    p.var(1, 0xD6, 200)
    p.var(2, 0xC6, 232)
    p.var(3, 0xD6, 201)
    p.label("home", 4, 22, small=True)
    p.item("divs", 8, 30, [(LEFT, DEC, 0), (RIGHT, INC, 0), home], 29, var=0)
    p.item(None, 8, 46, [(LEFT, DEC, 1), (RIGHT, INC, 1), home], 29, text_id=255, var=1)
    p.label("away", 4, 66, small=True)
    p.item("divs", 8, 74, [(LEFT, DEC, 2), (RIGHT, INC, 2), home], 29, var=2)
    p.item(None, 8, 90, [(LEFT, DEC, 3), (RIGHT, INC, 3), home], 29, text_id=254, var=3)
    p.item("continue", 0, 130, [(FIRE, STORE_GOTO, 7), home], 2)
    p.label("rating", 120, 22, small=True, entry=0)
    p.label("rating", 120, 66, small=True, entry=1)
    p.image(m.logos[0], 124, 30, 16, 16)
    p.image(m.logos[1], 124, 74, 16, 16)
    p.image(m.shirts[0], 148, 26, 24, 28)
    p.image(m.shirts[1], 148, 70, 24, 28)
    p.done(12)

    # Difficulty (register 9, read by command 0 as the game's difficulty 1..3): page 7 before
    # a friendly or scenario's formation, page 8 before the league hub, page 13 starts training.
    for number, after in ((7, (GOTO, 15)), (8, (GOTO, 14)), (13, (COMMAND, 0))):
        p = Page(m, "difficulty")
        for d in range(3):
            p.item("levels", 0, 50 + 20 * d, [(FIRE, SETREG, d + 1, 9), (FIRE,) + after, (BACK, BACKPAGE, 0)], entry=d)
        p.done(number)

    p = Page(m, "formation")
    p.var(1, 0xCA, 202)
    p.item("formations", 0, 26, [(LEFT, DEC, 1), (RIGHT, INC, 1), (BACK, STORE_BACK, 0)], 31, var=1)
    pitch(m, p, 28, 50)
    p.item("continue", 0, 140, [(FIRE, STORE_GOTO, 16), (BACK, STORE_BACK, 0)])
    p.done(15)

    p = Page(m, "style")
    p.var(1, 0xC5, 203)
    p.item("styles", 0, 26, [(LEFT, DEC, 1), (RIGHT, INC, 1), (BACK, STORE_BACK, 0)], 32, var=1)
    pitch(m, p, 28, 50)
    p.item("continue", 0, 140, [(FIRE, STORE_GOTO, 17), (BACK, STORE_BACK, 0)])
    p.done(16)

    def takers(number, names, last):
        p = Page(m, "takers")
        for i, key in enumerate(("penalties", "corners", "freekicks")):
            p.var(5 + i, 0xCA, 5 + i)
            p.item(key, 8, 32 + 20 * i, [(LEFT, DEC, 5 + i), (RIGHT, INC, 5 + i), last[1]], small=True)
            if names:
                p.label(None, 72, 32 + 20 * i, small=True, text_id=255, var=5 + i)
            else:
                p.label("taker_no", 72, 32 + 20 * i, small=True, entry=i)
        p.item("continue", 0, 110, [last[0], last[1]])
        p.done(number)
    takers(17, True, [(FIRE, STORE_GOTO, 0), (BACK, STORE_BACK, 0)])
    takers(26, False, [(FIRE, COMMAND, 4), (BACK, COMMAND, 4)])  # in the match: command 4 -> 2 resumes

    # Line-up: actions 5..24 pick and swap two of the 20 players (variable 9 = 255: none picked).
    p = Page(m, None)
    p.var(9, 0, 255)
    p.label("lineup", 0, 0, small=True)
    for i in range(20):
        p.label("numbers", 4, 12 + 8 * i, small=True, center=False, entry=i)
        p.item(None, 24, 12 + 8 * i, [(BACK, BACKPAGE, 0)], 5 + i, small=True, text_id=255, entry=i)
    p.item("play", 0, 176, [(FIRE, COMMAND, 0), (BACK, BACKPAGE, 0)], small=True)
    p.done(0)

    # Training: the player's team (action 1 steps it and, on fire, marks a friendly with the
    # team's formation), then the mode: actions 25, 27, 26 and 34 set game modes 2 (practice),
    # 3 (shoot-out), 4 (challenge) and 5 (tutorial) against division 1's second team.
    p = Page(m, "training")
    p.var(0, 0xC6, 230)
    p.var(1, 0xD6, 200)
    p.item("divs", 0, 40, [(LEFT, DEC, 0), (RIGHT, INC, 0), home], 1, var=0)
    p.item(None, 0, 60, [(LEFT, DEC, 1), (RIGHT, INC, 1), home], 1, text_id=255, var=1)
    p.item("continue", 0, 130, [(FIRE, STORE_GOTO, 9), home], 1)
    p.image(m.logos[0], 60, 84, 16, 16)
    p.image(m.shirts[0], 92, 80, 24, 28)
    p.done(11)
    p = Page(m, "training")
    for i, (key, action) in enumerate([("practice", 25), ("shootout", 27), ("challenge", 26), ("tutorial", 34)]):
        p.item(key, 0, 40 + 20 * i, [(FIRE, GOTO, 13), (BACK, GOTO, 11)], action)
    p.done(9)

    p = Page(m, "edit_team")  # menu 3 command 3
    for i, (key, b) in enumerate([("lineup", (FIRE, GOTO, 0)), ("formation", (FIRE, GOTO, 15)),
                                  ("tactics", (FIRE, GOTO, 17)), ("resume", (FIRE, COMMAND, 4))]):
        p.item(key, 0, 40 + 20 * i, [b, (BACK, COMMAND, 4)])
    p.done(4)

    # Scenarios: up/down choose (action 30 reloads it), then action 4 marks a scenario (172 = 3).
    p = Page(m, "scenarios")
    p.var(0, 0xC8, 231)
    p.item("scenario", 0, 30, [(UP, DEC, 0), (DOWN, INC, 0), (FIRE, STORE_GOTO, 24), home], 30)
    p.label("sc_teams", 0, 56, small=True)
    p.label("sc_minute", 0, 70, small=True)
    p.label("sc_score", 0, 84, small=True)
    p.label("up_down", 0, 120, small=True)
    p.done(21)
    p = Page(m, "scenarios")
    p.label("sc_teams", 0, 56, small=True)
    p.item("play", 0, 100, [(FIRE, GOTO, 7), (BACK, GOTO, 21)], 4)
    p.done(24)

    # League: choose division and team (action 28 starts the season), then the hub. Page 10,
    # whose onPageEvent runs drawMatch, so the division's team names and the shirt are there on
    # entry.
    p = Page(m, "league")
    p.var(0, 0xC6, 169)
    p.var(1, 0xD6, 170)
    p.item("divs", 0, 40, [(LEFT, DEC, 0), (RIGHT, INC, 0), home], 28, var=0)
    p.item(None, 0, 60, [(LEFT, DEC, 1), (RIGHT, INC, 1), home], 28, text_id=255, var=1)
    p.item("start_season", 0, 130, [(FIRE, STORE_GOTO, 8), home], 28)
    p.image(m.logos[0], 60, 84, 16, 16)
    p.image(m.shirts[0], 92, 80, 24, 28)
    p.done(10)

    p = Page(m, "league")
    for i, (key, b) in enumerate([("next_match", (FIRE, GOTO, 28)), ("table", (FIRE, GOTO, 22)),
                                  ("formation", (FIRE, GOTO, 15)), ("style", (FIRE, GOTO, 16)),
                                  ("tactics", (FIRE, GOTO, 17)), ("lineup", (FIRE, GOTO, 0)),
                                  ("main", (FIRE, GOTO, 1))]):
        p.item(key, 0, 26 + 20 * i, [b, home], 3)  # action 3: league play (register 172 = 2)
    p.done(14)

    p = Page(m, "next_match")
    p.var(0, 0x40, 230)
    p.var(2, 0x40, 232)
    p.label("round", 0, 22, small=True)
    p.label(None, 0, 44, text_id=255, var=1)
    p.label("vs", 0, 62)
    p.label(None, 0, 80, text_id=254, var=3)
    p.item("play", 0, 120, [(FIRE, COMMAND, 0), (BACK, GOTO, 14)])
    p.image(m.shirts[0], 4, 40, 24, 28)
    p.image(m.shirts[1], 148, 76, 24, 28)
    p.done(28)

    # Tables (sortSquad: variables 10 + 6 * row = team, points, won, drawn, lost, goal
    # difference): page 22 shows 16 of 22 rows, up/down scroll (onPageEvent 22 takes off the
    # steps of the teams a 20-team league lacks); page 29 the final table's top 10.
    def table(number, title, after, count, shown):
        p = Page(m, title, jump=0)
        p.var(0, 0, 0)
        p.label("table_head", 4, 20, small=True, center=False)
        p.rows(0, 30, [r for i in range(count) for r in [(None, 4, 8 * i, False, 255, 0, 10 + 6 * i)] + [
            ("column%d" % k, 84 + 18 * k, 8 * i, False, None, i, None) for k in range(5)]])
        p.item("continue", 0, 166, after)
        p.done(number, "empty", "empty", (count - shown, 8 * shown, 8))
    table(22, "table", [(FIRE, BACKPAGE, 0), (BACK, BACKPAGE, 0)], 22, 16)
    table(29, "season_end", [(FIRE, GOTO, 31, 0, 1)], 10, 10)  # champions (variable 0) -> 31, else menu

    # The round's results (applyResults: variables 10 + 4 * match = home, away, their goals):
    # 10 of 11 rows, up/down scroll (onPageEvent 23 takes off the step of a 20-team league).
    p = Page(m, "results", jump=0)
    p.var(0, 0, 0)
    p.rows(0, 24, [r for j in range(11) for r in (
        (None, 4, 10 * j, False, 255, 0, 10 + 4 * j), ("score", 0, 10 * j, True, None, j, None),
        (None, 108, 10 * j, False, 255, 0, 11 + 4 * j))])
    p.item("continue", 0, 140, [(FIRE, GOTO, 29, 0, 14)])  # last round (variable 0) -> 29, else hub
    p.done(23, "ok", "empty", (1, 100, 10))

    p = Page(m, None)
    p.label("champions", 0, 90)
    p.item("continue", 0, 150, [(FIRE, GOTO, 1)])
    p.done(31, "ok", "empty")
    return m


COLOURS = [(255, 255, 255), (20, 20, 20), (200, 20, 20), (20, 60, 200), (100, 170, 240), (20, 140, 40),
           (240, 220, 20), (240, 130, 20), (120, 40, 160), (120, 20, 40), (10, 20, 90), (140, 140, 140),
           (200, 160, 40), (240, 130, 180), (20, 140, 140), (110, 70, 30)]
LEAGUE_SIZES = [22, 20, 20, 20, 20, 20]
TOWN = ["Al", "Bel", "Cor", "Dun", "El", "Fal", "Gar", "Hol", "Ist", "Jor", "Kel", "Lor", "Mar", "Nor",
        "Os", "Pel", "Quin", "Ros", "Sal", "Tor", "Ul", "Vel"]
ENDS = ["ton", "ford", "mere", "by", "wick", "dale"]
SYL = ["ba", "ko", "ri", "lan", "mo", "ser", "ta", "vi", "den", "lu", "no", "gar"]


def team_record(lg, t):
    """30-byte team header (name to 16 bytes, then its first three letters as the short name the
    match shows (GameEngine labels); kits at 19..22 and 23..26: shorts colour, pattern
    << 6 | shirt colour, second colour, socks colour; 27 formation << 4 | free-kick taker; 28
    corner taker << 4 | penalty taker; 29 strength), then 20 players: position << 4 | name length,
    name, 4 LE bytes of packed skills (MenuRenderer ratingBits), shirt number."""
    name = (TOWN[t] + ENDS[lg]).encode()
    main = (lg * 7 + t * 3) % 16
    away = (main + 8) % 16
    rec = bytearray(name.ljust(16, b"\0") + name[:3].upper())
    rec += bytes([(main + 8) % 16, (t % 3) << 6 | main, (main + 5) % 16, main,
                  (away + 3) % 16, away, (away + 5) % 16, away])
    rec += bytes([(t % 10) << 4 | (t + 1) % 10, (t + 2) % 10 << 4 | (t + 3) % 10, 60 + (t * 7 + lg * 3) % 40])
    for n in range(20):
        pos = 0 if n in (0, 11) else 1 if n < 5 or 12 <= n < 15 else 2 if n < 9 or 15 <= n < 18 else 3
        surname = (SYL[(t + n) % 12] + SYL[(lg + 3 * n) % 12] + SYL[(t * n + lg) % 12]).capitalize()
        pname = (chr(65 + (n * 5 + t) % 26) + ". " + surname).encode()
        skills = (t * 2654435761 + n * 40503 + lg * 9973) & 0xFFFFFFFF
        rec += bytes([pos << 4 | len(pname)]) + pname + struct.pack("<I", skills) + bytes([n + 1])
    return bytes(rec)


def teamdata():
    """teamdata.bin (MenuRenderer readShortAt/readIntAt): league count, LE u16 league
    offsets, the colour table (LE int RGB, its top byte the shade the kit clash check compares),
    then each league: team count and LE u16 team offsets, then the teams."""
    head = 1 + 2 * len(LEAGUE_SIZES) + 4 * len(COLOURS)
    leagues, teams = [], []
    at = head + sum(1 + 2 * n for n in LEAGUE_SIZES)
    for lg, n in enumerate(LEAGUE_SIZES):
        offs = []
        for t in range(n):
            offs.append(at)
            teams.append(team_record(lg, t))
            at += len(teams[-1])
        leagues.append(bytes([n]) + b"".join(struct.pack("<H", o) for o in offs))
    out = bytearray([len(LEAGUE_SIZES)])
    at = head
    for lb in leagues:
        out += struct.pack("<H", at)
        at += len(lb)
    for i, (r, g, b) in enumerate(COLOURS):
        out += bytes([b, g, r, i])
    out += b"".join(leagues) + b"".join(teams)
    assert max(len(t) for t in teams) < 512 and len(out) < 65536
    return bytes(out)


def shirt():
    """mshirt.png: 24x28, 32 palette entries; GameEngine.buildImage rewrites entries 1..30 from the
    team colours (groups of 3: 1.. sleeves, 4.. shirt, 7.. shorts, 10.. stripes, 13.. socks)."""
    rows = []
    for y in range(28):
        r = []
        for x in range(24):
            if y < 10 and (x < 4 or x >= 20):
                c = 1
            elif y < 18 and 4 <= x < 20:
                c = 10 if (x - 4) % 6 < 3 else 4
            elif 18 <= y < 23 and 4 <= x < 20:
                c = 7
            elif y >= 23 and (5 <= x < 9 or 15 <= x < 19):
                c = 13
            else:
                c = 0
            r.append(c)
        rows.append(r)
    return png(24, 28, [(0, 0, 0)] + [(128, 128, 128)] * 31, rows, transparent=True)


def solid(w, h, rgb):
    return png(w, h, [rgb])


def step2():
    menus = {1: menu01(), 2: menu02(), 3: menu03()}
    for n, m in menus.items():
        put("menu%02d.bin" % n, m.build())
        for lang in LANGS:
            put("menu%02d_%s.txb" % (n, lang), txb(m.texts, lang))
    for i, scale in enumerate((2, 1)):
        image, table = font(scale)
        put("mfont%d.png" % i, image)
        put("mfont%d.bin" % i, table)
    # Palettes 0 white and 1 yellow for the menus; the match also draws with 3, black, the outline
    # of its centred messages (GameEngine drawEventOverlay), so 2 and 3 are there too.
    put("mfontpal.bin", palettes([[(0, 0, 0), (255, 255, 255)], [(0, 0, 0), (255, 220, 0)],
                                  [(0, 0, 0), (255, 255, 255)], [(0, 0, 0), (0, 0, 0)]]))
    put("teamdata.bin", teamdata())
    put("mshirt.png", shirt())
    for i in range(6):
        put("mlb%02d.png" % (i + 1), solid(16, 16, COLOURS[i + 2]))
    put("mbg.png", solid(176, 208, (0, 70, 30)))
    put("congrats.png", solid(176, 208, (150, 110, 0)))


# ---------------------------------------------------------------------------------------------
# 3. Match resources (GameEngine loadResources groups 0-7; the PNGs and palette files as
# DataUtil.createImageFromBuffer and buildImage rewrite them: PLTE at byte 33, its data at 41).

def sized_png(size, w, h, palette, rows=None, transparent=False):
    """A PNG of exactly the byte count its loader reads (padded with an ancillary chunk)."""
    data = png(w, h, palette, rows, transparent)
    pad = size - len(data) - 12
    assert pad >= 0, (size, len(data))
    return data[:-12] + chunk(b"zpAD", bytes(pad)) + data[-12:]


def pal_file(size, variants):
    data = palettes(variants)
    assert len(data) == size, (size, len(data))
    return data


def shade(rgb, k):
    return tuple(max(0, min(255, c + k)) for c in rgb)


def block(w, h, fill):
    """Rows of palette indices: fill(x, y) -> index."""
    return [[fill(x, y) for x in range(w)] for y in range(h)]


def frames(size, entry):
    out = bytes(entry) * (size // len(entry))
    return out + bytes(size - len(out))


def wav(seconds, sample):
    n = int(8000 * seconds)
    data = bytes(sample(i) & 255 for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", n) + data)


def midi():
    """Format 0, one track: a short phrase on a piano, then end of track."""
    ev = bytearray(b"\x00\xc0\x00")
    for note in (60, 64, 67, 72):
        ev += bytes([0, 0x90, note, 90, 48, 0x80, note, 0])
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev)


GRASS = [(40, 140, 40), (60, 130, 30), (30, 120, 60), (70, 150, 50), (50, 110, 40)]


def step3():
    # Group 0: pitch tiles (16x16, tile t at column t/16, row t%16), 96-colour palettes for 5
    # pitches x 4 variants, and the 126x34 tile map (LE shorts, rows of 126): stripes of 4 tiles.
    pal = [[shade(GRASS[v // 4], 8 * (v % 4)), shade(GRASS[v // 4], 8 * (v % 4) - 16)] + [(0, 0, 0)] * 94
           for v in range(20)]
    put("pitchpal.bin", pal_file(5848, pal))
    put("pitch.png", sized_png(26976, 16, 32, pal[0], block(16, 32, lambda x, y: y // 16)))
    put("pitch.chr", b"".join(struct.pack("<H", (x // 4) % 2) for y in range(34) for x in range(126)))
    # Groups 1-3: player sheets, recoloured by buildImage (entries 1..30 from the team colours:
    # 4.. shirt, 7.. shorts, 13.. socks; 31 skin). One 6x16 figure; every frame of sheet 0 draws
    # it once (mbn: 4 bytes, then count and LE offset a frame, parts of 7 bytes: image, x, y, w,
    # h, dx, dy); sheets 1-3 draw nothing.
    kit = [(0, 0, 0)] + [(128, 128, 128)] * 30 + [(230, 180, 140)]
    figure = block(6, 16, lambda x, y: 31 if y < 3 and 1 <= x < 5 else 4 if 3 <= y < 11 else
                   7 if 11 <= y < 14 else 13 if x in (1, 4) else 0)
    put("fifa_pg00_0.png", sized_png(22095, 6, 16, kit, figure, True))
    for n, size in ((1, 877), (2, 2690), (3, 699)):
        put("fifa_pg0%d_0.png" % n, sized_png(size, 1, 1, kit, None, True))
    part_at = 16176 - 7
    table = struct.pack("<I", 0) + struct.pack("<BH", 1, part_at) * ((part_at - 4) // 3)
    put("fifa_pg00_mb.mbn", table + bytes(part_at - len(table)) + bytes([0, 0, 0, 6, 16, 13, 24]))
    for n, size in ((1, 9022), (2, 15679), (3, 4164)):
        put("fifa_pg0%d_mb.mbn" % n, bytes(size))
    # Group 4: shadows (65 frames of 6 bytes: w, h, x, y), pointers (12 frames of 6 bytes), ball.
    put("shadows.bin", frames(390, [8, 3, 0, 0, 0, 0]))
    put("shadowspal.bin", pal_file(73, [[(0, 0, 0), shade(g, -60), (0, 0, 0)] for g in GRASS]))
    put("shadows.png", sized_png(756, 8, 3, [(0, 0, 0), (20, 60, 20), (0, 0, 0)],
                                 block(8, 3, lambda x, y: 0 if y != 1 and x in (0, 7) else 1), True))
    put("pointers.bin", frames(72, [4, 4, 0, 0, 0, 0]))
    put("pointers.png", sized_png(405, 4, 4, [(0, 0, 0), (255, 230, 0)], block(4, 4, lambda x, y: 1), True))
    put("ballpal.bin", pal_file(52, [[(0, 0, 0), (255, 255, 255)] + [(0, 0, 0)] * 4,
                                     [(0, 0, 0), (255, 200, 0)] + [(0, 0, 0)] * 4]))
    # The rolling ball (paintScene kind 101, drawReplay type 101): 5x5 frames stacked in two
    # columns, frame d at (0, 5d) up to d = 16 and at (5, 5d - 80) after.
    put("ball.png", sized_png(348, 10, 85, [(0, 0, 0), (255, 255, 255)] + [(0, 0, 0)] * 4,
                              block(10, 85, lambda x, y: 0 if x % 5 in (0, 4) and y % 5 in (0, 4) else 1), True))
    # Group 5: set-piece aiming sheet (paintScene's aim ball and drawBonusIcon read 4 frames of 6
    # bytes: w, h, x, y, 0, 0): 0 the big ball with 1 its spin marker, 2 the aim point on the
    # ground, 3 in the air; corner flag (buildImage tints entries 3..5), nets (palette per pitch);
    # frames of 4 bytes: w, h, x, y.
    put("freekick.png", sized_png(721, 48, 40, [(0, 0, 0), (255, 255, 255), (200, 0, 0), (255, 230, 0)],
                                  block(48, 40, lambda x, y: (1 if (x - 19.5) ** 2 + (y - 19.5) ** 2 < 400 else 0) if x < 40
                                        else 2 if y < 6 and x < 46 else 3 if 8 <= y < 13 or 16 <= y < 24 else 0), True))
    put("freekick.bin", bytes([40, 40, 0, 0, 0, 0, 6, 6, 40, 0, 0, 0, 8, 5, 40, 8, 0, 0, 8, 8, 40, 16, 0, 0]))
    put("cornerflag.png", sized_png(209, 3, 8, [(0, 0, 0), (255, 255, 255), (0, 0, 0)] + [(255, 0, 0)] * 3,
                                    block(3, 8, lambda x, y: 3 if y < 3 else 1 if x == 0 else 0), True))
    put("cornerflag.bin", frames(16, [3, 8, 0, 0]))
    put("nets.bin", frames(56, [8, 8, 0, 0]))
    put("netspal.bin", pal_file(148, [[(0, 0, 0), (230, 230, 230)] + [(0, 0, 0)] * 6] * 5))
    put("nets.png", sized_png(1134, 8, 8, [(0, 0, 0), (230, 230, 230)] + [(0, 0, 0)] * 6,
                              block(8, 8, lambda x, y: int((x + y) % 3 == 0)), True))
    # Group 6: replay icons and buttons (frames of 4 bytes: w, h, x, y; 4 palettes of 10).
    put("replay_icons.png", sized_png(203, 8, 8, [(0, 0, 0), (255, 0, 0)], block(8, 8, lambda x, y: 1), True))
    put("replay_icons.bin", frames(8, [8, 8, 0, 0]))
    rp = [(0, 0, 0), (255, 255, 255)] + [(0, 0, 0)] * 8
    put("replaypal.bin", pal_file(144, [rp, [(0, 0, 0), (255, 220, 0)] + [(0, 0, 0)] * 8, rp, rp]))
    put("replay.png", sized_png(255, 8, 8, rp, block(8, 8, lambda x, y: int(x < y)), True))
    put("replay.bin", frames(16, [8, 8, 0, 0]))
    # GameEngine loadStage(0), after its two nameless loads: the goal caption's letters (11 frames of
    # 6 bytes: w, h, x, y, 0, 0; charMap picks a frame per letter of text 13 entry 16) and the
    # shoot-out row's cells (drawSlotGrid: 3 frames of 4 bytes w, h, x, y: no kick yet, missed,
    # scored).
    put("goal.png", sized_png(1075, 10, 12, [(0, 0, 0), (255, 220, 0)], block(10, 12, lambda x, y: 1), True))
    put("goal.bin", frames(66, [10, 12, 0, 0, 0, 0]))
    put("penalties.png", sized_png(177, 24, 8, [(0, 0, 0), (160, 160, 160), (200, 0, 0), (0, 200, 0)],
                                   block(24, 8, lambda x, y: 1 + x // 8 if 0 < x % 8 < 7 and 0 < y < 7 else 0), True))
    put("penalties.bin", bytes([8, 8, 0, 0, 8, 8, 8, 0, 8, 8, 16, 0]))
    # Sound (FifaSound.load): 8 kHz 8-bit mono WAVs and a short MIDI phrase.
    put("whistle1.wav", wav(0.3, lambda i: 128 + int(60 * math.sin(i * 2 * math.pi * 2000 / 8000))))
    put("whistle2.wav", wav(0.6, lambda i: 128 + int(60 * math.sin(i * 2 * math.pi * 2400 / 8000))))
    put("crowd.wav", wav(0.5, lambda i: 128 + ((i * 1103515245 + 12345) >> 16) % 31 - 15))
    put("music.mid", midi())


if __name__ == "__main__":
    step1()
    step2()
    step3()
