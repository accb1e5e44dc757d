#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the classes of the AARs that maven-dependency-plugin
# copied to target/aar on the class path, compiles the resources with Debian's aapt (R.java for the
# app and every library, and the resource file), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res)
packages=()

# Each AAR: its jars into the given classes folder, its res folder (fixed for aapt v1) beside it.
desempacotar() {
    local aar=$1 classes=$2 dir
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x META-INF/MANIFEST.MF -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither the short <id name=".."/> form nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar#android_lStar#g' {} +
        if grep -rqs 'name="android_lStar"' "$dir/res"; then
            mkdir -p "$dir/res/values"
            echo '<resources><attr name="android_lStar" format="float"/></resources>' >"$dir/res/values/lstar.xml"
        fi
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aar/app/*.aar; do desempacotar "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do desempacotar "$aar" "$target/test-classes"; done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat >"$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dranenia.entregador
PROPS
