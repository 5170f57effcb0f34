#!/usr/bin/env bash
# Finds the sources that compile: builds the whole tree, leaves out every file that has a compile
# error, and builds again until the rest compiles. Writes build/excluded-sources.txt.
#   build/fixpoint.sh [build folder] [list to start from]
# (Ant reads "$" in the list as an escape, so names with "$" stand there with "?".)
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
dir=${1:-/tmp/build-fixpoint}
cd "$root"
list=$dir.excluded
# a list to start from (default: none)
if [ -n "${2:-}" ]; then cp "$2" "$list"; else : > "$list"; fi
for round in $(seq 1 40); do
  MAVEN_OPTS="-Xmx3g" mvn -B -o -Dbuild.dir="$dir" -Dexcluded.sources="$list" compile > "$dir.log" 2>&1 && break
  new=$(grep -E '^\[ERROR\] (file:|/)' "$dir.log" | sed -e 's|^\[ERROR\] ||' -e 's|^file://||' -e 's|[:\[].*||' \
        | sed -n "s|^$dir/included-src/||p" | sed 's/\$/?/g' | sort -u)
  if [ -z "$new" ]; then echo "build fails for another reason: $dir.log" >&2; exit 1; fi
  echo "round $round: $(echo "$new" | wc -l) more files left out"
  { cat "$list"; echo "$new"; } | sort -u > "$list.tmp"
  if cmp -s "$list" "$list.tmp"; then echo "errors in files that are left out already: $dir.log" >&2; exit 1; fi
  mv "$list.tmp" "$list"
  # what names a left-out file can't compile either: leave it out now and save rounds
  python3 build/closure.py "$list" src/main/java stubs/src
done
sort -u "$list" > build/excluded-sources.txt
echo "$(wc -l < build/excluded-sources.txt) files left out of the build"
