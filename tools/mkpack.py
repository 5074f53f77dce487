#!/usr/bin/env python3
"""Build a language pack: python3 tools/mkpack.py STRINGS.txt OUT.pk [SIZE]

STRINGS.txt: one string per line as INDEX<TAB>TEXT (UTF-8, ascending indices);
indices not listed are empty strings. Output: four blocks, each a big-endian
int length + bytes: tags, tags, tags, then the string table as read by
StringTable.load (int count, byte 0, writeUTF(all strings), count shorts of
UTF-16 lengths).
"""
import struct
import sys

BLOCKS = [b"file,keys,edit", b"share,download", b"fls,keys,text"]


def read_strings(path, size):
    table = [""] * size
    last = -1
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line:
                continue
            idx, sep, text = line.partition("\t")
            if not sep:
                sys.exit("%s:%d: missing TAB" % (path, n))
            i = int(idx)
            if not last < i < size:
                sys.exit("%s:%d: index %d out of order or range" % (path, n, i))
            for ch in text:
                if ch == "\0" or ord(ch) > 0xFFFF:
                    sys.exit("%s:%d: NUL or non-BMP character" % (path, n))
            table[i] = text
            last = i
    return table


def string_table(table):
    data = "".join(table).encode("utf-8")  # == modified UTF-8 for BMP without NUL
    if len(data) > 0xFFFF:
        sys.exit("string data too long for writeUTF: %d bytes" % len(data))
    out = struct.pack(">ib", len(table), 0) + struct.pack(">H", len(data)) + data
    for s in table:
        if len(s) > 0x7FFF:
            sys.exit("string too long: %r" % s[:20])
        out += struct.pack(">h", len(s))
    return out


def main():
    if len(sys.argv) not in (3, 4):
        sys.exit(__doc__)
    size = int(sys.argv[3]) if len(sys.argv) == 4 else 680
    blocks = BLOCKS + [string_table(read_strings(sys.argv[1], size))]
    with open(sys.argv[2], "wb") as f:
        for b in blocks:
            f.write(struct.pack(">i", len(b)) + b)


if __name__ == "__main__":
    main()
