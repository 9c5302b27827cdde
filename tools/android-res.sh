#!/usr/bin/env bash
# Build step run by Maven before compiling: puts the classes of the AndroidX, Material and
# Firebase AARs where javac and the tests see them, has Debian's aapt make R for the app and
# every library with resources, and writes the three settings Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/exploded" "$target/generated-sources/r" "$target/test-aar-classes"
mkdir -p "$target/aar/exploded" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

unpack_classes() {  # aar dir, destination of its classes
    unzip -qo "$1/classes.jar" -d "$2"
    for jar in "$1"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar/exploded/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$target/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    dir=$target/aar/exploded/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$target/test-aar-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.garrevio.mirrorlite
PROPS
