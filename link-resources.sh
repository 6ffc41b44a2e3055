#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars (target/test-aars
# for the tests), puts their classes where the compilers (target/classes) and the tests
# (target/test-classes) find them, and links the app's resources with theirs through Debian's aapt,
# generating R and the resources .ap_ that Robolectric loads.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack() { # AAR, folder for its classes
    rm -rf "${1%.aar}" && mkdir "${1%.aar}" && (cd "${1%.aar}" && jar xf "$1")
    (cd "$2" && jar xf "${1%.aar}/classes.jar")
}
resources=() packages=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    [ -d "${aar%.aar}/res" ] && resources+=(-S "${aar%.aar}/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml")")
done
for aar in "$target"/test-aars/*.aar; do
    unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=hacker.world.ironman
PROPERTIES
