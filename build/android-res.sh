#!/usr/bin/env bash
# Does the Android build's part that Maven has no plug-in for: unpacks the support-library AARs
# (their classes.jar onto the class path, their res/ to aapt) and runs Debian's aapt, which writes
# R.java and packages the resources for Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
target="$top/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/android/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # Test-only AARs (androidx.test) go to the test class path, the app's libraries beside its classes.
    case "$name" in
        androidx.test.*) dest="$target/android" ;;
        *) dest="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$dest" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF" "$target/android/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
    -A "$top/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
cat > "$target/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.drarivex.saahosongs
PROPS
