#!/bin/sh
# Builds the stand-in natives: build.sh OUTPUT_DIR writes OUTPUT_DIR/libquickjs_duktape.so (QuickJs
# on Duktape) and OUTPUT_DIR/libavif_decoder.so (the reader's AVIF decoder on libavif); needs gcc, a
# JDK, duktape-dev and libavif-dev.
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libquickjs_duktape.so" "$(dirname "$0")/quickjs_duktape.c" -lduktape -lm
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libavif_decoder.so" "$(dirname "$0")/avif_decoder.c" -lavif
