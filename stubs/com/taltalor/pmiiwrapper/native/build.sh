#!/bin/sh
# Builds the PMII device stand-in (libPmii64.so, the name PmiiControllerJna loads in a 64-bit JVM)
# next to this script; run the program with -Djava.library.path=<this folder>
# (or -Djna.library.path=<this folder>).
set -e
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -Wall -o libPmii64.so pmii.c -lm -ldl
