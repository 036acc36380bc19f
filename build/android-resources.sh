#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so
# this unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes
# on the main (compile scope) or test (test scope only) class path, and feeds their resources with
# the app's own to Debian's aapt. aapt writes R for the app and for every library package, and
# the resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
aars=target/aars
rm -rf "$aars/unpacked" target/generated-sources/r
mkdir -p "$aars/unpacked" target/classes target/test-classes target/generated-sources/r

resources=()
packages=()
for scope in compile test; do
    [ "$scope" = compile ] && classes=target/classes || classes=target/test-classes
    for aar in "$aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$aars/unpacked/$name"
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        [ "$scope" = compile ] || continue
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resources+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resources[@]}" \
    -A src/main/assets \
    -J target/generated-sources/r \
    --extra-packages "$extra" \
    -F target/resources.apk

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.projects.twyn.yannapoche
PROPS
