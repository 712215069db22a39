#!/bin/sh
# Unpacks the aar dependencies (target/aar), puts their classes on the classpaths and compiles
# their res with the app's through Debian's aapt into R (target/generated-sources/r) and resources.ap_,
# then tells Robolectric where those are.  Usage: aapt.sh <basedir> <target dir> <framework-res.apk>
set -e
base=$1; cd "$2"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=; pkgs=
for f in aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  case $f in *monitor*|*espresso*) out=test-classes;; *) out=classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J generated-sources/r \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res -I "$3" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
