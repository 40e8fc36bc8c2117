# Writes the stand-in's videos data/v/3001-3003.mp4: half a second of a 440 Hz tone as raw 16-bit PCM ('sowt'), 8 kHz mono, no codec.
import math, os, struct

RATE, N = 8000, 4000


def box(kind, *parts):
    body = b"".join(parts)
    return struct.pack(">I4s", 8 + len(body), kind) + body


def full(kind, flags, *parts):
    return box(kind, struct.pack(">I", flags), *parts)


def mp4():
    pcm = b"".join(struct.pack("<h", int(3000 * math.sin(2 * math.pi * 440 * i / RATE))) for i in range(N))
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 0x200), b"isommp41")

    def moov(offset):
        sowt = box(b"sowt", bytes(6), struct.pack(">H", 1), bytes(8), struct.pack(">HHHHI", 1, 16, 0, 0, RATE << 16))
        stbl = box(b"stbl", full(b"stsd", 0, struct.pack(">I", 1), sowt),
                   full(b"stts", 0, struct.pack(">III", 1, N, 1)),
                   full(b"stsc", 0, struct.pack(">IIII", 1, 1, N, 1)),
                   full(b"stsz", 0, struct.pack(">II", 2, N)),
                   full(b"stco", 0, struct.pack(">II", 1, offset)))
        minf = box(b"minf", full(b"smhd", 0, bytes(4)),
                   box(b"dinf", full(b"dref", 0, struct.pack(">I", 1), full(b"url ", 1))), stbl)
        mdia = box(b"mdia", full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, RATE, N, 0x55C4, 0)),
                   full(b"hdlr", 0, bytes(4), b"soun", bytes(12), b"\0"), minf)
        tkhd = full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, N), bytes(8), struct.pack(">HHHH", 0, 0, 0x100, 0), matrix, bytes(8))
        mvhd = full(b"mvhd", 0, struct.pack(">IIIIIH", 0, 0, RATE, N, 0x10000, 0x100), bytes(10), matrix, bytes(24), struct.pack(">I", 2))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))

    head = ftyp + moov(0)
    return ftyp + moov(len(head) + 8) + box(b"mdat", pcm)


here = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "v")
for name in ("3001", "3002", "3003"):
    with open(os.path.join(here, name + ".mp4"), "wb") as f:
        f.write(mp4())
