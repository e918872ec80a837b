#!/usr/bin/env bash
# Unpacks the support library AARs into the class output and makes R with Debian's aapt
# (shared/BUILD.md: "AARs in a plain Maven build"). Arguments: project dir, build dir.
set -euo pipefail
base=$1
out=$2
cd "$base"
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/android" \
         "$out/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d assets ] && assets=(-A assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$out/generated-sources/r" -M AndroidManifest.xml -S res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/android/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/AndroidManifest.xml
android_resource_apk=$out/android/resources.ap_
android_custom_package=com.Alberex.MusicDJButuhKasihSayangRomantis
PROPS
