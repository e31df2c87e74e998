#!/usr/bin/env bash
# Makes R (app and every AAR package) and the resource apk with Debian's aapt, puts the AARs'
# classes on the class paths and writes Robolectric's test_config.properties. Arg: build dir.
set -euo pipefail; shopt -s nullglob
T=$(realpath -m "$1"); P=$(pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for a in aar:classes aar-test:test-classes; do
  for f in "$T/${a%%:*}"/*.aar; do
    mkdir -p "${f%.aar}"; (cd "${f%.aar}" && jar xf "$f" && cd "$T/${a#*:}" && jar xf "${f%.aar}/classes.jar")
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
S=(); X=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -f "$d/R.txt" ]; then X+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${X[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evsania\n' \
  "$P/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
