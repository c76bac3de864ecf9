#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aar: their classes go onto the class path
# (target/classes; androidx.test, a test dependency, into target/test-classes) and their res/
# beside the app's into aapt, which writes R for every package and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for aar in $(find "$t/aar" -name '*.aar' | sort); do
  d="$t/aar-unpacked/${aar#"$t/aar/"}"
  d="${d%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  case "$aar" in */androidx/test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
