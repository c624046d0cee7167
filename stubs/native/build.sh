#!/usr/bin/env bash
# Builds the stand-ins for the card reader maker's native photo decoder, for this machine's own
# architecture: libwltdecode.so and libMelleMexIDCReaderSDKWrapper.so (the JNI side).
# usage: build.sh <outDir> <javaHome>
set -euo pipefail
OUT=$1; JH=$2; SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wl,-soname,libwltdecode.so -o "$OUT/libwltdecode.so" "$SRC/wltdecode.c"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -I"$SRC" \
    -o "$OUT/libMelleMexIDCReaderSDKWrapper.so" "$SRC/idcreader_wrapper.c" \
    -L"$OUT" -lwltdecode -Wl,-rpath,'$ORIGIN'
