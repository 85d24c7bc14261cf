#!/bin/sh
# Unpacks the AARs (classes.jar, res, manifest), then builds R for the manifest's package and for each library package that has resources, and the
# binary resource package that Robolectric reads, with Debian's aapt.
# Usage: aapt.sh <framework-res.apk> <folder of the AARs, test AARs in its test/> <target folder>
set -e
fw=$1; aars=$2; out=$3
base=$(cd "$(dirname "$0")/.." && pwd)
libs=""; pkgs=""
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "$aar" classes.jar res AndroidManifest.xml)
  [ -d "$d/res" ] || continue
  # aapt 1 knows ids only in the long form.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
  libs="$libs -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -I "$fw" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $libs --extra-packages "${pkgs#:}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
