#!/usr/bin/env bash
# Unpacks the AndroidX (and other) AARs that maven-dependency-plugin copied, puts their classes on the
# class path (target/classes, target/test-classes), and runs Debian's aapt to make R and the resources apk.
set -euo pipefail
target=$1
framework=$2
base=$(pwd)
unpacked="$target/aar"
mkdir -p "$unpacked" "$target/lib-classes" "$target/lib-test-classes" "$target/generated-sources/r"
res_args=()
packages=()
unpack() { # aar-file dest-classes
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar, unknown to the framework it links against
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
        -e 's#android:lStar="[^"]*"##g'
    fi
  fi
  [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unzipped" ] && unzip -q -n "$dir/classes.jar" -d "$classes"
  if [ ! -f "$dir/.unzipped" ]; then
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -n "$j" -d "$classes"; done
    touch "$dir/.unzipped"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$target"/aars/*.aar; do unpack "$a" "$target/lib-classes"; done
for a in "$target"/test-aars/*.aar; do unpack "$a" "$target/lib-test-classes"; done
# Each build starts from the library classes alone, so no class of a moved or deleted source lingers.
rm -rf "$target/classes" "$target/test-classes"
cp -a "$target/lib-classes" "$target/classes"
cp -a "$target/lib-test-classes" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}:com.selvero.xyxpos.core")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selvero.xyxpos.ordersystem.advertisement
PROPS
