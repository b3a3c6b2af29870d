#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied, puts their classes on Maven's
# class paths, and makes R and resources.apk with aapt for the app and Robolectric.
set -euo pipefail
framework_res=$1
top=$(cd "$(dirname "$0")/.." && pwd)
target=${2:-$top/target}
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aar-res"

unpack() { # $1: folder of copied AARs, $2: class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
    # A marker per AAR in the class folder: a cleaned folder is filled again.
    if [ ! -e "$2/.aar-$name" ]; then
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' >/dev/null 2>&1 || true
      done
      touch "$2/.aar-$name"
    fi
  done
}
unpack "$target/aar/main" "$target/classes"
# test AARs that are not also main AARs
for aar in "$target"/aar/test/*.aar; do
  [ -e "$target/aar/main/$(basename "$aar")" ] && rm -f "$aar"
done
unpack "$target/aar/test" "$target/test-classes"

# Resources of every AAR, with the values that aapt 1 and framework-res 29 cannot read rewritten.
res_args=()
packages=()
for dir in "$target"/aar-unpacked/*; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  fixed=$target/aar-res/$name
  if [ ! -d "$fixed" ]; then
    cp -r "$dir/res" "$fixed"
    find "$fixed" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar|android:windowSplashScreen|windowLayoutInDisplayCutoutMode">always/d' \
      -e 's#<attr name="(android:)?lStar"[^>]*/>##g'
    find "$fixed" -type d -name '*-v3[0-9]' -prune -exec rm -rf {} +
  fi
  res_args+=(-S "$fixed")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.core.telecom keeps the R class that the sources carry.
    [ "$pkg" != androidx.core.telecom ] && packages+=("$pkg")
  fi
done
rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -I "$framework_res" \
  -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.apk"
# The app's own R class is the one in src/main/java, pinned by res/values/public.xml.
rm -rf "$target/generated-sources/aapt/ru"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ru.garsanor.messenger
PROPS

# The SDK's native library stand-in, built for this machine (java.library.path points here).
mkdir -p "$target/native"
gcc -shared -fPIC -o "$target/native/libmatrix_sdk_ffi.so" "$top/stubs/native/matrix_sdk_ffi.c"
