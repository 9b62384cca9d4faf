#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (Maven puts no AAR on a class path)
# and makes R with Debian's aapt from src/main/res and appcompat's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" && mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    case "$name" in test-*) dest=$t/test-classes ;; esac
    unzip -q -o "$aar" -d "$t/aar-x/$name"
    for jar in "$t/aar-x/$name/classes.jar" "$t/aar-x/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
done
# the app's assets merged with those of the AARs (pdfbox-android reads its fonts from there)
rm -rf "$t/merged-assets" && mkdir -p "$t/merged-assets"
for a in "$t"/aar-x/*/assets src/main/assets; do
    if [ -d "$a" ]; then cp -r "$a"/. "$t/merged-assets"/; fi
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$t/aar-x/appcompat-v7/res" -A "$t/merged-assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
