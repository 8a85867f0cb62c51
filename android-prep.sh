#!/usr/bin/env bash
# Android inputs for the Maven build (run by maven-antrun-plugin in generate-sources;
# maven-dependency-plugin has already copied the AARs to target/aar/{main,test}):
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) go to target/classes (test AARs:
#     target/test-classes), where kotlinc, kapt, javac and surefire all see them;
#  2. patch what API-29 aapt cannot compile in the AARs' res/;
#  3. aapt: R.java for the app and for every library that has resources, compiled here into
#     target/classes, and the resource APK target/resources.ap_ that Robolectric loads.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.brinotia.hypnos
X=$T/aar-x
GEN=$T/generated-sources/r
die() { echo "android-prep: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt missing (apt-get install -y aapt android-framework-res)"
command -v unzip >/dev/null || die "unzip missing (apt-get install -y unzip)"
[ -f "$FW" ] || die "$FW missing (apt-get install -y android-framework-res)"

rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

unpack() { # $1 aar, $2 class output dir, $3 main|test
  local d="$X/$3/$(basename "$1" .aar)" j
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes" main; done
for a in "$T"/aar/test/*.aar; do if [ -f "$a" ]; then unpack "$a" "$T/test-classes" test; fi; done

# What aapt 1 (API 29) rejects in the AARs' values, rewritten so that every R field stays:
#  - <attr name="android:lStar"/> (API 31; androidx.core >= 1.6, ColorStateListItem) becomes a
#    local attr android_lStar: same field R.styleable.ColorStateListItem_android_lStar, which
#    core's code reads (deleting the line gives NoSuchFieldError at run time);
#  - <id name="x"/> (aapt2 shorthand; lifecycle, savedstate) becomes <item type="id" name="x"/>;
#  - <attr format="float" name="android:alpha"/> (constraintlayout) loses its format: aapt 1
#    takes it for a redefinition of the framework attr.
find "$X/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[A-Za-z]+)" format="[^"]*"#<attr name="\1"#g'
# aapt 1 rejects a reference to an id that the same layout declares further down
# (material's material_clock_period_toggle.xml): declare it where it is used.
find "$X/main" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

# -S: the app's res first (it wins), then each main AAR's res. --extra-packages: the package of
# each AAR whose R.txt is not empty (its code reads its own R class).
args=(-S src/main/res); pkgs=()
# The android.support AARs (material-dialogs' base) define the same attrs as androidx with other
# formats: their res is left out, and their R classes get the same symbols from androidx's res.
for d in "$X"/main/*/; do
  case "$d" in *"/com.android.support."*) ;; *) if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi ;; esac
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -A src/main/assets \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" --output-text-symbols "$T" \
  -F "$T/resources.ap_"

# The R classes (33 packages, ~66 MB of source) are compiled once, here, instead of being
# handed to kotlinc and javac as sources.
javac -nowarn --release 11 -encoding UTF-8 -d "$T/classes" $(find "$GEN" -name R.java)
echo "android-prep: $(ls "$T"/aar/main/*.aar | wc -l) AARs; R for $PKG + ${#pkgs[@]} library packages; $T/resources.ap_"
