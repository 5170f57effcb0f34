#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt2, links them into one resource
# package for Robolectric and writes R for the app and for every library package.
# build/stable-ids.txt keeps the ids that src/main/java/fi/selbenix/editions/R.java gives.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
flat=$target/res-flat
rm -rf "$flat" && mkdir -p "$flat"
packages=()
libs=()
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  # Debian's aapt2 predates <macro>: put each macro's value where it is used
  if grep -qs '<macro' "$aar/res/values/values.xml"; then
    python3 "$root/build/inline-macros.py" "$aar/res"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # androidx.media's notification layouts crash Debian's aapt2 link; nothing here uses them
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && [ "${name%-*}" != media ]; then
    aapt2 compile --dir "$aar/res" -o "$flat/$name.zip"
    libs+=(-R "$flat/$name.zip")
  fi
done
packages+=(fi.selbenix.common fi.selbenix.maggio.library fi.selbenix.booklibraryui)
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
aapt2 link -o "$target/resources.ap_" -I "$target/base/android-all-14.jar" \
  --manifest "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  "${libs[@]}" -R "$flat/app.zip" --auto-add-overlay --no-version-vectors \
  --stable-ids "$root/build/stable-ids.txt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$target/included-src"
# Robolectric finds the resource package through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=fi.selbenix.maggio.library.standalone
PROPS
