#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the support library AARs that copy-dependencies put in
# target/aar (classes into target/classes) and the test AARs in target/test-aar (into
# target/test-classes), then links src/main/res with the AARs' resources through Debian's aapt:
# R for the app and each library package, and target/resources.ap_ plus the config Robolectric
# reads. The assets are src/main/assets with the converter stand-in (stubs/ffmpeg) as bin/ffmpeg,
# where the app's bundled converter lies.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/unpacked"

res_args=()
packages=()
unpack() { # aar, classes folder
    local dir="$T/unpacked/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])  # 11: nothing but META-INF
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aar/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/test-classes"; done

rm -rf "$T/assets" && cp -r src/main/assets "$T/assets"
mkdir -p "$T/assets/bin" && cp stubs/ffmpeg/ffmpeg "$T/assets/bin/ffmpeg"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.melrero.android.collavo
PROPS
