#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# wrote the paths of all AAR dependencies (transitive, all scopes) to target/aars.txt .
#  1. put each AAR's classes.jar (+ libs/*.jar) on the classpath by unzipping into target/classes
#  2. aapt: R.java for the app package, the SDK package and every AAR package (same ids), and a resource apk
#  3. javac the R classes into target/classes
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target; A=$T/aars; GEN=$T/generated-sources/r
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/classes $T/test-classes/com/android/tools "$GEN"

rm -rf "$A"; mkdir -p "$A"
IFS=: read -r -a aars < $T/aars.txt || true      # one line, ':'-separated, no trailing newline
for aar in "${aars[@]}"; do unzip -qo "$aar" -d "$A/$(basename "$aar" .aar)"; done
res_args=(-S src/main/res); pkgs=()
for d in "$A"/*/; do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAR res is aapt2 output; make it digestible for Debian's aapt (API 29):
    #  <id name=x/> -> <item type="id">; no format= on android: attrs; android:lStar (API 31) -> local attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    # aapt1 rejects forward @id/ references that aapt2 accepts: declare them on use
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  # every AAR with resources (own or inherited, per R.txt) gets an R class
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' com.melvarel.sdk "${pkgs[@]}" | grep . | sort -u | grep -vx "$PKG" | paste -sd:)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" -F $T/app-resources.apk
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find "$GEN" -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-resources.apk
android_custom_package=$PKG
P
echo "android-prep: $(ls -d "$A"/*/ | wc -l) aars, ${#pkgs[@]} res packages, R for $PKG:$extra" | cut -c1-300
