#!/usr/bin/env bash
# Build step called by the pom (antrun): unpacks the AARs that Maven copied into target/aar, puts
# their classes on the main and test class paths, and runs Debian's aapt over the app's and the
# AARs' resources to write R.java for every package plus the resource apk that Robolectric reads.
set -euo pipefail
target=$1 framework=$2 gen=$3
base=$(cd "$target/.." && pwd)
out=$target/aar/x
rm -rf "$out" "$gen" && mkdir -p "$out" "$gen" "$target/aapt" "$target/classes" "$target/test-classes"
res_args=() packages=()
unpack() { # aar, class folder
  local dir=$out/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no aapt2 shorthand <id name="x"/> in values files.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}
for aar in "$target"/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
# API 29's framework, which aapt links against, has no microphone or camera service type: aapt gets
# a copy of the manifest without that attribute (so the package that Robolectric parses from the apk
# has no service type), and Robolectric's config names the real manifest.
sed -E 's# android:foregroundServiceType="[^"]*"##' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/app.apk" 2>&1
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/app.apk
android_custom_package=world.spektalk.mobile
PROPS
