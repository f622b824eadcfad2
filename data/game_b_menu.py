#!/usr/bin/env python3
"""Writes Game B's menu data files (src/main/resources/res2_*) as MenuSystem reads them.

Run from the repository root: python3 data/game_b_menu.py. The menu blobs (menu_<lang>.bin) hold the
strings, string groups, screens and panel layouts; the fonts are a small 3x5 pixel alphabet drawn
here; td.bin holds a few made-up teams and players; art is blank placeholder images with their
frame tables (4 bytes a frame: width, height, sheet x, sheet y); music.mid is a few notes."""
import struct
import zlib

from game_b import chunk, png, write

SIG = b'\x89PNG\r\n\x1a\n'
LANGS = ['en', 'fr', 'de', 'it', 'es']

# ---------------------------------------------------------------- fonts

GLYPHS = {
    'A': '.#.|#.#|###|#.#|#.#', 'B': '##.|#.#|##.|#.#|##.', 'C': '.##|#..|#..|#..|.##',
    'D': '##.|#.#|#.#|#.#|##.', 'E': '###|#..|##.|#..|###', 'F': '###|#..|##.|#..|#..',
    'G': '.##|#..|#.#|#.#|.##', 'H': '#.#|#.#|###|#.#|#.#', 'I': '###|.#.|.#.|.#.|###',
    'J': '..#|..#|..#|#.#|.#.', 'K': '#.#|#.#|##.|#.#|#.#', 'L': '#..|#..|#..|#..|###',
    'M': '#.#|###|###|#.#|#.#', 'N': '##.|#.#|#.#|#.#|#.#', 'O': '.#.|#.#|#.#|#.#|.#.',
    'P': '##.|#.#|##.|#..|#..', 'Q': '.#.|#.#|#.#|##.|.##', 'R': '##.|#.#|##.|#.#|#.#',
    'S': '.##|#..|.#.|..#|##.', 'T': '###|.#.|.#.|.#.|.#.', 'U': '#.#|#.#|#.#|#.#|###',
    'V': '#.#|#.#|#.#|#.#|.#.', 'W': '#.#|#.#|###|###|#.#', 'X': '#.#|#.#|.#.|#.#|#.#',
    'Y': '#.#|#.#|.#.|.#.|.#.', 'Z': '###|..#|.#.|#..|###',
    '0': '###|#.#|#.#|#.#|###', '1': '.#.|##.|.#.|.#.|###', '2': '##.|..#|.#.|#..|###',
    '3': '##.|..#|.#.|..#|##.', '4': '#.#|#.#|###|..#|..#', '5': '###|#..|##.|..#|##.',
    '6': '.##|#..|###|#.#|###', '7': '###|..#|.#.|.#.|.#.', '8': '###|#.#|###|#.#|###',
    '9': '###|#.#|###|..#|##.',
    '.': '.|.|.|.|#', ',': '.|.|.|#|#', '!': '#|#|#|.|#', '?': '##.|..#|.#.|...|.#.',
    '-': '...|...|###|...|...', ':': '.|#|.|#|.', '/': '..#|..#|.#.|#..|#..', "'": '#|#|.|.|.',
    '(': '.#|#.|#.|#.|.#', ')': '#.|.#|.#|.#|#.', '+': '...|.#.|###|.#.|...', '%': '#.#|..#|.#.|#..|#.#',
    '*': '#.#|.#.|#.#|...|...', '#': '#.#|###|#.#|###|#.#', '=': '...|###|...|###|...', '"': '#.#|#.#|...|...|...',
    '&': '.#.|#.#|.#.|#.#|.##', '$': '.##|##.|.#.|.##|##.', '_': '...|...|...|...|###', ';': '.|#|.|#|#',
    '<': '..#|.#.|#..|.#.|..#', '>': '#..|.#.|..#|.#.|#..',
}
# The last ten glyphs of a font are the accents drawn over a base letter (MenuSystem.charSubstitution):
# capitals 0 acute, 1 grave, 2 circumflex, 3 tilde, 4 diaeresis; small letters 5-9 the same.
ACCENTS = ['..#', '#..', '.#.', '###', '#.#'] * 2
SMALL_SET = ' ' + ''.join(sorted(GLYPHS, key=lambda c: (not c.isalpha(), not c.isdigit(), c)))
LARGE_SET = ' ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-'


def font(chars, glyph_count, scale, cell_w, cell_h, per_row):
    """Glyph sheet rows (palette indices) and the .bin table: 256-byte char map, 6 bytes a glyph
    (width, height, sheet x, sheet y, unused, top above the baseline)."""
    shapes = [(c, GLYPHS.get(c, '..|..|..|..|..').split('|')) for c in chars]
    accents = ACCENTS if glyph_count >= len(shapes) + 10 else []
    shapes += [(None, ['.']) for _ in range(glyph_count - len(accents) - len(shapes))]
    shapes += [(None, [a]) for a in accents]
    rows_n = (glyph_count + per_row - 1) // per_row
    width, height = per_row * cell_w, rows_n * cell_h
    pix = [[0] * width for _ in range(height)]
    cmap = bytearray([255] * 256)
    table = bytearray()
    for g, (c, rows) in enumerate(shapes):
        x0, y0 = (g % per_row) * cell_w, (g // per_row) * cell_h
        for y, row in enumerate(rows):
            for x, p in enumerate(row):
                if p == '#':
                    for dy in range(scale):
                        for dx in range(scale):
                            pix[y0 + y * scale + dy][x0 + x * scale + dx] = 1
        # Scaled fonts keep two blank columns: the large font is drawn with one pixel of overlap.
        w, h = len(rows[0]) * scale + (2 if scale > 1 else 0), len(rows) * scale
        top = h if g < glyph_count - len(accents) else 7 * scale
        table += bytes([w, h, x0, y0, 0, top])
        if c is not None:
            cmap[ord(c)] = g
            if c.isalpha():
                cmap[ord(c.lower())] = g
            if c == 'C':
                cmap[0xc7] = cmap[0xe7] = g  # no accent glyph for the cedilla: drawn as a plain C
    return pix, width, height, bytes(cmap) + bytes(table)


def plte_block(colours):
    data = b''.join(bytes(c) for c in colours)
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xffffffff)


def indexed_png(pix, width, height, colours, depth=8, size=None):
    """A palettised PNG with palette index 0 transparent; padded to size bytes with a private
    ancillary chunk ('ppAd', which decoders skip) when size is given."""
    per_byte = 8 // depth
    raw = b''
    for row in pix:
        line = bytearray()
        for x in range(0, width, per_byte):
            v = 0
            for k in range(per_byte):
                v = v << depth | (row[x + k] if x + k < width else 0)
            line.append(v)
        raw += b'\0' + bytes(line)
    image = (SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, depth, 3, 0, 0, 0))
             + chunk(b'PLTE', plte_block(colours)[:-4]) + chunk(b'tRNS', b'\0')
             + chunk(b'IDAT', zlib.compress(raw, 9)))
    if size is not None:
        pad = size - len(image) - 24
        assert pad >= 0, (size, len(image))
        image += chunk(b'ppAd', bytes(pad))
    return image + chunk(b'IEND', b'')


def write_fonts():
    white, dark, grey = (255, 255, 255), (8, 8, 8), (128, 128, 128)
    pix, w, h, table = font(SMALL_SET, 77, 1, 4, 6, 20)
    assert len(table) == 718
    write('smallfont.bin', table)
    write('smallfont.png', indexed_png(pix, w, h, [(0, 0, 0), dark, grey], 2, 423))
    # Palette file: where the PLTE data sit in the PNG, the block size, then palette 0 (dark text,
    # chosen for colour 0xffffff: the code draws it on light rows) and palette 1 (light text, chosen
    # for 0x080808: drawn on dark bars), each block with its CRC.
    blocks = plte_block([(0, 0, 0), dark, grey]) + plte_block([(0, 0, 0), white, grey])
    write('smallfont_pal.bin', struct.pack('<HHHH', 41, 0, 13, 0) + blocks)
    pix, w, h, table = font(LARGE_SET, 49, 2, 8, 12, 10)
    assert len(table) == 550
    write('largefont.png', indexed_png(pix, w, h, [(0, 0, 0), white]))
    write('largefont.bin', table)
    pix, w, h, table = font(SMALL_SET, 78, 1, 4, 6, 20)
    assert len(table) == 724
    write('game_font.png', indexed_png(pix, w, h, [(0, 0, 0), white]))
    write('game_font.bin', table)
    pix, w, h, table = font('0123456789', 10, 2, 8, 12, 10)
    write('game_score_font.png', indexed_png(pix, w, h, [(0, 0, 0), (255, 255, 0)]))
    write('game_score_font.bin', table)


# ---------------------------------------------------------------- images


def frames(*rows):
    return b''.join(bytes(r) for r in rows)


def write_images():
    # Background: a dark band behind the titles (large font, light), light below (small font, dark).
    band = [[1] * 128 for _ in range(22)] + [[2] * 128 for _ in range(138)]
    write('mbg.png', indexed_png(band, 128, 160, [(0, 0, 0), (0, 60, 30), (150, 185, 140)]))
    write('mys.png', png(7, 9, (60, 60, 60)))
    write('highlight.png', png(12, 9, (30, 70, 40)))
    write('highlight.bin', frames((8, 9, 0, 0), (4, 9, 8, 0)))
    write('arrows.png', png(8, 7, (40, 40, 40)))
    write('arrows.bin', frames((4, 7, 0, 0), (4, 7, 4, 0)))
    write('icons.png', png(88, 8, (180, 180, 220)))
    write('icons.bin', frames(*[(8, 8, 8 * k, 0) for k in range(11)]))
    # Window: a 3x3 grid of 4-pixel tiles: corners 0, 2, 5, 7, edges 1, 6 (top, bottom), 3, 4 (sides).
    write('window.png', png(12, 12, (250, 250, 235)))
    write('window.bin', frames(*[(4, 4, x, y) for x, y in
                                 [(0, 0), (4, 0), (8, 0), (0, 4), (8, 4), (0, 8), (4, 8), (8, 8)]]))
    write('user.png', png(16, 8, (220, 180, 120)))
    write('user.bin', frames((8, 8, 0, 0), (8, 8, 8, 0)))
    write('padlock.png', png(7, 8, (200, 200, 0)))
    write('x1000.png', png(20, 5, (255, 255, 255)))
    write('vs.png', png(16, 10, (255, 255, 255)))
    # Skill bar: an outline with a clear inside, so the bars the code fills beneath it show through.
    write('stat_bar.png', indexed_png([[1] * 76] + [[1] + [0] * 74 + [1] for _ in range(6)] + [[1] * 76], 76, 8,
                                      [(0, 0, 0), (40, 40, 40)]))
    # Shared with the match (MatchCanvas loads the same flags): 20 frames, frame 19 the highlight.
    write('flags.png', png(12, 8, (200, 200, 200)))
    write('flags.bin', frames(*[(12, 8, 0, 0)] * 20))
    # Text bar: left cap 0, middle 1, right caps 2 and 3, left cap 4.
    write('text_bar.png', png(20, 10, (40, 60, 40)))
    write('text_bar.bin', frames((3, 10, 0, 0), (8, 10, 3, 0), (3, 10, 11, 0), (3, 10, 14, 0), (3, 10, 17, 0)))
    write('icon_bits.png', png(22, 12, (90, 90, 90)))
    write('icon_bits.bin', frames((10, 10, 0, 0), (12, 12, 10, 0)))


# ---------------------------------------------------------------- team data (td.bin)

PLACES = ['Brazil', 'France', 'Germany', 'Italy', 'Spain', 'England', 'Holland', 'Portugal', 'Mexico', 'Japan',
          'Korea', 'Nigeria', 'Ghana', 'Chile', 'Sweden', 'Peru', 'Egypt', 'Greece', 'Canada']
CODES = [p[:3].upper() for p in PLACES]
CLUBS = ['Hawks', 'Bulls', 'Foxes', 'Bears', 'Lions', 'Eagles', 'Jets', 'Sharks', 'Owls', 'Rams', 'Cobras',
         'Vipers', 'Stars', 'Giants']
FIRST = ['Ace', 'Bo', 'Cruz', 'Dani', 'Eli', 'Fox', 'Gil', 'Hugo', 'Ivo', 'Jay', 'Kai', 'Leo', 'Max', 'Nico',
         'Otto', 'Pele', 'Rui', 'Sam', 'Tito', 'Ugo', 'Vic', 'Wes', 'Xavi', 'Yuri', 'Zico', 'Abel', 'Beto',
         'Cris', 'Dino', 'Enzo', 'Fabi', 'Gus']
FRIENDLY_FLAGS = list(range(16))            # team t of the friendly spinner shows flag t (< 18 match palettes)
VENUE_IDS = [2, 5, 6, 7, 8, 10, 11, 12, 15, 16]  # name / flag index of each venue: the ten with a pitch style (updateMatchSetup)
STAGE_IDS = [5, 10, 2, 12, 8, 11, 7, 6, 15, 16]


def team_data():
    # Players: 16 teams of 16 ids (team t owns t*16 .. t*16+15), sorted by position: 2 goalkeepers,
    # then 5 of position 1, 5 of 2, 4 of 3, so the first player of position >= slot fills each slot.
    players = bytearray()
    for pid in range(256):
        t, k = divmod(pid, 16)
        pos = 0 if k < 2 else 1 if k < 7 else 2 if k < 12 else 3
        rating = 40 + (t * 7 + k * 3) % 50
        skills = [min(99, 20 + (pid * (j + 3) * 7) % 70) for j in range(5)]
        players += bytes([pid % len(FIRST), pos, rating] + skills)
    # Career pool: 16 ids (none is 0, which the squad reads as empty): 3 goalkeepers and 13 outfield.
    pool = bytes([17, 33, 49] + [18, 19, 23, 24, 28, 29, 34, 40, 45, 50, 51, 56, 61])
    stages = b''.join(struct.pack('<BBH', STAGE_IDS[s], 40 + 4 * s, 200 + 150 * s) for s in range(10))
    shop = b''
    for s in range(10):
        for k in range(5):
            pid = 16 * (s + 2) + [1, 3, 8, 13, 14][k]
            shop += struct.pack('<BBH', pid, 0, 400 + 200 * s + 40 * k)
    # Seventy stage teams (7 per stage): name (groups 2/3), rating, a goalkeeper then three outfield.
    teams = b''
    for n in range(70):
        t = n % 16
        teams += bytes([n % len(CLUBS), 45 + (n * 3) % 40, t * 16, t * 16 + 2, t * 16 + 7, t * 16 + 12])
    names = b''.join(struct.pack('<H', len(f)) + f.encode('latin-1') for f in FIRST)
    parts = [bytes(FRIENDLY_FLAGS), bytes(VENUE_IDS), stages, bytes(players), pool, shop, teams]
    offsets, pos = [], 22
    for p in parts:
        offsets.append(pos)
        pos += len(p)
    name_table_at = pos
    name_at = name_table_at + 2 * len(FIRST)
    name_table, n = b'', name_at
    for f in FIRST:
        name_table += struct.pack('<H', n)
        n += 2 + len(f)
    custom_at = name_at + len(names)
    offsets += [name_table_at, custom_at]
    data = b'TD01' + struct.pack('<9H', *offsets) + b''.join(parts) + name_table + names + bytes(24)
    assert len(data) <= 5681
    return data


# ---------------------------------------------------------------- menu strings

# String id -> text in en, fr, de, it, es. Ids the code names: 7 (empty soft-key label), 8/77, 35 no,
# 51 select, 59, 67 yes, 70-76, 79-83, 88-90, 94, 96, 97, 99, 100-107.
S = {
    0: [''] * 5,
    1: ['Play', 'Jouer', 'Spielen', 'Gioca', 'Jugar'],
    2: ['Options', 'Options', 'Optionen', 'Opzioni', 'Opciones'],
    3: ['Help', 'Aide', 'Hilfe', 'Aiuto', 'Ayuda'],
    4: ['About', 'Infos', 'Info', 'Info', 'Info'],
    5: ['More games', 'Plus de jeux', 'Mehr Spiele', 'Altri giochi', 'Más juegos'],
    6: ['Exit', 'Quitter', 'Ende', 'Esci', 'Salir'],
    7: [''] * 5,
    8: ['View your', 'Voir votre', 'Sieh dein', 'Vedi la', 'Mira tu'],
    9: ['Settings', 'Réglages', 'Regeln', 'Regole', 'Reglas'],
    10: ['Sound', 'Son', 'Ton', 'Audio', 'Sonido'],
    11: ['Language', 'Langue', 'Sprache', 'Lingua', 'Idioma'],
    12: ['Reset career', 'Effacer', 'Löschen', 'Cancella', 'Borrar'],
    13: ['Friendly', 'Amical', 'Freundschaft', 'Amichevole', 'Amistoso'],
    14: ['Career', 'Carrière', 'Karriere', 'Carriera', 'Carrera'],
    15: ['Back', 'Retour', 'Zurück', 'Indietro', 'Volver'],
    16: ['Difficulty', 'Niveau', 'Stufe', 'Livello', 'Nivel'],
    17: ['Handicap', 'Handicap', 'Vorgabe', 'Handicap', 'Ventaja'],
    18: ['Goals to win', 'Buts gagnants', 'Tore zum Sieg', 'Gol per vincere', 'Goles para ganar'],
    19: ['Ball', 'Ballon', 'Ball', 'Pallone', 'Balón'],
    20: ['Menu', 'Menu', 'Menü', 'Menù', 'Menú'],
    21: ['Controls', 'Touches', 'Tasten', 'Tasti', 'Teclas'],
    22: ['Tricks', 'Figures', 'Tricks', 'Trucchi', 'Trucos'],
    23: ['Rules', 'Règles', 'Regeln', 'Regole', 'Reglas'],
    24: ['Continue', 'Reprendre', 'Weiter', 'Continua', 'Seguir'],
    25: ['Restart', 'Rejouer', 'Neustart', 'Ricomincia', 'Reiniciar'],
    26: ['Quit match', 'Abandon', 'Aufgeben', 'Abbandona', 'Abandonar'],
    27: ['Leave this match?', 'Quitter le match ?', 'Spiel verlassen?', 'Lasciare la partita?',
         '¿Dejar el partido?'],
    28: ['Wipe the career?', 'Effacer la carrière ?', 'Karriere löschen?', 'Cancellare la carriera?',
         '¿Borrar la carrera?'],
    29: ['Teams', 'Equipes', 'Teams', 'Squadre', 'Equipos'],
    30: ['Home side', 'Domicile', 'Heim', 'Casa', 'Local'],
    31: ['Away side', 'Extérieur', 'Gast', 'Ospiti', 'Visitante'],
    32: ['Sides', 'Camps', 'Seiten', 'Lati', 'Lados'],
    33: ['Venue', 'Terrain', 'Platz', 'Campo', 'Campo'],
    34: ['Start', 'Go', 'Los', 'Via', 'Ya'],
    35: ['No', 'Non', 'Nein', 'No', 'No'],
    36: ['Name', 'Nom', 'Name', 'Nome', 'Nombre'],
    37: ['Skills', 'Talents', 'Werte', 'Abilità', 'Nivel'],
    38: ['Team name', "Nom d'équipe", 'Teamname', 'Nome squadra', 'Nombre equipo'],
    39: ['Squad', 'Effectif', 'Kader', 'Rosa', 'Plantilla'],
    40: ['Stages', 'Etapes', 'Etappen', 'Tappe', 'Etapas'],
    41: ['Stage', 'Etape', 'Etappe', 'Tappa', 'Etapa'],
    42: ['Match', 'Match', 'Spiel', 'Partita', 'Partido'],
    43: ['Team', 'Equipe', 'Team', 'Squadra', 'Equipo'],
    44: ['Tournament', 'Tournoi', 'Turnier', 'Torneo', 'Torneo'],
    45: ['Results', 'Résultats', 'Ergebnis', 'Risultati', 'Resultado'],
    46: ['Points', 'Points', 'Punkte', 'Punti', 'Puntos'],
    47: ['Goals', 'Buts', 'Tore', 'Gol', 'Goles'],
    48: ['Shots', 'Tirs', 'Schüsse', 'Tiri', 'Tiros'],
    49: ['Tackles', 'Tacles', 'Tacklings', 'Contrasti', 'Entradas'],
    50: ['Passes', 'Passes', 'Pässe', 'Passaggi', 'Pases'],
    51: ['Select', 'Choisir', 'Wählen', 'Scegli', 'Elegir'],
    52: ['Moves', 'Gestes', 'Tricks', 'Numeri', 'Jugadas'],
    53: ['Win', 'Victoire', 'Sieg', 'Vittoria', 'Victoria'],
    54: ['Pause', 'Pause', 'Pause', 'Pausa', 'Pausa'],
    55: ['Shop', 'Boutique', 'Laden', 'Negozio', 'Tienda'],
    56: ['Upgrade', 'Progrès', 'Training', 'Allenamento', 'Mejorar'],
    57: ['Open the games site?', 'Ouvrir le site ?', 'Seite öffnen?', 'Aprire il sito?', '¿Abrir la web?'],
    58: ['English', 'English', 'English', 'English', 'English'],
    59: ['Swap player?', 'Changer ?', 'Tauschen?', 'Cambiare?', '¿Cambiar?'],
    60: ['Français', 'Français', 'Français', 'Français', 'Français'],
    61: ['Deutsch', 'Deutsch', 'Deutsch', 'Deutsch', 'Deutsch'],
    62: ['Italiano', 'Italiano', 'Italiano', 'Italiano', 'Italiano'],
    63: ['Español', 'Español', 'Español', 'Español', 'Español'],
    64: ['Language', 'Langue', 'Sprache', 'Lingua', 'Idioma'],
    65: ['Versus', 'Contre', 'Gegen', 'Contro', 'Contra'],
    66: ['Bracket', 'Tableau', 'Turnierbaum', 'Tabellone', 'Cuadro'],
    67: ['Yes', 'Oui', 'Ja', 'Sì', 'Sí'],
    68: ['Well done', 'Bravo', 'Super', 'Bravo', 'Bien'],
    69: ['Champion', 'Champion', 'Meister', 'Campione', 'Campeón'],
    70: ['Wins ', 'Victoires ', 'Siege ', 'Vinte ', 'Ganados '],
    71: ['Cash ', 'Argent ', 'Geld ', 'Soldi ', 'Dinero '],
    72: ['Min ', 'Min ', 'Min ', 'Min ', 'Mín '],
    73: ['Cost ', 'Coût ', 'Kosten ', 'Costo ', 'Coste '],
    74: ['Next', 'Suivant', 'Gegner', 'Prossimo', 'Rival'],
    75: ['Win to move', 'Gagnez pour', 'Gewinne und', 'Vinci per', 'Gana para'],
    76: ['up the stage', 'avancer', 'steig auf', 'salire', 'avanzar'],
    77: ['squad', 'effectif', 'Kader an', 'rosa', 'plantilla'],
    78: ['Help', 'Aide', 'Hilfe', 'Aiuto', 'Ayuda'],
    79: ['Not enough', 'Pas assez', 'Zu wenig', 'Soldi', 'No hay'],
    80: ['cash', "d'argent", 'Geld', 'scarsi', 'dinero'],
    81: ['Your team', 'Votre équipe', 'Dein Team', 'Tua squadra', 'Tu equipo'],
    82: ['Squad rating', 'Niveau', 'Kader zu', 'Rosa', 'Plantilla'],
    83: ['too low', 'trop faible', 'schwach', 'debole', 'floja'],
    84: ['Reset', 'Effacer', 'Löschen', 'Cancella', 'Borrar'],
    85: ['More', 'Plus', 'Mehr', 'Altro', 'Más'],
    86: ['Quit', 'Quitter', 'Ende', 'Esci', 'Salir'],
    87: ['Pick a language', 'Choisir la langue', 'Sprache wählen', 'Scegli la lingua', 'Elige idioma'],
    88: ['Total', 'Total', 'Summe', 'Totale', 'Total'],
    89: ['Keep squad?', 'Garder ?', 'Behalten?', 'Tenere?', '¿Vale?'],
    90: ['Pay', 'Payer', 'Zahlen', 'Paga', 'Pagar'],
    91: ['Continue', 'Suite', 'Weiter', 'Avanti', 'Seguir'],
    92: ['Stage won', 'Etape gagnée', 'Etappe gewonnen', 'Tappa vinta', 'Etapa ganada'],
    93: ['All won', 'Tout gagné', 'Alles gewonnen', 'Tutto vinto', 'Todo ganado'],
    94: ['MMMMMM', 'MMMMMM', 'MMMMMM', 'MMMMMM', 'MMMMMM'],
    95: ['Sides', 'Camps', 'Seiten', 'Lati', 'Lados'],
    96: ['Players', 'Joueurs', 'Spieler', 'Giocatori', 'Jugadores'],
    97: ['Owned', 'Acquis', 'Dein', 'Tuo', 'Tuyo'],
    98: ['Team menu', 'Equipe', 'Team', 'Squadra', 'Equipo'],
    99: ['Cheat on', 'Astuce', 'Cheat an', 'Trucco', 'Truco'],
    100: ['Tournament', 'Tournoi', 'Turnier', 'Torneo', 'Torneo'],
    101: ['won', 'gagné', 'gewonnen', 'vinto', 'ganado'],
    102: ['Quarter', 'Quart', 'Viertel', 'Quarti', 'Cuartos'],
    103: ['final', 'de finale', 'finale', 'di finale', 'de final'],
    104: ['Semi', 'Demi', 'Halb', 'Semi', 'Semi'],
    105: ['final', 'finale', 'finale', 'finale', 'final'],
    106: ['The', 'La', 'Das', 'La', 'La'],
    107: ['final', 'finale', 'Finale', 'finale', 'final'],
    # Text pages (type 1 slots, wrapped to the panel).
    110: ['Arrows or 2/4/6/8 move. 5 or 0 passes or shoots: hold to charge, release to kick. '
          'Without the ball 5 tackles or switches player. * and # do tricks. Right soft key pauses.',
          'Flèches ou 2/4/6/8 : bouger. 5 ou 0 : passe ou tir, tenir pour charger. Sans ballon : tacle. '
          '* et # : figures. Touche droite : pause.',
          'Pfeile oder 2/4/6/8 laufen. 5 oder 0 passt oder schiesst, halten lädt auf. Ohne Ball: Tackling. '
          '* und #: Tricks. Rechte Taste: Pause.',
          'Frecce o 2/4/6/8 muovono. 5 o 0 passa o tira, tieni premuto per caricare. Senza palla: '
          'contrasto. * e #: trucchi. Tasto destro: pausa.',
          'Flechas o 2/4/6/8 mueven. 5 o 0 pasa o tira, mantén para cargar. Sin balón: entrada. '
          '* y #: trucos. Tecla derecha: pausa.'],
    111: ['Tricks fill the meter. When it is full the gamebreaker slows the game down for you.',
          'Les figures remplissent la jauge. Pleine, elle ralentit le jeu pour vous.',
          'Tricks füllen die Leiste. Ist sie voll, läuft das Spiel für dich langsamer.',
          'I trucchi riempiono la barra. Piena, rallenta il gioco per te.',
          'Los trucos llenan la barra. Llena, el juego va más lento para ti.'],
    112: ['Four a side. The first side to reach the goal target wins. Set the target in Settings.',
          'Quatre contre quatre. Le premier au nombre de buts gagne.',
          'Vier gegen vier. Wer zuerst die Torzahl erreicht, gewinnt.',
          'Quattro contro quattro. Vince chi arriva prima ai gol stabiliti.',
          'Cuatro contra cuatro. Gana quien llega antes a los goles fijados.'],
    113: ['Make a player, pick a squad, win stage matches for cash, buy players and enter tournaments.',
          'Créez un joueur, formez une équipe, gagnez des matchs, achetez des joueurs.',
          'Spieler bauen, Kader wählen, Spiele gewinnen, Spieler kaufen, Turniere spielen.',
          'Crea un giocatore, scegli la rosa, vinci partite, compra giocatori.',
          'Crea un jugador, elige plantilla, gana partidos, compra jugadores.'],
    114: ['Street football. Version $VERSION$', 'Football de rue. Version $VERSION$',
          'Strassenfussball. Version $VERSION$', 'Calcio di strada. Versione $VERSION$',
          'Fútbol callejero. Versión $VERSION$'],
    115: ['More games are waiting for you online.', "D'autres jeux vous attendent en ligne.",
          'Mehr Spiele warten online auf dich.', 'Altri giochi ti aspettano online.',
          'Más juegos te esperan en la red.'],
    116: ['You won the tournament and opened the next stage.', 'Tournoi gagné, étape suivante ouverte.',
          'Turnier gewonnen, nächste Etappe offen.', 'Torneo vinto, nuova tappa aperta.',
          'Torneo ganado, nueva etapa abierta.'],
    117: ['You won every tournament. You are the champion!', 'Tous les tournois gagnés. Champion !',
          'Alle Turniere gewonnen. Meister!', 'Tutti i tornei vinti. Campione!',
          'Todos los torneos ganados. ¡Campeón!'],
    118: ['Nothing here yet.', 'Rien pour le moment.', 'Noch nichts hier.', 'Niente per ora.',
          'Nada por ahora.'],
}
for i in range(120):
    S.setdefault(i, [''] * 5)

POSITIONS = [['GK', 'DEF', 'MID', 'ATT'], ['G', 'DEF', 'MIL', 'ATT'], ['TW', 'ABW', 'MIT', 'ANG'],
             ['POR', 'DIF', 'CEN', 'ATT'], ['POR', 'DEF', 'MED', 'DEL']]
SKILLS = [['Pace', 'Power', 'Control', 'Tricks', 'Defence'], ['Vitesse', 'Force', 'Contrôle', 'Figures', 'Défense'],
          ['Tempo', 'Kraft', 'Technik', 'Tricks', 'Abwehr'], ['Velocità', 'Forza', 'Tecnica', 'Trucchi', 'Difesa'],
          ['Ritmo', 'Fuerza', 'Control', 'Trucos', 'Defensa']]
ONOFF = [['Off', 'On'], ['Non', 'Oui'], ['Aus', 'An'], ['No', 'Sì'], ['No', 'Sí']]
LEVELS = [['Easy', 'Normal', 'Hard'], ['Facile', 'Normal', 'Dur'], ['Leicht', 'Normal', 'Schwer'],
          ['Facile', 'Normale', 'Difficile'], ['Fácil', 'Normal', 'Difícil']]
HOME_AWAY = [['Home', 'Away', 'Even'], ['Dom', 'Ext', 'Egal'], ['Heim', 'Gast', 'Gleich'], ['Casa', 'Ospiti', 'Pari'],
             ['Casa', 'Fuera', 'Igual']]
BALLS = [['White', 'Orange', 'Black'], ['Blanc', 'Orange', 'Noir'], ['Weiss', 'Orange', 'Schwarz'],
         ['Bianco', 'Arancio', 'Nero'], ['Blanco', 'Naranja', 'Negro']]
MESSAGES = [['Goal!', 'Save!', 'Tackle!', 'Foul!', 'Out!', 'Trick!', '', 'Nice pass!', 'Shot!', 'Steal!',
             'Gamebreaker!']] * 5
CAPTIONS = [['Kick off', 'Goal', 'Half', 'Full', 'Replay', 'Paused', 'Ready', 'Game over', 'Gamebreaker']] * 5
LOADING = ['Loading', 'Chargement', 'Laden', 'Caricamento', 'Cargando']
VENUES = ['Beach court', 'Car park', 'Rooftop', 'Backyard', 'Old dock', 'Subway', 'Market', 'Church yard', 'Cage',
          'Harbour', 'Alley', 'Bridge', 'Plaza', 'Campus', 'Station', 'Hill top', 'Desert', 'Ruins', 'Ice rink']


def groups(li):
    """String groups (table 1) of language li; index = group id."""
    g = {
        0: CLUBS[:8], 1: CLUBS[:8], 2: CLUBS, 3: CLUBS, 4: PLACES, 5: CODES, 6: VENUES,
        7: [p + ' Cup' for p in PLACES], 8: POSITIONS[li], 9: SKILLS[li],
        14: MESSAGES[li], 15: CAPTIONS[li], 17: LOADING,
        18: ONOFF[li], 19: LEVELS[li],
        20: ['%s %d' % (HOME_AWAY[li][0], 5 - k) for k in range(5)] + [HOME_AWAY[li][2]]
            + ['%s %d' % (HOME_AWAY[li][1], k) for k in range(1, 6)],
        21: [str(k) for k in range(11)], 22: BALLS[li], 23: HOME_AWAY[li][:2],
        24: [PLACES[v] for v in VENUE_IDS], 25: [PLACES[s] for s in STAGE_IDS],
    }
    return [g.get(k, ['-']) for k in range(26)]


# ---------------------------------------------------------------- layouts (table 4)

NONE, CENTRE = 0x80000000, 0x01000000
WHITE, DARK = 0xffffff, 0x080808


def panel(x, y, w, h, font=0, anchor=17, style=NONE, colour=WHITE, selected=DARK):
    return struct.pack('<III', style, colour, selected) + bytes([anchor, font, x, y, w, h])


TITLE = panel(0, 4, 128, 16, font=2)
LAYOUTS = [
    [TITLE, panel(12, 26, 104, 120, style=NONE | CENTRE)],                      # 0 title and list
    [TITLE, panel(6, 28, 116, 118, anchor=20)],                                  # 1 title and text page
    [panel(4, 4, 120, 144, anchor=20)],                                          # 2 one full panel
    [TITLE, panel(6, 24, 116, 124)],                                             # 3 title and body
    [TITLE, panel(6, 24, 116, 96), panel(44, 124, 60, 20, anchor=20)],           # 4 body and spinner row
    [TITLE, panel(8, 24, 112, 124)],                                             # 5 stage hub
    [TITLE, panel(6, 28, 116, 60, anchor=20), panel(16, 92, 96, 50, style=NONE | CENTRE)],  # 6 question
    [TITLE, panel(12, 26, 104, 100, style=NONE | CENTRE), panel(0, 50, 128, 50)],  # 7 pause with overlay
    [TITLE, panel(6, 24, 116, 124, anchor=20)],                                  # 8 statistics rows
    [TITLE, panel(24, 26, 92, 120, anchor=20, style=NONE | CENTRE)],             # 9 list with spinners
]

# ---------------------------------------------------------------- screens (table 2)
# Item kinds: 0 plain (runs its action id), 3 link (byte 2 the target screen), 4 spinner (value on a
# second line, byte 2 the string group), 9 spinner on the same line. Soft keys: (label, action,
# target, id); action 3 links, 8 runs the selected item, any other value >= 0 runs the id; None = no key.
SELECT = (51, 8, 0, 0)


def back(target):
    return (15, 3, target, 0)


def screen(layout, slots, items, focus, left=None, right=None):
    """slots: per panel a list of (string, type, id); items: (string, kind, group or target, id)."""
    return dict(layout=layout, slots=slots, items=items, focus=focus, left=left, right=right)


def title(sid, *more):
    return [[(sid, 0, 0)]] + [list(m) for m in more]


def text_page(sid, body, ret):
    return screen(1, title(sid, [(body, 1, 0)]), [], 1, None, back(ret))


def question(sid, body, yes, no):
    return screen(6, title(sid, [(body, 1, 0)], []), [(67, 3, yes[0], yes[1]), (35, 3, no, 0)], 2, SELECT)


LANG_ITEMS = [(58, 0, 0, 4), (60, 0, 0, 5), (61, 0, 0, 6), (62, 0, 0, 7), (63, 0, 0, 8)]
SCREENS = {
    0: screen(0, title(20, []), [(1, 3, 9, 0), (2, 3, 1, 0), (3, 3, 10, 0), (4, 3, 11, 0), (5, 3, 12, 1),
                                 (6, 0, 0, 13)], 1, SELECT),
    1: screen(9, title(2, []), [(9, 3, 4, 0), (12, 3, 7, 0), (10, 4, 18, 3), (11, 3, 3, 0)], 1, SELECT, back(0)),
    2: screen(0, title(87, []), LANG_ITEMS, 1, SELECT),
    3: screen(0, title(64, []), LANG_ITEMS, 1, SELECT, back(1)),
    4: screen(9, title(9, []), [(16, 4, 19, 0), (17, 4, 20, 0), (18, 4, 21, 0), (19, 4, 22, 0)], 1, None, back(1)),
    5: text_page(78, 118, 0),
    6: question(5, 57, (0, 13), 0),
    7: question(84, 28, (1, 14), 1),
    8: question(26, 27, (9, 15), 44),
    9: screen(0, title(1, []), [(13, 3, 17, 0), (14, 3, 27, 0)], 1, SELECT, back(0)),
    10: screen(0, title(3, []), [(21, 3, 13, 0), (22, 3, 14, 0), (23, 3, 15, 0), (14, 3, 16, 0)], 1, SELECT,
               back(0)),
    11: text_page(4, 114, 0),
    12: text_page(5, 115, 0),
    13: text_page(21, 110, 10),
    14: text_page(22, 111, 10),
    15: text_page(23, 112, 10),
    16: text_page(14, 113, 10),
    17: screen(3, title(29, []), [(0, 0, 0, 16), (0, 0, 0, 17)], 1, (51, 3, 18, 0), back(9)),
    18: screen(3, title(30, [(0, 2, 18)]), [], 1, (51, 3, 19, 0), back(17)),
    19: screen(3, title(31, [(0, 2, 19)]), [], 1, (51, 3, 20, 0), back(18)),
    20: screen(4, title(32, [(0, 2, 21)], []), [(0, 9, 23, 20)], 2, (51, 3, 21, 20), back(19)),
    21: screen(3, title(33, []), [(0, 9, 24, 22)], 1, (51, 3, 22, 22), back(20)),
    22: screen(3, title(65, [(0, 2, 24)]), [], 1, (34, 0, 0, 23), back(21)),
    23: screen(3, title(36, [(0, 2, 25)]), [], 1, (51, 3, 24, 0), back(9)),
    24: screen(3, title(37, [(0, 2, 26)]), [], 1, (51, 3, 25, 0), back(23)),
    25: screen(3, title(38, [(0, 2, 27)]), [], 1, (51, 3, 26, 0), back(24)),
    26: screen(3, title(39, [(0, 2, 29)]), [], 1, (51, 3, 27, 28), back(25)),
    27: screen(3, title(40, []), [(0, 9, 25, 30)], 1, (51, -1, 0, 0), back(9)),
    28: screen(5, title(41, []), [(42, 3, 35, 31), (43, 3, 30, 32), (44, 3, 28, 33)], 1, SELECT, back(27)),
    29: text_page(78, 118, 0),
    30: screen(0, title(98, []), [(39, 3, 32, 0), (55, 3, 33, 0), (56, 3, 31, 0)], 1, SELECT, back(28)),
    31: screen(3, title(56, [(0, 2, 35)]), [], 1, (51, 3, 30, 34), back(30)),
    32: screen(2, [[(0, 2, 36)]], [], 0, None, back(30)),
    33: screen(3, title(55, [(0, 2, 37)]), [], 1, (51, 3, 34, 0), back(30)),
    34: screen(2, [[(0, 2, 38)]], [], 0, (51, -1, 0, 0), back(33)),
    35: screen(3, title(42, [(0, 2, 18)]), [], 1, (51, 3, 36, 0), back(28)),
    36: screen(3, title(65, [(0, 2, 24)]), [], 1, (34, 0, 0, 23), back(35)),
    37: screen(3, title(44, [(0, 2, 18)]), [], 1, (51, 3, 39, 0), back(28)),
    38: text_page(78, 118, 28),
    39: screen(2, [[(0, 2, 40)]], [], 0, (34, 0, 0, 23), back(37)),
    40: screen(1, title(92, [(116, 1, 0)]), [], 1, (91, 3, 28, 0)),
    41: screen(1, title(93, [(117, 1, 0)]), [], 1, (91, 3, 28, 0)),
    42: screen(8, title(45, [(47, 0, 42), (48, 0, 43), (49, 0, 44), (50, 0, 45), (52, 0, 46)]), [], 1,
                (91, 3, 9, 0)),
    43: screen(8, title(46, [(47, 0, 47), (49, 0, 48), (50, 0, 49), (52, 0, 50), (53, 0, 51)]), [], 1,
                (91, 3, 28, 0)),
    44: screen(7, title(54, [], [(0, 2, 54)]), [(24, 0, 0, 52), (25, 0, 0, 53), (3, 3, 10, 0), (26, 3, 8, 0)], 1,
               SELECT),
}


def soft(key):
    return bytes([255, 255, 0, 0]) if key is None else struct.pack('<bbbB', *key)


def screen_record(s):
    slots = [sl for p in s['slots'] for sl in p]
    counts = [len(p) for p in s['slots']] + [0] * (4 - len(s['slots']))
    head = bytes([len(slots), len(s['items']), s['layout'], s['focus'], 0, 0] + counts)
    body = b''.join(bytes([sid, kind, 0, ident]) for sid, kind, ident in slots)
    body += b''.join(bytes([sid, kind, target, ident]) for sid, kind, target, ident in s['items'])
    return head + soft(s['left']) + soft(s['right']) + body


def entry(text):
    data = text.encode('latin-1')
    return struct.pack('<H', len(data)) + data


def menu_blob(li):
    out = bytearray(4 + 8 * 4)

    def table(items):
        """Appends a table (int count, int offset per entry) and its entries; returns its offset."""
        at = len(out)
        out.extend(bytes(4 + 4 * len(items)))
        struct.pack_into('<I', out, at, len(items))
        for k, item in enumerate(items):
            struct.pack_into('<I', out, at + 4 + 4 * k, len(out))
            out.extend(item)
        return at

    t0 = table([entry(S[i][li]) for i in range(len(S))])
    group_at = len(out)
    gs = groups(li)
    out.extend(bytes(4 + 4 * len(gs)))
    struct.pack_into('<I', out, group_at, len(gs))
    for k, g in enumerate(gs):
        struct.pack_into('<I', out, group_at + 4 + 4 * k, table([entry(t) for t in g]))
    t2 = table([screen_record(SCREENS[i]) for i in range(45)])
    # Layout header: flags 0 (wrapping lists, highlighted selection), slot scroll step 1, no panel that
    # scrolls by slots (255: the titles must not scroll away), one spare byte.
    t4 = table([struct.pack('<I', len(p)) + bytes([0, 1, 255, 0]) + b''.join(p) for p in LAYOUTS])
    struct.pack_into('<I', out, 0, 4)
    for k, (ident, at) in enumerate([(0, t0), (1, group_at), (2, t2), (4, t4)]):
        struct.pack_into('<II', out, 4 + 8 * k, ident, at)
    return bytes(out)


def midi():
    """A format-0 MIDI file: a short rising phrase on one channel."""
    events = b'\x00\xc0\x00'
    for note in [60, 64, 67, 72, 67, 64, 60]:
        events += bytes([0x00, 0x90, note, 0x60, 0x30, 0x80, note, 0x00])
    events += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


def main():
    sizes = [10896, 11820, 11528, 11660, 11684]
    for li, lang in enumerate(LANGS):
        blob = menu_blob(li)
        assert len(blob) <= sizes[li], (lang, len(blob))
        write('menu_%s.bin' % lang, blob)
    write_fonts()
    write_images()
    write('td.bin', team_data())
    write('music.mid', midi())


if __name__ == '__main__':
    main()
