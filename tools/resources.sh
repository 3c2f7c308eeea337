#!/usr/bin/env bash
# Compiles res/ with Debian's aapt into target/resources.ap_ (read by Robolectric) and builds the
# R classes of the libraries into target/r-classes. The app's own R.java is hand-written and kept.
# Argument: the test class path (exec-maven-plugin's <classpath/>).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
rm -rf "$out" target/r target/r-classes
mkdir -p "$out/libs" target/r target/r-classes
framework=/usr/share/android-framework-res/framework-res.apk
packages=()
res_args=()
IFS=: read -ra jars <<<"$1"
for jar in "${jars[@]}"; do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  dir="$out/libs/$(basename "${jar%.jar}")"
  mkdir -p "$dir"
  unzip -qo "$aar" 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/AndroidManifest.xml" ] || continue
  packages+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$dir/res" ] || continue
  # aapt 1 traps: aapt2's short id form, and lStar, an attribute newer than the framework here.
  find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g'
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's/\s(android:)?lStar="[^"]*"//g'
  res_args+=(-S "$dir/res")
done
# aapt's copy of the manifest loses the attributes newer than its framework.
sed -E 's/\s+android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.dalbelor.cloud' | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -M "$out/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -m -J target/r -F target/resources.ap_
rm -f target/r/com/dalbelor/cloud/R.java
find target/r -name R.java > "$out/sources.txt"
javac -nowarn -d target/r-classes @"$out/sources.txt"
