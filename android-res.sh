#!/usr/bin/env bash
# Build step called by Maven (pom.xml, antrun): unpacks the AndroidX, Material and Glide .aar files
# that antrun copied to target/aar-files, puts their classes in target/classes, makes R for the app
# and every library package with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
    for aar in "$target/aar-files/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        name=${name%-[0-9]*}
        dir="$target/aar/$name"
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        [ "$scope" = main ] || continue
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects a format on an android: attribute that a styleable redeclares.
            find "$dir/res" -name 'values*.xml' -exec sed -i -E \
                -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=pl.belvofen.carlocator
PROPS
