#!/usr/bin/env bash
# Unpacks the AAR dependencies, runs Debian's aapt to make R and the resource package,
# and (with "test") puts the test AARs' classes and Robolectric's config in place.
set -euo pipefail
target=$1
mode=${2:-main}
base=$(cd "$target/.." && pwd)
fwres=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar dir -> unpacked dir; classes into $2
  local aar=$1 into=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt 1 does not read the aapt2-only <id name=.../> or format= on android: attributes
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} + 2>/dev/null || true
  fi
  mkdir -p "$into"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/*'
  done
  return 0
}

if [ "$mode" = test ]; then
  for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
  mkdir -p "$target/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
  exit 0
fi

resdirs=() packages=()
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  case "$aar" in *constraintlayout*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# com.umeng.umzid: the analytics library's R, which the code reads app_name from
packages+=(com.umeng.umzid)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -I "$fwres" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.pelriren.geekgamer.global --extra-packages "$extra"
