#!/bin/sh
# Builds the Duktape-based stand-in for QuickJs's native library: build.sh OUTPUT_DIR
# writes OUTPUT_DIR/libquickjs_duktape.so (needs gcc, a JDK and duktape-dev).
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libquickjs_duktape.so" "$(dirname "$0")/quickjs_duktape.c" -lduktape -lm
