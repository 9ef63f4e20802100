#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin, generate-sources): unpacks each AAR that
# maven-dependency-plugin copied to target/aars, puts its classes.jar on the class path
# (target/classes), compiles src/main/res with the AARs' res through Debian's aapt into R classes
# and a resource apk, and writes the config Robolectric reads from the test class path.
set -eu
cd "$(dirname "$0")/.."
root=$PWD
framework=$1
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  (cd "$t/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat:com.rey.material \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.privivik.learnenglishwithstory
END
