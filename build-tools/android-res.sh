#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR dependency into target/aar-files/; each is unpacked into target/aar/<name>/.
#  1. merges each AAR's classes.jar (and libs/*.jar) into target/classes, so kotlinc, javac and
#     surefire see the library classes;
#  2. runs aapt over the app's res/ plus every AAR's res/, writing R.java for the app package and
#     for every library package, and a binary resources apk for Robolectric;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads to find them.
set -euo pipefail
BASE=$1; OUT=$2; AAPT=${3:-/usr/bin/aapt}; FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
AAR=$OUT/aar; CLASSES=$OUT/classes; GEN=$OUT/generated-sources/r; TCFG=$OUT/generated-test-resources
mkdir -p "$CLASSES" "$GEN" "$TCFG/com/android/tools"
res_args=(); pkgs=()
rm -rf "$AAR"; mkdir -p "$AAR"
for f in "$OUT"/aar-files/*.aar; do
  d="$AAR/$(basename "$f" .aar)"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
python3 "$(dirname "$0")/fix-aar-res.py" "$AAR"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra:net.format_tv.format_player" \
  -J "$GEN" -F "$OUT/resources.ap_"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
cat > "$TCFG/com/android/tools/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$OUT/AndroidManifest.xml
P
