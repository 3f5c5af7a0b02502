#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the class
# paths (target/classes, target/test-classes) and links the app's resources with theirs through
# Debian's aapt: R.java for every package goes to target/generated-sources/r, the resources to
# target/resources.ap_. Called by the pom at generate-sources: android-resources.sh BASEDIR TARGET
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"

unpack() { # unpack KIND CLASSDIR
  local kind="$1" classes="$2"
  for aar in "$target/aar/$kind"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    local dir="${aar%.aar}"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -x "META-INF/*" -d "$classes"; fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt v1 does not know aapt2's <id name="x"/> shorthand.
find "$target/aar/main" -path '*/res/values*/*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

res_args=() packages=""
for dir in "$target/aar/main"/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1):"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
