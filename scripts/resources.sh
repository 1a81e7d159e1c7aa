#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied, compiles the
# app's and the AARs' resources with Debian's aapt into BUILD/resources.ap_, makes the libraries'
# R classes, and writes the test config through which Robolectric finds the resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
build=${1:-$base/target}
aars=$build/aars
rm -rf "$aars" "$build/generated-sources/r"
mkdir -p "$aars" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
res=()
pkgs=()
for f in "$build"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$build/classes"
  fi
  if [ -d "$d/res" ]; then
    # old aapt knows <item type="id" name="x"/>, not <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then
  assets=(-A "$base/src/main/assets")
fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$build/resources.ap_" -J "$build/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=se.fenronia.vp.ViewPoint
PROPS
