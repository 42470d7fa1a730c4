#!/usr/bin/env bash
# The Android part of the build, run by pom.xml before compiling: unpacks the AARs that Maven
# fetched (their classes onto the class paths), links every resource with Debian's aapt into the
# resource APK that Robolectric reads, writes the libraries' R classes, and points Robolectric at
# the APK, the manifest and the assets through com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar-main/*.aar "$T"/aar-test/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */aar-test/*) classes=$T/test-classes ;;
        *) classes=$T/classes ;;
    esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$classes" = "$T/classes" ] && [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name="x"/> shorthand of aapt2.
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r src/main/assets/. "$CAP/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Debian's framework-res.apk (API 29) has no android:lStar, dropped above from androidx.core's
# ColorStateListItem; its classes read that index only when an item sets it, and fall back to lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
    's/^( *public static int ColorStateListItem)_lStar( *= *[0-9]+;)$/&\n\1_android_lStar\2/' {} +
# The committed R.java stays the app's R; public.xml gives the APK its ids.
rm "$T/generated-sources/r/com/ixvafen/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixvafen.app
PROPS
