#!/bin/sh
# Builds the PmMail stand-in. CEmail.loadLibrary loads "<working folder>\PmMail.dll" (a Windows
# path built from user.dir), which on Linux names the file "<last folder>\PmMail.dll" in the
# working folder's parent; give the working folder the client runs in (default: the server
# stand-in's cconfig folder, where the README starts the client).
set -e
cd "$(dirname "$0")"
WD=$(readlink -f "${1:-../../serverstub/cconfig}")
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$WD\\PmMail.dll" pmMail.c
echo "built $WD\\PmMail.dll"
