#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes, res/ for aapt) and links the app's and
# the libraries' resources with aapt v1, writing R and resources.ap_, plus Robolectric's config.
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/>; the API 29 framework has no android:lStar (core 1.7+).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar: point it at the library's own lStar.
sed -i 's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
    "$target/generated-sources/r/androidx/core/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
    "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
