#!/bin/bash
# Makes R.java (the app's and each library's) and the resource APK with Debian's aapt,
# puts the AARs' classes on the class path (target/classes) and writes Robolectric's test config.
# Called by Maven (generate-sources) with the framework-res.apk to link against and the build folder.
set -e
cd "$(dirname "$0")"
FRAMEWORK="$1"
T="${2:-target}"
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes
        done
    fi
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I "$FRAMEWORK" ${EXTRA:+--extra-packages "$EXTRA"} \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T)/resources.ap_
android_custom_package=com.rensabex.celebrity
EOF
