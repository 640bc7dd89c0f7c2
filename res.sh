#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (test-scope ones in target/test-classes), and has
# Debian's aapt make R (for the app and each library package) and target/resources.ap_ for Robolectric.
set -e
cd target
rm -rf aar generated-sources/r
mkdir -p aar generated-sources/r classes test-classes
res=""
paquetes=""
for archivo in aars/*/*.aar; do
    scope=$(basename "$(dirname "$archivo")")
    dir=aar/$(basename "$archivo" .aar)
    mkdir -p "$dir"
    unzip -q -o "$archivo" -d "$dir"
    destino=classes
    [ "$scope" = test ] && destino=test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$destino" -x 'META-INF/*'
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 with API 29's framework-res refuses these two forms.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        paquetes="$paquetes${paquetes:+:}$paquete"
    fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$paquetes" -F resources.ap_
