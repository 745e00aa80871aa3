#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs Maven resolved, puts their classes
# into target/classes, compiles all resources with aapt into target/resources.apk plus
# R.java for the app and every AAR package, and points Robolectric at the result.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
mapfile -t aars < <(tr ':' '\n' < "$T/aars.txt" | grep . || true)   # Maven's order
res=(); [ -d src/main/res ] && res=(-S src/main/res)   # first -S wins: app res overrides AARs'
pkgs=()
for aar in "${aars[@]}" "$T"/extra-aars/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor a format on an android: attr (aapt2 output)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# declare every id the AARs use: aapt 1 rejects @id/x that a layout defines only further down
mkdir -p "$T/aars/ids/values"
{ echo '<resources>'
  find "$T/aars" -name R.txt -exec cat {} + | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > "$T/aars/ids/values/ids.xml"
res+=(-S "$T/aars/ids")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.rallenix.edu
PROPS
