#!/bin/sh
# Builds the PMII device stand-in (libPmii64.so, the name PmiiControllerJna loads in a 64-bit JVM)
# next to this script; run the program with -Djava.library.path=<this folder>
# (or -Djna.library.path=<this folder>).
set -e
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -Wall -o libPmii64.so pmii.c -lm -ldl
# the Windows window look-up the 2D module makes before a PMII capture (libuser32.so, found by JNA
# on the same path)
gcc -shared -fPIC -O2 -Wall -o libuser32.so user32.c
