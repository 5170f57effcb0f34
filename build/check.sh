#!/usr/bin/env bash
# Compiles every source of the tree (no file left out) in a build folder of its own and prints
# the compile errors of the files whose path contains one of the given words.
#   build/check.sh /tmp/build-NAME fi/selbenix/common/ [more path words...]
set -u
dir=$1; shift
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
: > "$dir.none" 2>/dev/null || { mkdir -p "$(dirname "$dir")"; : > "$dir.none"; }
MAVEN_OPTS="-Xmx2500m" mvn -B -o -Dbuild.dir="$dir" -Dexcluded.sources="$dir.none" compile > "$dir.log" 2>&1
pattern=$(printf '%s|' "$@"); pattern=${pattern%|}
grep -E '^\[ERROR\] (file:|/)' "$dir.log" | sed -e 's|file://||' -e "s|$dir/included-src/||" | grep -E "${pattern:-.}" | sort -u
echo "($(grep -cE '^\[ERROR\] (file:|/)' "$dir.log") errors in the whole tree; full log $dir.log)"
