#!/bin/sh
# Builds the soft tissue simulation stand-in (libsoft_tissue_simulation.so, the name
# SoftTissueSimulation loads through JNA on Linux) next to this script; run the program with
# -Djna.library.path=<this folder>.
set -e
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -Wall -o libsoft_tissue_simulation.so soft_tissue_simulation.c -lm
