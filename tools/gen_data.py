# Writes the game's jar resources i, l, p, s, g0..g8, b0..b5 into src/main/resources/:
# index tables, menu labels, placeholder art, silent sounds, piece shapes and levels of both modes.
# Run from the project root: python3 tools/gen_data.py
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def shorts(v): return struct.pack('>%dh' % len(v), *v)
def ints(v): return struct.pack('>%di' % len(v), *v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- labels (4 groups)
LABELS = [
    # group 0: always loaded (in-game menu, dialogs, loading, game soft keys)
    'Magic Inlay', 'Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On', 'Off',
    'Main menu', 'Options', 'Volume', 'Resume game', 'Help',
    '\026How to play\n\024Take pieces from the belt at the bottom and inlay them into the pictures. '
    'Light and dark squares must match. In Colour mode two triangles fill one square. '
    'If the belt fills up you lose a life.\n\n\026Keys\n\0242 4 6 8\025Move\n\0245\025Take / inlay\n'
    '\0241 3\025Turn piece\n\024#\025Drop in bin\n\024*\025Use tool\n\0240\025Belt / board\n\n'
    '\026Tools\n\024The tray tool blasts a piece off the belt. The board tool fills one square. '
    'Select them left of the belt.',
    'Pause', 'Loading', 'Start a new game? The saved game will be lost.', 'Tutorial',
    'Back to tutorial', 'Skip tutorial', 'Restart tutorial',
    '', '', '', '', '', '', '', '', '', '', '', '', '',
    'Classic', 'Colour', 'OK', 'Delete', 'Next', '', 'OK', '-----',
    # group 1: title
    'Enable sound', 'Menu', '',
    # group 2: main menu and new-game set-up
    '\026Version 1.0', 'Start game', 'Continue', 'New game', 'High scores', 'About',
    '\026Magic Inlay\n\024A puzzle game: fit the pieces from the conveyor belt into the pictures '
    'before the belt fills up. 14 levels in two modes.',
    'Reset high scores', 'Game mode', 'Difficulty', 'Level', 'Ready', 'Main menu', '\024%1. %2\025%3',
    'Easy', 'Normal', 'Hard', 'Tip %1: turn pieces early', 'Tip %1: use the bin',
    # group 3: game (tutorial steps 0..15 and 17..30, praise, soft keys, banners, name entry)
    'Welcome to Magic Inlay! Fill each picture with pieces from the belt.',
    'Press 5 to go on. 2 and 8 scroll a long text.',
    'Pictures are made of squares: light and dark ones in Classic mode, whole and half ones in Colour mode.',
    'This is the board. The pictures to fill appear here.',
    'Pieces must match the picture: light on light, dark on dark, half squares on half squares.',
    'Move the cursor over the board with 2, 4, 6 and 8. Press 5 when you are ready.',
    'This is the belt. Pieces arrive here. If it fills up you lose a life (not on Easy).',
    'Pieces come in from the right and pile up at the left end of the belt.',
    'Let us take a piece.',
    'Choose a piece with 4 and 6 and press 5 to take it.',
    'Turn the piece with 1 and 3. Turn it twice.',
    'Move it onto the picture with 2 4 6 8 and press 5 to inlay it. It must match the squares below.',
    'That was not on the picture. Move the piece onto the picture and try again.',
    'This is the bin. A piece dropped beside the pictures goes here.',
    'While the bin is busy you cannot drop another piece.',
    'Take another piece, then press # to drop it in the bin.',
    'This is the tray tool. It blasts a piece off the belt.',
    'You win tools with pieces that carry a star and with some pictures.',
    'Choose the tray tool left of the belt, press 5, then pick a piece and press 5 to blast it.',
    'This is the board tool. It fills one square of a picture.',
    'Use it for the small gaps no piece can fill.',
    'Choose the board tool, press 5, move onto an empty square and press 5.',
    'That is all you need! Press Play to start, or Next to learn more.',
    'These are your lives. A full belt costs a life.',
    'This is your score. Bigger pieces score more.',
    'This is the level you are playing.',
    'A box on the belt hides a piece. You see it when you take it.',
    'A piece with a star gives you tools when you inlay it.',
    'A sign beside a picture is a bonus you get when you complete it.',
    'Good luck!',
    'Good!', 'Nice turn!', 'Perfect fit!', 'Into the bin!', 'Boom!', 'Filled!',
    'Play', 'Next',
    'Get ready!', 'Picture done!', 'Level complete!', 'Belt full! Life lost', 'Game over',
    'Well done! Easy mode ends here. Play Normal or Hard to reach all 14 levels.',
    'All levels done!', 'New high score!', 'Enter your name:',
]
GROUPS = [0, 45, 48, 67, 114]

# ---------------------------------------------------------------- menu (pages, entries)
PAGES = {  # page: (type, title label, ...)  type 0 list of entries, 1 text (1 label / 2 score table), 2 set-up
    0: (0, 60, 6, 0, 1, 2, 3, 4, 6), 1: (0, 12, 1, 8), 2: (0, 17, 6, 10, 15, 16, 2, 3, 11),
    3: (1, 53, 1, 54), 4: (1, 15, 1, 16), 5: (0, 52, 3, 17, 18, 7), 6: (1, 37, 2, 0), 7: (1, 38, 2, 1),
    14: (2, 56), 15: (2, 57), 16: (2, 58), 17: (2, 59),
}
PAGE_ALIAS = {18: 5}  # after a game: the high-score list
ENTRIES = [  # kind (1 page, 2 system, 3 game command, 5 volume), value, state (0 on, 2 hidden), label
    (3, 0, 2, 50), (3, 0, 0, 51), (1, 1, 0, 12), (1, 4, 0, 15), (1, 5, 0, 52), (2, 1, 0, 7), (1, 3, 0, 53),
    (2, 1, 0, 55), (5, 0, 0, 13), (2, 1, 2, 45), (2, 0, 0, 14), (3, 1, 0, 11), (2, 0, 2, 5), (2, 0, 2, 1),
    (2, 0, 2, 2), (3, 1, 2, 22), (3, 1, 2, 23), (1, 6, 0, 37), (1, 7, 0, 38),
] + [(0, 0, 2, 0)] * 5

UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK, CLR = 49, 48, 47, 46, 45, 44, 43, 42
D = [98 + d for d in range(10)]  # digit keys '0'..'9' (+50)
KEYS = [UP, D[2], DOWN, D[8], FIRE, D[5], LSK, FIRE, FIRE, D[5], LSK, RSK, CLR, RIGHT, D[6], LEFT, D[4],
        RSK, CLR, LEFT, D[4], RIGHT, D[6], UP, D[2], DOWN, D[8], FIRE, D[5], D[1], D[7], D[3], D[9]]

# ---------------------------------------------------------------- palette (index 0 = transparent)
PAL = [0, 0xFFFFFF, 0x000000, 0x999999, 0x555555, 0xCC2222, 0xFF8811, 0xFFDD33, 0x33AA33, 0x116622,
       0x33CCCC, 0x3366DD, 0x223377, 0xAA44CC, 0xFF77AA, 0x775533, 0x443322, 0xDDDDCC, 0x999988]
WHITE, BLACK, GREY, DGREY, RED, ORANGE, YELLOW, GREEN, DGREEN, CYAN, BLUE, NAVY, PURPLE, PINK, BROWN, \
    DBROWN, LIGHT, DARK = range(1, 19)
PIECE_RGB = [0xE04040, 0xE09020, 0xD0D030, 0x40C040, 0x30B0B0, 0x4070E0, 0x9050D0, 0xE060A0, 0xA07040,
             0x60A0A0, 0xC0C080, 0x8080E0, 0xE0A080]
PC = len(PAL)  # piece colour c: index PC+2c, its light shade PC+2c+1
for rgb in PIECE_RGB:
    PAL += [rgb, ((rgb >> 1) & 0x7F7F7F) + 0x808080]

# ---------------------------------------------------------------- piece shapes
# plain: checkered pieces; a rotation is a quarter turn, the checker phase is the colour of the box's top-left
PLAIN = ['X', 'XX', 'XXX', 'XX/X.', 'XX/XX', 'XXX/.X.', '.XX/XX.', 'XXX/X..', 'XXXX']
# colour: # square; triangle named by its right-angle corner: L lower-left, F upper-left, 7 upper-right, J lower-right
COLOUR = ['L', '#', '##', 'L./#L', '#./##', '###', '##/##', '#L', 'J#F', 'JL/7F', 'J#L', '7L', '##/#F']
TRI = {'.': 0, 'X': 1, '#': 1, 'L': 2, 'F': 3, '7': 4, 'J': 5}
SCORES = ([0, 0, 5, 10, 15, 15, 20, 25, 25, 25, 25], [0, 0, 3, 5, 10, 8, 15, 15, 20, 10, 15, 20, 15, 5, 20])


def grid(s): return [[TRI[ch] for ch in row] for row in s.split('/')]


def turns(cells):  # cells {(r, c): (type, colour)} -> its distinct quarter turns, each moved to the top-left
    out = []
    for _ in range(4):
        r0, c0 = min(r for r, c in cells), min(c for r, c in cells)
        norm = {(r - r0, c - c0): v for (r, c), v in cells.items()}
        if norm not in out:
            out.append(norm)
        h = max(r for r, c in cells) + 1
        cells = {(c, h - 1 - r): (t if t < 2 else 2 + (t - 1) % 4, k) for (r, c), (t, k) in cells.items()}
    return out


def shapes(colour):
    res = []
    for i, s in enumerate(COLOUR if colour else PLAIN):
        g = grid(s)
        cells = {(r, c): (t, 0 if colour else (r + c) & 1) for r, row in enumerate(g) for c, t in enumerate(row) if t}
        rots = turns(cells)
        if not colour and i == 0:  # the board tool's cell: rotation 1 odd, rotation 2 even squares
            rots = [{(0, 0): (1, 1)}, {(0, 0): (1, 0)}]
        w = max(c for r in rots for _, c in r) + 1
        h = max(r for r in rots for r, _ in r) + 1
        res.append(dict(id=2 + i, rots=rots, w=w, h=h, size=len(g[0])))
    return res


def phase(rot):  # plain: checker parity of the box's top-left square, from the key square's colour
    r, c = min(rot)
    return (rot[(r, c)][1] - r - c) & 1


def shape_block(colour):
    out = []
    for sh in shapes(colour):
        rots, w, h = sh['rots'], sh['w'], sh['h']
        keys = [min(r) for r in rots]
        out += [len(rots), w, h, sh['size']]
        for kr, kc in keys:
            out += [-kc, -kr]
        if not colour:
            out += [phase(r) for r in rots]
        for rot, key in zip(rots, keys):
            for y in range(h):
                for x in range(w):
                    t = rot.get((y, x), (0, 0))[0]
                    v = (t << 28 if colour else 1) if t else 0
                    out.append(sh['id'] | (v if colour else 0) if (y, x) == key else v)
    return out


# ---------------------------------------------------------------- pictures and levels
PICS = {  # plain: X open square; colour: # square, L F 7 J open triangle (see COLOUR)
    'block': 'XXXX/XXXX/XXXX', 'bar': 'XXXXXX/XXXXXX', 'ring': 'XXXX/X..X/X..X/XXXX',
    'plus': '.XX./XXXX/XXXX/.XX.', 'stairs': 'X.../XX../XXX./XXXX', 'arch': 'XXXXXX/XXXXXX/XX..XX/XX..XX',
    'star': '..X../.XXX./XXXXX/.XXX./..X..', 'cross': '..XX../..XX../XXXXXX/XXXXXX/..XX../..XX..',
    'heart': '.XX.XX./XXXXXXX/XXXXXXX/.XXXXX./..XXX../...X...',
    'cup': 'XXXXXX/XXXXXX/XXXXXX/.XXXX./..XX../.XXXX.',
    'house': '...X.../..XXX../.XXXXX./XXXXXXX/.XXXXX./.XX.XX./.XX.XX.',
    'fish': '..XXX...X/.XXXXX.XX/XXXXXXXXX/.XXXXX.XX/..XXX...X',
    'tree': '...X.../..XXX../.XXXXX./..XXX../.XXXXX./XXXXXXX/...X.../..XXX..',
    'key': 'XXX....../X.XXXXXXX/XXX...X.X', 'cat': 'X...X/XX.XX/XXXXX/X.X.X/XXXXX/.XXX.',
    'boat': '...X..../...XX.../...XXX../...XXXX./XXXXXXXX/.XXXXXX.',
    'mushroom': '.XXXX./XXXXXX/XXXXXX/..XX../..XX..', 'ufo': '..XX../.XXXX./XXXXXX/.X..X.',
    'big': 'XXXXXXXXXX/XXXXXXXXXX/XXXXXXXXXX/XXXXXXXXXX/XXXXXXXXXX/XXXXXXXXXX',
    'square': '###/###/###', 'wide': '####/####', 'diamond': '.JL./J##L/7##F/.7F.',
    'slope': 'L.../#L../##L./###L', 'house2': '.JL./J##L/####/##.#/##.#',
    'boat2': '..#L../..##L./######/7####F/.7##F.', 'heart2': 'J#LJ#L/######/7####F/.7##F./..7F..',
    'tree2': '.JL./J##L/.##./J##L/.##.', 'arrow': '.JL./J##L/.##./.##.', 'cup2': '#####/7###F/.7#F./.###.',
    'fish2': 'J#L..J/######/7#F..7', 'zigzag': 'L.L./#L#L/####', 'bowtie': 'L..J/#LJ#/#7F#/F..7',
    'gem': 'J##L/7##F/.7F.', 'flag': '#L../##L./#.../#...', 'big2': '######/######/######/######',
}
#          weights of shapes 2..        spawn  travel  bin  bonus% lock% coin% attack theme  pictures
PLAIN_LEVELS = [
    ('10 30 30 30 0 0 0 0 0', 4000, 12000, 1500, 20, 0, 10, -1, 1, 'big heart'),  # tutorial
    ('10 35 30 25 0 0 0 0 0', 4500, 12000, 1500, 30, 0, 10, -1, 1, 'block bar ring'),
    ('8 25 25 22 20 0 0 0 0', 4400, 12000, 1500, 30, 0, 10, -1, 1, 'plus stairs block arch'),
    ('6 20 20 20 14 10 10 0 0', 4300, 11500, 1500, 30, 5, 10, -1, 2, 'heart star ring cup'),
    ('6 16 16 16 14 12 10 10 0', 4200, 11000, 1500, 35, 5, 15, -1, 2, 'house cross plus mushroom'),
    ('5 15 15 15 10 10 10 10 10', 4100, 11000, 1500, 35, 5, 15, -1, 3, 'fish arch star ufo'),
    ('5 15 14 14 10 10 10 12 10', 4000, 10500, 1500, 35, 10, 15, -1, 3, 'tree cup key heart'),
    ('5 12 12 12 12 12 12 12 11', 3900, 10000, 1500, 40, 10, 15, -1, 4, 'cat boat stairs cross mushroom'),
    ('4 12 12 12 12 12 12 12 12', 3800, 10000, 1500, 40, 10, 15, -1, 4, 'house fish ring ufo star'),
    ('4 12 12 12 12 12 12 12 12', 3600, 9500, 1500, 40, 15, 15, 4, 5, 'heart key plus arch block'),
    ('4 10 12 12 12 12 12 14 12', 3500, 9500, 1500, 40, 15, 20, 4, 5, 'tree cat cup star ufo'),
    ('4 10 10 12 12 14 12 14 12', 3400, 9000, 1500, 45, 15, 20, 4, 1, 'boat house cross mushroom bar'),
    ('4 10 10 12 12 14 12 14 12', 3200, 9000, 1500, 45, 20, 20, 4, 2, 'fish heart key arch plus star'),
    ('4 10 10 12 12 14 12 14 12', 3000, 8500, 1500, 45, 20, 20, 5, 3, 'tree cat boat cup ring ufo'),
    ('4 10 10 12 12 14 12 14 12', 2800, 8000, 1500, 50, 20, 20, 5, 4, 'house fish heart cross mushroom key'),
]
COLOUR_LEVELS = [
    ('20 30 0 20 15 15 0 0 0 0 0 0 0', 4500, 12000, 1500, 20, 0, 10, -1, 1, 'big2 diamond'),  # tutorial
    ('20 30 20 15 15 0 0 0 0 0 0 0 0', 5000, 12000, 1500, 30, 0, 10, -1, 1, 'square slope wide'),
    ('15 25 15 15 15 15 0 0 0 0 0 0 0', 4900, 12000, 1500, 30, 0, 10, -1, 1, 'diamond wide house2 zigzag'),
    ('14 20 12 12 12 10 10 10 0 0 0 0 0', 4800, 11500, 1500, 30, 5, 10, -1, 2, 'arrow slope gem square'),
    ('12 16 10 10 10 10 10 12 10 0 0 0 0', 4700, 11000, 1500, 35, 5, 15, -1, 2, 'house2 tree2 flag diamond'),
    ('12 12 10 8 8 8 8 10 12 12 0 0 0', 4600, 11000, 1500, 35, 5, 15, -1, 3, 'cup2 fish2 gem zigzag'),
    ('10 10 8 8 8 8 8 10 10 10 10 0 0', 4500, 10500, 1500, 35, 10, 15, -1, 3, 'heart2 arrow bowtie slope'),
    ('10 8 8 8 8 8 8 8 8 8 8 10 0', 4400, 10000, 1500, 40, 10, 15, -1, 4, 'boat2 tree2 diamond flag wide'),
    ('10 8 8 8 8 8 8 8 8 8 8 5 5', 4300, 10000, 1500, 40, 10, 15, -1, 4, 'house2 fish2 gem cup2 square'),
    ('10 8 8 8 8 8 8 8 8 8 8 5 5', 4100, 9500, 1500, 40, 15, 15, 4, 5, 'heart2 zigzag bowtie arrow diamond'),
    ('10 6 8 8 8 8 8 8 8 8 8 6 6', 4000, 9500, 1500, 40, 15, 20, 4, 5, 'tree2 boat2 flag slope gem'),
    ('10 6 8 8 8 8 8 8 8 8 8 6 6', 3800, 9000, 1500, 45, 15, 20, 4, 1, 'cup2 house2 fish2 wide diamond'),
    ('10 6 6 8 8 8 8 8 8 8 8 8 6', 3600, 9000, 1500, 45, 20, 20, 4, 2, 'heart2 boat2 bowtie zigzag arrow gem'),
    ('10 6 6 8 8 8 8 8 8 8 8 8 6', 3400, 8500, 1500, 45, 20, 20, 5, 3, 'tree2 fish2 house2 cup2 flag square'),
    ('10 6 6 8 8 8 8 8 8 8 8 8 6', 3200, 8000, 1500, 50, 20, 20, 5, 4, 'boat2 heart2 diamond bowtie gem wide'),
]


def level(row, colour):
    weights, spawn, travel, binms, bonus, lock, coin, attack, theme, names = row
    names = names.split()
    assert sum(int(w) for w in weights.split()) == 100
    out = [int(w) for w in weights.split()] + [spawn, travel, binms, bonus, lock, coin, attack, 12000, theme,
                                                 len(names)]
    place, x = [], 2 if colour else 3
    for i, name in enumerate(names):
        g = grid(PICS[name])
        h, w = len(g), len(g[0])
        out += [i, w, h] + [t << 28 if colour else t for row_ in g for t in row_]
        y = (9 - h + 1) // 2
        if attack != -1 and i >= attack:
            y = max(y, 2)
        assert y + h <= 9 and w <= (7 if colour else 16)
        place += [i, x, y, 1 if i else 0, (0, 0, 1, 2)[i % 4]]
        x += w + (4 if colour else 5)
    return out + place


# ---------------------------------------------------------------- images
def box(w, h, c): return [c] * (w * h)


def bands(w, h, top, bottom): return [top] * (w * h // 2) + [bottom] * (w * h - w * h // 2)


def half(t, x, y, n):  # is pixel (x, y) of an n-px cell inside triangle type t (1 = whole square)
    return t == 1 or (t == 2 and x <= y) or (t == 3 and x + y <= n - 1) or (t == 4 and x >= y) or \
        (t == 5 and x + y >= n - 1)


def piece_image(rot, w, h, cw, ch, c, plain_phase=None):
    px = [0] * (w * cw * h * ch)
    for (r, k), (t, _) in rot.items():
        odd = plain_phase is not None and (plain_phase + r + k) & 1
        for y in range(ch):
            for x in range(cw):
                if plain_phase is not None:
                    col = PC + 2 * c + ((y < ch // 2) != odd)
                elif half(t, x, y, cw):
                    col = PC + 2 * c
                else:
                    continue
                px[(r * ch + y) * w * cw + k * cw + x] = col
    return px


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001010010', '111101111101111', '111101111001111']


def digit(bits):
    px = [0] * 40
    for i, b in enumerate(bits):
        if b == '1':
            px[(2 + i // 3) * 5 + 1 + i % 3] = WHITE
    return px


def images():
    tri = [GREY if half(2, x, y, 16) else 0 for y in range(16) for x in range(16)]
    img = {  # frame: (group, width, height, pixels, variants)
        0: (0, 9, 9, box(9, 9, BROWN), (1, 2, 3)), 1: (0, 9, 32, box(9, 32, BROWN), (1, 2, 3)),
        5: (0, 16, 16, box(16, 16, NAVY), ()), 54: (0, 2, 8, [0] * 12 + [WHITE] * 2 + [0] * 2, ()),
        2: (1, 96, 40, box(96, 40, ORANGE), ()),
        9: (2, 7, 7, box(7, 7, WHITE), (3,)), 10: (2, 24, 16, box(24, 16, GREY), ()),
        11: (2, 14, 24, box(14, 24, PURPLE), ()), 12: (2, 7, 7, box(7, 7, ORANGE), (1, 2, 3)),
        13: (2, 7, 7, box(7, 7, YELLOW), (1, 2, 3)), 14: (2, 12, 12, box(12, 12, RED), ()),
        15: (2, 12, 12, box(12, 12, CYAN), ()), 16: (2, 12, 12, box(12, 12, PINK), ()),
        17: (2, 10, 10, box(10, 10, RED), ()), 18: (2, 10, 10, box(10, 10, DGREY), ()),
        19: (2, 10, 10, box(10, 10, ORANGE), ()), 20: (2, 10, 10, box(10, 10, GREEN), ()),
        21: (2, 10, 10, box(10, 10, BLUE), ()), 22: (2, 10, 10, box(10, 10, YELLOW), ()),
        23: (2, 8, 3, [DGREY, DGREY, DGREY, DGREY, GREY, GREY, GREY, GREY] * 3, ()),
        29: (2, 32, 16, box(32, 16, DBROWN), ()), 30: (2, 32, 16, box(32, 16, BROWN), ()),
        31: (2, 20, 20, box(20, 20, DGREY), ()), 32: (2, 3, 3, box(3, 3, WHITE), ()),
        33: (2, 5, 5, box(5, 5, YELLOW), ()), 34: (2, 3, 3, box(3, 3, CYAN), ()),
        35: (2, 3, 3, box(3, 3, WHITE), (1, 2, 3)),
        6: (5, 8, 16, bands(8, 16, WHITE, LIGHT), (5,)), 95: (5, 8, 16, bands(8, 16, LIGHT, DARK), (5,)),
        96: (4, 40, 24, box(40, 24, RED), ()),
        147: (8, 16, 16, box(16, 16, GREY), ()), 148: (8, 16, 16, tri, (1, 2, 3)),
        149: (8, 16, 16, box(16, 16, YELLOW), ()),
        150: (8, 16, 16, [YELLOW if p else 0 for p in tri], (1, 2, 3)),
        151: (7, 48, 32, box(48, 32, RED), ()),
    }
    for t in range(5):
        img[24 + t] = (2, 32, 32, [[BLUE, GREEN, CYAN, PURPLE, YELLOW][t] if i in (33, 34, 65, 66) else 0
                                   for i in range(1024)], ())
    for d in range(10):
        img[44 + d] = (0, 5, 8, digit(DIGITS[d]), ())
    for colour, frame, icon, groups, cell in ((0, 55, 86, (3, 4), 8), (1, 97, 134, (6, 7), 16)):
        for i, sh in enumerate(shapes(colour)):
            rots, w, h = sh['rots'], sh['w'], sh['h']
            for r in rots:
                ph = None if colour else phase(r)
                img[frame] = (groups[0], w * cell, h * 16, piece_image(r, w, h, cell, 16, i, ph), ())
                frame += 1
            r0 = rots[0]
            w0, h0 = max(c for _, c in r0) + 1, max(r for r, _ in r0) + 1
            img[icon + i] = (groups[1], w0 * cell // 2, h0 * 8, piece_image(r0, w0, h0, cell // 2, 8, i), ())
        assert frame <= icon
    return img


# ---------------------------------------------------------------- sounds
TRACK = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0x00, 0xFF, 0x2F, 0])  # tempo, one bar of rest, end
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK
TONE = bytes([2, 0x4A, 0x3A, 0x40, 0x04, 0x01, 0x00, 0x00])  # Nokia tone placeholder: one pause
SOUND_TYPES = [1] + [2] * 14
SOUND_SLOTS = [0] + list(range(13)) + [0]  # 14 effects, 13 Sound slots: 14 shares slot 0 (last of its section)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    assert len(LABELS) == 114
    l_off = [len(b''.join(utf(s) for s in LABELS[:GROUPS[g]])) for g in range(4)]
    files['l'] = b''.join(utf(s) for s in LABELS)

    img = images()
    table, gbounds, slot = [0] * 152, [], 0
    for g in range(9):
        gbounds.append(slot)
        data = b''
        for f in sorted(k for k in img if img[k][0] == g):
            _, w, h, px, var = img[f]
            assert len(px) == w * h and w * h + h + 400 < 18205
            table[f] = slot
            slot += 1 + len(var)
            data += struct.pack('>HHB', w, h, 0) + bytes(px) + bytes([len(var)] + list(var))
        files['g%d' % g] = data
    gbounds.append(slot)
    assert slot <= 200
    rgb565 = [((c >> 8) & 0xF800) | ((c >> 5) & 0x7E0) | ((c >> 3) & 0x1F) for c in PAL[1:]]
    files['p'] = bytes([1, len(PAL)]) + struct.pack('>%dH' % len(rgb565), *rgb565)

    pool, index = [], {}
    for p in sorted(PAGES):
        index[p] = len(pool)
        pool += PAGES[p]
    pages = [index.get(p, index[PAGE_ALIAS.get(p, 0)]) for p in range(19)]
    dt = KEYS + GROUPS + gbounds + table + [1, 14, 0, 1] + SOUND_SLOTS + pool + [0] * (80 - len(pool)) + \
        pages + [v for e in ENTRIES for v in e]
    assert len(dt) == 414

    snd = [MIDI] + [TONE] * 14
    files['s'] = b''.join(snd)
    s_off = [sum(len(x) for x in snd[:i]) for i in range(15)]

    keypad = [' 0', ".,?!'-&:;()/@_1", 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
    files['b0'] = ''.join(keypad).encode() + bytes([len(''.join(keypad[:d])) for d in range(11)])
    files['b1'] = b''
    blocks = [(0, 0, 51), (0, 51, 11), (1, 0, 0)]  # block k: (file, offset, length) at dataOffsets[34 + 3k]
    for colour, shape_len, tail in ((0, 1532, 19916), (1, 1176, 16424)):
        tp = 3 + 2 * colour  # scores in b2/b4, shapes + levels + tutorial + burst images in b3/b5
        files['b%d' % (tp - 1)] = ints(SCORES[colour])
        data = ints(shape_block(colour))
        assert len(data) <= shape_len
        data = data.ljust(shape_len, b'\0')
        lv = []
        for row in (COLOUR_LEVELS if colour else PLAIN_LEVELS):
            b = ints(level(row, colour))
            lv.append((tp, len(data), len(b)))
            data += b
        assert len(data) <= tail
        burst = ints([35] * len(SCORES[colour]))  # particle image 35 for every shape
        files['b%d' % tp] = data.ljust(tail, b'\0') + burst
        blocks += [(tp - 1, 0, 4 * len(SCORES[colour])), (tp, 0, shape_len)] + lv[1:] + lv[:1]
        blocks.append((tp, tail, len(burst)))
    assert len(blocks) == 39
    files['i'] = bytes(SOUND_TYPES) + shorts(dt) + ints(l_off + s_off + [len(x) for x in snd] +
                                                       [v for b in blocks for v in b])
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
