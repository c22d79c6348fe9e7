#!/bin/sh
# Builds demo.bin, the sample program, with Debian's gcc-mipsel-linux-gnu (the client's build does not need it):
# code linked at 0, then wrapped as readResources reads it: int 0, int memory size, a name, int length + bytes a
# resource (the memory image, frame.9, font.fnt, pic.png, beep.wav).
set -e
cd "$(dirname "$0")"
mipsel-linux-gnu-gcc -O1 -mips32 -msoft-float -mno-abicalls -fno-pic -G0 -ffreestanding -fno-builtin -nostdlib -fno-pie -no-pie -static \
    -Wl,--section-start=.table=0,-Ttext=0x400,-e,main -o /tmp/demo.elf start.S demo.c
mipsel-linux-gnu-objcopy -O binary -j .table -j .text -j .rodata -j .data /tmp/demo.elf /tmp/demo.img
python3 - <<'PY'
import struct
out = struct.pack('>ii', 0, 262144) + struct.pack('>H', 4) + b'demo'
for name in ['/tmp/demo.img', '../frame.9', '../font.fnt', '../pic.png', '../beep.wav']:
    data = open(name, 'rb').read()
    out += struct.pack('>i', len(data)) + data
open('../demo.bin', 'wb').write(out)
PY
