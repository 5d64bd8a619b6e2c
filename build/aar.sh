#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the classes of the AARs that maven-dependency-plugin
# copied to TARGET/aar (test-scope ones onto the test class path), compiles src/main/res with the AARs'
# res into a resource apk and R sources with Debian's aapt, and tells Robolectric where they are.
set -e
t=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$t/aar/x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$x/$name
    unzip -q -o "$aar" -d "$d"
    out=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    # support-compat's res clash with androidx.core's.
    [ -d "$d/res" ] && [[ $name != support-compat-* ]] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" -F "$t/resources.ap_" -J "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.iflytek.musicexam
PROPS
