#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after it copied the resolved AARs to target/aars/{main,test}:
# puts each AAR's classes on the class path of its scope and links the app's resources with the
# libraries' ones through Debian's aapt, giving R for every package and the resource apk that
# Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
T=target
rm -rf $T/aar-x
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar-x/$scope/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
