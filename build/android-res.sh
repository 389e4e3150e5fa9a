#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path, runs aapt over the app's and the libraries' resources, compiles the
# R classes, and writes the test config Robolectric reads. Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
T="$1"; FW="$2"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
X="$T/aar-x"
mkdir -p "$T/classes" "$T/test-classes" "$X"
if [ ! -f "$X/.done" ]; then
  for scope in compile test; do
    [ -d "$T/aar/$scope" ] || continue
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
      d="$X/$scope/$(basename "$aar" .aar)"
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
      done
      # aapt v1 accepts neither <id name=.../> nor the android:lStar declaration
      [ -d "$d/res" ] || continue
      find "$d/res" -path '*values*' -name '*.xml' | while read -r f; do
        sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
               -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
               -e 's/<attr format="float" name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' "$f"
      done
    done
  done
  touch "$X/.done"
fi
# the test manifest: the app's own plus the activity ui-test-manifest adds for createComposeRule()
M="$T/manifest-test"; mkdir -p "$M"
# aapt's framework (API 29) has no foregroundServiceType "specialUse" (API 34), so this copy drops it
sed -e 's# android:foregroundServiceType="specialUse"##' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$M/AndroidManifest.xml"
res=(); pk=()
for d in "$X"/*/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pk+=("$p"); fi
done
extra=$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$M/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" ) -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.beldevex
P
