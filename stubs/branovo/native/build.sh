#!/bin/sh
# Builds the DIDAPI stand-in (libdidapiJ.so) next to this script; run the program with
# -Djava.library.path=<this folder>.
set -e
cd "$(dirname "$0")"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o libdidapiJ.so didapiJ.c -lm
