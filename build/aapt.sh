#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, resources for aapt) and makes R + resources.ap_ with Debian's aapt.
set -e
BASE="$1"; TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES_ARGS=(); PACKAGES=()
for kind in main test; do
    classes="$TARGET/classes"; [ "$kind" = test ] && classes="$TARGET/test-classes"
    mkdir -p "$classes"
    for aar in "$TARGET"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir="$TARGET/aar-exploded/$kind/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
            done
            if [ -d "$dir/res" ]; then
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
                find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
        fi
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            RES_ARGS+=(-S "$dir/res")
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$TARGET/generated-sources/r"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
