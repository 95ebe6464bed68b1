#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes onto the classpath, their res/
# for aapt. Then aapt makes R (app and libraries) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r" && mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
# aapt takes the res of dependants before their dependencies
order="facebook-login facebook-share facebook-common facebook-core design appcompat-v7 cardview-v7
  recyclerview-v7 transition support-v4 support-fragment support-core-ui support-media-compat
  support-core-utils animated-vector-drawable support-vector-drawable support-compat runtime"
res=(-S src/main/res) packages=()
for name in $order $(cd $t/aar && ls *.aar | sed 's/\.aar$//'); do
  aar=$t/aar/$name.aar; dir=$t/aar-res/$name
  [ -f "$aar" ] && [ ! -d "$dir" ] || continue
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case $name in monitor|espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=alvetia.FacebookPhotoBackup
PROPS
