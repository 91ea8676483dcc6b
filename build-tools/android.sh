#!/bin/sh
# Build step (run by Maven in generate-sources): puts each AAR's classes.jar on the class paths
# (runtime AARs into target/classes, test-only ones into target/test-classes), then runs Debian's aapt
# on the app's resources and the AARs' resources to make R and the resource package Robolectric loads.
set -e
base="$1"; t="$base/target"; fw="$2"
rm -rf "$t/aar/x" "$t/aar/res"; mkdir -p "$t/aar/x" "$t/aar/res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for aar in "$t"/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -oq "$aar" -d "$t/aar/x/$n"
  if [ -f "$t/aar/main/$n.aar" ]; then dest="$t/classes"; else dest="$t/test-classes"; fi
  [ -f "$t/aar/x/$n/classes.jar" ] && unzip -oq "$t/aar/x/$n/classes.jar" -d "$dest"
  if [ -f "$t/aar/main/$n.aar" ] && [ -d "$t/aar/x/$n/res" ]; then
    cp -r "$t/aar/x/$n/res" "$t/aar/res/$n"
  fi
done
# Debian's aapt is older than these resources: drop android:lStar, write <id name=…> as <item type="id" …>
find "$t/aar/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
S=""; for d in "$t"/aar/res/*; do [ -d "$d" ] && S="$S -S $d"; done
pk=""; for m in "$t"/aar/x/*/AndroidManifest.xml; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  d=$(dirname "$m"); [ -f "$t/aar/main/$(basename "$d").aar" ] && [ -d "$d/res" ] && pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay ${pk:+--extra-packages ${pk#:}} -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $S -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.almevan.app\n' \
  "$base/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
