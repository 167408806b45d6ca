#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aars, links src/main/res with their res/ into
# target/resources.ap_ (read by Robolectric), writes R for the app and for each library package,
# and copies the AARs' classes into target/classes so that javac and the tests see them.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p "$gen" target/classes
res=(-S src/main/res)
pkgs=()
for file in target/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_
