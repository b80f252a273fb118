#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, test-only ones into
# target/test-aar-classes), runs aapt over the app's and the AARs' resources to make R and the
# resource package, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$base/target}"
aars="$target/aar-files"
unpacked="$target/aar"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$unpacked" \
    "$target/generated-test-resources/com/android/tools"

resdirs=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    case "$name" in
        androidx.*) out="$target/test-aar-classes" ;;
        *) out="$target/classes"
           [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
           pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
           [ -n "$pkg" ] && packages+=("$pkg") ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obromex.ubi
PROPS
