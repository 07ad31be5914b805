#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that dependency:copy-dependencies
# left in target/aars, puts its classes into target/classes (first on the compile and test class
# paths), and makes R with Debian's aapt from the app's res, the AARs' res and the manifest.
# Robolectric reads the resources, assets and manifest from the resulting target/dlttr.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # exit 11: nothing but META-INF in the jar
    [ -f "$j" ] && { unzip -qo "$j" -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; }
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/dlttr.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The project keeps its own Manifest.java; aapt writes one per package because of the
# C2D_MESSAGE permission, and none of them is needed.
find $t/generated-sources/r -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_custom_package=com.norberex.dlttr\n' "$PWD/$t/dlttr.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
