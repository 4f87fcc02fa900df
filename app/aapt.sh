#!/usr/bin/env bash
# Runs aapt v1 over the app's res and every AAR's res: writes target/resources.ap_, the libraries' R classes
# (the hand-written io.vela.tv.R stays) and Robolectric's test_config.properties.
set -euo pipefail
root=$1 t=$2 aars=$3/aar
fw=/usr/share/android-framework-res/framework-res.apk
ap=$t/resources.ap_ gen=$t/generated-sources/r
[ -f "$ap" ] && [ -d "$gen" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$3/unpacked.stamp" -newer "$ap" -print -quit)" ] && exit 0
rm -rf "$gen" "$t/lstar" && mkdir -p "$gen" "$t/lstar/res/values" "$t/assets" "$t/robo/com/android/tools"
# android:lStar (API 30+) is missing from Debian's API-29 framework-res: a tiny extra "android" package declares it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk" 2>/dev/null
res=(-S "$root/src/main/res") pk=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" -I "$t/lstar.apk" \
  -J "$gen" --extra-packages "$extra" -F "$ap.tmp" 2> "$t/aapt.log" || { cat "$t/aapt.log" >&2; exit 1; }
grep -q 'Theme_Vela_Tv=0x7f090008;' "$gen/io/vela/tv/R.java" || { echo "Theme.Vela.Tv is not 0x7f090008" >&2; exit 1; }
rm "$gen/io/vela/tv/R.java"
mv "$ap.tmp" "$ap"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.vela.tv\n' \
  "$root/src/main/AndroidManifest.xml" "$t/assets" "$ap" > "$t/robo/com/android/tools/test_config.properties"
