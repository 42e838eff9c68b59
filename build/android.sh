#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for: unpacks the AARs that
# maven-dependency-plugin listed (classes onto the class path, resources for aapt), links
# src/main/res with the libraries' resources through Debian's aapt into the resource apk that
# Robolectric reads, and generates R for the app and every library package.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
A=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tmp"

unpack() { # aar, classes dir
  local aar=$1 out=$2 dir
  dir=$A/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$dir/res-aapt"
    # aapt (the API 29 one) can't read the API 30+ qualified folders of aapt2-built libraries.
    find "$dir/res-aapt" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res-aapt" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  fi
}

STAMP=$A/.stamp
if [ ! -f "$STAMP" ] || ! cmp -s "$STAMP" <(cat "$T/aars-main.txt" "$T/aars-test.txt"); then
  tr ':' '\n' < "$T/aars-main.txt" | while read -r aar || [ -n "$aar" ]; do [ -n "$aar" ] && unpack "$aar" "$T/classes"; done
  tr ':' '\n' < "$T/aars-test.txt" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] && ! grep -qF "$aar" "$T/aars-main.txt" && unpack "$aar" "$T/test-classes"
  done
  # OpenCV's Android glue needs Android-only natives; stubs/ holds the working copies.
  rm -f "$T"/classes/org/opencv/android/Utils*.class "$T"/classes/org/opencv/android/OpenCVLoader*.class
  cat "$T/aars-main.txt" "$T/aars-test.txt" > "$STAMP"
fi

# Every id the libraries declare, declared up front: aapt can't resolve @id/x used before @+id/x.
IDS=$A/ids/values
mkdir -p "$IDS"
{
  echo '<resources>'
  cat "$A"/*/R.txt 2>/dev/null | awk '$2 == "id" {print "  <item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
  echo '</resources>'
} > "$IDS/ids.xml"

ARGS=(-S "$ROOT/src/main/res")
PACKAGES=()
for aar in $(tr ':' '\n' < "$T/aars-main.txt"); do
  dir=$A/$(basename "$aar" .aar)
  [ -d "$dir/res-aapt" ] && ARGS+=(-S "$dir/res-aapt")
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
ARGS+=(-S "$A/ids")
[ -d "$ROOT/src/main/assets" ] && ARGS+=(-A "$ROOT/src/main/assets")
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=de.zallarex.document.qrcode.scanner
PROPS
