#!/bin/sh
# Makes R.java (for this part and the support library's packages) and the resource apk that
# Robolectric reads, with Debian's aapt, from src/main/res and the support AARs' resources that
# aar-classpath unpacked; the Robolectric config naming them goes with the classes, so modules that
# use this part (the example) read the same resources. Usage: make-resources.sh <target dir> <aar-classpath target dir>
set -e
target=$1
aars=$2/aars
set --
packages=""
for aar in "$aars"/*-28.0.0.aar.d; do
  [ -d "$aar/res" ] && set -- "$@" -S "$aar/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  packages="$packages${packages:+:}$package"
done
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.danmaku.ijk.media.player
PROPS
