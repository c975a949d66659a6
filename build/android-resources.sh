#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class paths (test-only AARs on the test one), links the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_, writes the libraries' R classes
# and tells Robolectric where the manifest and the resource table are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target gen=target/generated-sources/aapt
rm -rf "$t/aar/x" "$gen"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) x="$t/aar/x/$(basename "$aar" .aar)" out="$t/test-classes"
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
  [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -s "$x/R.txt" ]; then
    if [ -d "$x/res" ]; then
      # aapt 1 rejects <id name=".."/> and core's android:lStar (missing from the framework-res it links to)
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$x/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$t/resources.ap_"
# The app's own ids stand in the checked-in R.java; res/values/public.xml makes aapt give the same ones.
rm "$gen/com/solvoto/app/R.java"
sed -i 's/public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\1;/' "$gen/androidx/core/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solvoto.app
PROPS
