#!/usr/bin/env python3
"""Writes a placeholder drawable: one solid shape in one colour, as a small PNG.

usage: placeholder_png.py OUT.png RRGGBB [circle|box|bar] [SIZE]
"""
import struct
import sys
import zlib

out, colour = sys.argv[1], sys.argv[2]
shape = sys.argv[3] if len(sys.argv) > 3 else 'box'
size = int(sys.argv[4]) if len(sys.argv) > 4 else 32
w, h = (size * 3, size) if shape == 'bar' else (size, size)
rgb = bytes.fromhex(colour)
rows = b''
for y in range(h):
    rows += b'\0'
    for x in range(w):
        c = (size - 1) / 2.0
        inside = shape != 'circle' or (x - c) ** 2 + (y - c) ** 2 <= c * c
        rows += rgb + (b'\xff' if inside else b'\0')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


with open(out, 'wb') as f:
    f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
