#!/usr/bin/env bash
# Builds the app's own native libraries (src/main/c) into target/native with gcc, against
# Debian's libwebp and libsamplerate.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
CFLAGS=(-shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
gcc "${CFLAGS[@]}" -o target/native/libpvwebp.so src/main/c/pvwebp.c -lwebpdemux -lwebp
gcc "${CFLAGS[@]}" -o target/native/libsrconvert.so src/main/c/srconvert.c -lsamplerate
