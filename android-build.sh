#!/usr/bin/env bash
# Build step that the Android Gradle plugin does elsewhere: unpacks the AARs that Maven copied to
# target/aar-files (classes onto the class paths), then compiles the app's resources with those of
# the AARs by Debian's aapt into R classes and target/app.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res=(); packages=()
for aar in aar-files/main/*.aar aar-files/test/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    case "$aar" in */test/*) classes=test-classes ;; *) classes=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
    -S ../src/main/res -A ../src/main/assets "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
