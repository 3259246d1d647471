#!/bin/sh
# Builds the native stand-in (stand_in.c) under the four library names the SDK loads:
# libuffmpeg.so, libusdl.so, libuutil.so and libuext.so, into the folder given as $1.
set -e
out="$1"
here=$(cd "$(dirname "$0")" && pwd)
inc=""
for home in "$JAVA_HOME" /usr/lib/jvm/default-java /usr/lib/jvm/*; do
    if [ -n "$home" ] && [ -f "$home/include/jni.h" ]; then inc="$home/include"; break; fi
done
[ -n "$inc" ] || { echo "jni.h not found under JAVA_HOME or /usr/lib/jvm" >&2; exit 1; }
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" "$here/stand_in.c" -o "$out/libuext.so" -lpthread
for name in uffmpeg usdl uutil; do cp "$out/libuext.so" "$out/lib$name.so"; done
