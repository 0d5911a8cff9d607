#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from the readable sources beside this file:
lang.txt -> lang.dat, images.txt -> pak1 and pak2 (flat-colour PNGs), combos.txt -> comb, and the
nine short MIDI files -> sounds. Run it after changing a source: python3 res/make.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data

def lines(name):
    for line in open(os.path.join(HERE, name), encoding="utf-8"):
        line = line.rstrip("\n")
        if line.strip() and not line.startswith("#"):
            yield line

def png(width, height, colour):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes.fromhex(colour) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))

def midi(notes):
    track = b""
    for note in notes:
        track += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track

def pack(name, files):
    # short header size, short count, then name, offset after the header and size of each file
    entries, offset = b"", 0
    for file_name, data in files:
        entries += utf(file_name) + struct.pack(">ih", offset, len(data))
        offset += len(data)
    header = struct.pack(">h", len(files)) + entries
    with open(os.path.join(OUT, name), "wb") as out:
        out.write(struct.pack(">h", len(header) + 2) + header + b"".join(data for _, data in files))

def main():
    os.makedirs(OUT, exist_ok=True)
    texts = {}
    for line in lines("lang.txt"):
        index, text = line.split("\t", 1)
        texts[int(index)] = text
    with open(os.path.join(OUT, "lang.dat"), "wb") as out:
        count = max(texts) + 1
        out.write(struct.pack(">i", count) + b"".join(utf(texts.get(i, "")) for i in range(count)))

    packs = {}
    for line in lines("images.txt"):
        pack_name, name, frames, width, height, *colours = line.split()
        for i in range(int(frames)):
            file_name = name + (".png" if frames == "1" else "_%02d.png" % (i + 1))
            colour = colours[i] if len(colours) > 1 else colours[0]
            packs.setdefault(pack_name, []).append((file_name, png(int(width), int(height), colour)))
    for pack_name, files in packs.items():
        pack(pack_name, files)

    tunes = {"theme": [60, 64, 67, 72, 67, 64], "background": [57, 60, 64, 60], "background_bonus": [65, 69, 72, 69],
             "background_intermission": [62, 66, 69], "balloon_pop": [84], "pickup": [76, 79], "pickup_friend": [72, 76, 79],
             "die": [64, 60, 55], "level_complete": [60, 64, 67, 72]}
    pack("sounds", [(name + ".mid", midi(notes)) for name, notes in tunes.items()])

    kinds = ["spike02", "spike01", "moving_spike", "fan", "egg", "candy", "gargoyle", "spring", "block", "breakable"]
    fields = [2, 2, 4, 3, 2, 2, 3, 3, 3, 3]
    combos, current = [], None
    for line in lines("combos.txt"):
        words = line.split()
        if words[0] in kinds:
            current[2].append(struct.pack(">b", kinds.index(words[0])) + b"".join(struct.pack(">h", int(w)) for w in words[1:]))
        else:
            current = (words[0], int(words[1]), [])
            combos.append(current)
    head = struct.pack(">i", len(kinds)) + b"".join(struct.pack(">i", n) for n in fields)
    pack("comb", [(name + ".dat", struct.pack(">ii", 0, height) + head + struct.pack(">i", len(objects)) + b"".join(objects))
                  for name, height, objects in combos])

main()
