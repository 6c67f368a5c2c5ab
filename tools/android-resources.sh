#!/bin/bash
# Build step (run by Maven at generate-sources, from the project root): puts the unpacked AARs' classes on the
# class paths, makes R for the app and for each library with resources plus target/resources.ap_ with aapt, and
# writes the test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p $target/aars $target/classes $target/test-classes/com/android/tools $target/generated-sources/r

for file in $target/aar-files/*.aar; do
    dir=$target/aars/$(basename "$file" .aar)
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

res_args=()
packages=()
for aar in $target/aars/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        # exit code 11: a jar that holds nothing but META-INF
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d $target/classes || [ $? -eq 11 ]; }
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r -F $target/resources.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.nornelix.main
PROPS
