#!/bin/sh
# Makes a part's resource apk with Debian's aapt, from its AndroidManifest.xml, its src/main/res
# if it has one, and, when aar-classpath's target dir is given, the support AARs' resources that
# aar-classpath unpacked (with R.java for the part and those AARs' packages). The Robolectric
# config naming the apk goes with the part's classes, so modules that use the part (the example)
# read the same resources. Run from the part's folder:
#   make-resources.sh <target dir> <package> [<aar-classpath target dir>]
set -e
target=$1
package=$2
aars=$3
set --
[ -d src/main/res ] && set -- "$@" -S src/main/res
packages=""
if [ -n "$aars" ]; then
  for aar in "$aars"/aars/*-28.0.0.aar.d; do
    [ -d "$aar/res" ] && set -- "$@" -S "$aar/res"
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
  done
fi
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay ${packages:+--extra-packages "$packages"} \
  -M src/main/AndroidManifest.xml "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
