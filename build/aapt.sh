#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs: makes R for the app and for each
# library package and the resource APK that Robolectric loads; puts each AAR's classes.jar into
# target/classes, where the compiler and the tests see them.
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
res=(-S "$root/src/main/res"); packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -f "$aar/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.torvarel.kisskiss
CONF
