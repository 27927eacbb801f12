#!/usr/bin/env python3
"""Stand-in for the serial card reader (a device): a pseudo-terminal linked at the given path
(default /tmp/quantum-ttyUSB1, the quantum.cardreader setting); each card ID typed on standard
input is written to it as the reader frames it: STX + ID + CR LF."""
import os
import pty
import sys
import tty

path = sys.argv[1] if len(sys.argv) > 1 else "/tmp/quantum-ttyUSB1"
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(path):
    os.remove(path)
os.symlink(os.ttyname(slave), path)
print("card reader at " + path + " -> " + os.ttyname(slave) + "; type a card ID per line", flush=True)
for line in sys.stdin:
    card = line.strip()
    if card:
        os.write(master, b"\x02" + card.encode() + b"\r\n")
