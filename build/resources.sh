#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and runs Debian's aapt
# over the app's resources and the libraries' to make R and the resource apk for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"

unpack() {  # aar, where its classes go
  local aar=$1 dir=$aars/x/$(basename "$1" .aar)
  if [ ! -f "$2/.aar-$(basename "$dir")" ]; then   # the classes, again after a clean of the classes folder
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null
    done
    touch "$2/.aar-$(basename "$dir")"
  fi
  if [ ! -d "$dir/res1" ] && [ -d "$dir/res" ]; then
    if [ -n "$(ls -A "$dir/res")" ]; then   # aapt 1 reads aapt2's resources after three patches
      cp -r "$dir/res" "$dir/res1"
      find "$dir/res1" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
}
for a in "$aars"/*.aar; do unpack "$a" "$target/classes"; done
for a in "$aars"/test/*.aar; do unpack "$a" "$target/test-classes"; done

args=(); pkgs=()
for d in "$aars"/x/*/res1; do
  [ -d "$d" ] || continue
  case "$d" in */monitor-*|*/espresso-*) continue;; esac
  args+=(-S "$d")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$d")/AndroidManifest.xml" | head -1)")
done
res=$target/res1
rm -rf "$res" && cp -r "$base/src/main/res" "$res"
find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$res" "${args[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=solredor.GlobalFreeCall
P
