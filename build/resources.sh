#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar: unpacks each AAR's
# classes onto the class path, then links the app's resources with the AARs' resources through
# Debian's aapt into R classes (app and every library package) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor comes with Robolectric: test classes only, no resources.
  dest="$T/classes"
  case "$name" in monitor-*) dest="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || { rm -rf "$dir"; continue; }
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt v1 refuses a format on an android: attribute inside a declare-styleable.
find "$T/aar-res" -path '*constraintlayout*' -name 'values.xml' \
  -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
