#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test} into
#  - classes in target/classes (main AARs) and target/test-classes (test-only AARs),
#  - one linked resource table (app res + every AAR's res) via aapt2, target/android/resources.ap_,
#  - R.java for the app package AND every library package (aapt2 --extra-packages),
#    in target/generated-sources/aapt,
#  - Robolectric's com/android/tools/test_config.properties in target/test-classes.
# Needs: bash, unzip, zip, aapt2 (Debian package aapt ships /usr/bin/aapt2).
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PKG=$3; FRAMEWORK_DIR=$4
AAPT2=${AAPT2:-aapt2}
command -v "$AAPT2" >/dev/null || { echo "android-prepare: '$AAPT2' not found (Debian: apt-get install aapt)" >&2; exit 1; }
command -v unzip >/dev/null && command -v zip >/dev/null || { echo "android-prepare: unzip/zip not found" >&2; exit 1; }

AAR_DIR=$TARGET/aar; EX=$TARGET/aar-exploded; OUT=$TARGET/android; GEN=$TARGET/generated-sources/aapt
rm -rf "$EX" "$OUT" "$GEN"; mkdir -p "$EX" "$OUT/flat" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=(); pkgs=()
for scope in main test; do
  dest=$TARGET/classes; [ "$scope" = test ] && dest=$TARGET/test-classes
  shopt -s nullglob
  for aar in "$AAR_DIR/$scope"/*.aar; do
    name=$(basename "$aar" .aar); d=$EX/$scope/$name
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      "$AAPT2" compile --dir "$d/res" -o "$OUT/flat/$scope-$name.zip"
      res_args+=(-R "$OUT/flat/$scope-$name.zip")
    fi
    if [ -f "$d/AndroidManifest.xml" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//; s/"$//')
      [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
    fi
  done
  shopt -u nullglob
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# Framework resources to link against: resources.arsc + AndroidManifest.xml unpacked from
# org.robolectric:android-all:14 (API 34). Debian's aapt2 (2.19, Android 10) cannot read the API 35
# table ("RES_TABLE_TYPE_TYPE entry offsets overlap"), and Debian's framework-res.apk (API 29)
# lacks android:attr/lStar that androidx.core 1.13 uses.
FW=$OUT/android-framework.apk
(cd "$FRAMEWORK_DIR" && zip -q -0 "$FW" resources.arsc AndroidManifest.xml)

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
# Manifest for the linked APK that Robolectric loads (it reads activities/providers from the APK's
# binary manifest, not from android_merged_manifest alone).
# Children of <application> in src/test/AndroidManifest.xml (if any) are appended to the main
# manifest's <application> (a minimal stand-in for AGP's test manifest merge).
TEST_MANIFEST=$MANIFEST
if [ -f "$BASEDIR/src/test/AndroidManifest.xml" ]; then
  TEST_MANIFEST=$OUT/AndroidManifest-test.xml
  extra_xml=$(perl -0777 -ne 's/<!--.*?-->//gs; print $1 if /<application[^>]*>(.*?)<\/application>/s' "$BASEDIR/src/test/AndroidManifest.xml")
  awk -v extra="$extra_xml" '/<\/application>/ && !done { print extra; done=1 } { print }' "$MANIFEST" > "$TEST_MANIFEST"
fi
# libraries first, app last: with -R (overlay semantics) the last definition wins
if [ -d "$BASEDIR/src/main/res" ]; then
  "$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$OUT/flat/app.zip"; res_args+=(-R "$OUT/flat/app.zip")
fi
"$AAPT2" link --auto-add-overlay --no-version-vectors \
  --manifest "$TEST_MANIFEST" -I "$FW" "${res_args[@]}" \
  --java "$GEN" --custom-package "$APP_PKG" --extra-packages "$extra" \
  --min-sdk-version 24 --target-sdk-version 34 \
  -o "$OUT/resources.ap_"

# Robolectric: manifest + linked resources (what AGP's unitTests.includeAndroidResources provides)
mkdir -p "$TARGET/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$TEST_MANIFEST"
  echo "android_resource_apk=$OUT/resources.ap_"
  echo "android_custom_package=$APP_PKG"
  [ -d "$BASEDIR/src/main/assets" ] && echo "android_merged_assets=$BASEDIR/src/main/assets"
  true
} > "$TARGET/test-classes/com/android/tools/test_config.properties"
echo "android-prepare: $(ls "$AAR_DIR/main" | wc -l) main AARs, $(ls "$AAR_DIR/test" 2>/dev/null | wc -l) test AARs, ${#pkgs[@]} library packages, R.java in $GEN"
