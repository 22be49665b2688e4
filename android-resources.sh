#!/usr/bin/env bash
# Opens the AARs that Maven copied to target/aar and links the app's resources with aapt v1:
#   target/classes, target/test-classes   the AARs' classes (app AARs, then test-only AARs)
#   target/generated-sources/r            R classes of the libraries (the app keeps its own R.java)
#   target/resources.ap_                  the resource apk that Robolectric loads
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
work=$target/aar/open
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

open_aar() { # aar, class output
    local dir=$work/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}
for aar in "$target"/aar/app/*.aar; do open_aar "$aar" "$target/classes"; done
app_dirs=("$work"/*)
for aar in "$target"/aar/test/*.aar; do open_aar "$aar" "$target/test-classes"; done

# aapt v1 knows neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' "$work"/*/res/values*/*.xml
sed -i '/<attr name="android:lStar"\/>/d' "$work"/core-*/res/values/values.xml

resources=(-S src/main/res)
packages=()
assets=()
for dir in "${app_dirs[@]}"; do
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# The framework apk here is API 29: attributes it lacks stay out of the copy aapt reads.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"

aapt package -f --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" "${resources[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$target/generated-sources/r" \
    -I "$framework" -F "$target/resources.ap_"

# The app's own R.java is committed; public.xml keeps aapt's ids equal to it.
mv "$target/generated-sources/r/com/cyletra/fiscalprinter/R.java" "$target/aapt/R.java"
# core reads ColorStateListItem_android_lStar; it shares the index of ColorStateListItem_lStar.
sed -i -E 's#^(\s*public static (final )?int )ColorStateListItem_lStar( = [0-9]+;)#&\n\1ColorStateListItem_android_lStar\3#' \
    "$target/generated-sources/r/androidx/core/R.java"
