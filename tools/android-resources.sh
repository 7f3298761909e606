#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: puts the classes of the AARs
# that Maven copied to target/aars into target/classes, links src/main/res and the AARs' res with
# Debian's aapt into the R classes and the resource APK, and writes the test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [[ -f $d/classes.jar ]]; then unzip -q -o "$d/classes.jar" -d "$T/classes"; fi
  if [[ -d $d/res && -n $(ls -A "$d/res") ]]; then
    # aapt knows framework attributes up to API 29: core's android:lStar becomes a local attribute,
    # which keeps the field R.styleable.ColorStateListItem_android_lStar that core reads;
    # and Debian's aapt reads an id declared as <item type="id">, not as <id>.
    { grep -rl -e 'name="android:lStar"' -e '<id name=' "$d/res" || true; } |
      xargs -r sed -i -e 's/name="android:lStar"/format="float" name="android_lStar"/' -e 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ma.cc.salad
CONFIG
