#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) with the project folder as $1.
# Maven puts no AAR on a class path, so this script:
#  1. unpacks each AAR listed by maven-dependency-plugin (target/aar-runtime.txt,
#     target/aar-test.txt): classes.jar and libs/*.jar go into target/classes
#     (test-only AARs into target/test-classes); META-INF/*.kotlin_module files get the
#     AAR's name in front so they don't overwrite each other;
#  2. rewrites two aapt2-only spellings in the unpacked library res for Debian's aapt1;
#  3. runs aapt: R classes into target/generated-sources/r, resources into
#     target/resources.ap_;
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$(cd "$1" && pwd)
t="$base/target"
w="$t/aar"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$w" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

command -v aapt >/dev/null && [ -f "$fw" ] && command -v unzip >/dev/null || {
  echo "aapt, android-framework-res or unzip missing: run scripts/install-tools.sh" >&2; exit 1; }

aars() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }
runtime=$(aars "$t/aar-runtime.txt")
testonly=$(comm -13 <(echo "$runtime" | sort) <(aars "$t/aar-test.txt" | sort))

# name: <artifact dir's parent>_<file name>, e.g. material-dialogs_core-3.3.0
name() { echo "$(basename "$(dirname "$(dirname "$(dirname "$1")")")")_$(basename "$1" .aar)"; }

unpack() {  # $1 aar, $2 classes folder
  local n d; n=$(name "$1"); d="$w/$n"
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; mkdir -p "$d/x"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$d/x"; fi
  done
  rm -rf "$d/x/META-INF/MANIFEST.MF" "$d/x/module-info.class" "$d/x/META-INF/versions"
  for m in "$d"/x/META-INF/*.kotlin_module; do
    if [ -f "$m" ]; then mv "$m" "$d/x/META-INF/${n}_$(basename "$m")"; fi
  done
  cp -a "$d/x/." "$2/"
  if [ -d "$d/res" ]; then  # aapt1: <id name=x/> -> <item type="id">; no format on android: attrs
    { grep -rlE '<id name=|<attr[^>]*name="android:[^>]*format=|<attr[^>]*format=[^>]*name="android:' \
        "$d/res" --include='*.xml' || true; } |
      xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*(/>|></id>)#<item type="id" name="\1"/>#g' \
        -e '/<attr[^>]*name="android:/s#[[:space:]]+format="[^"]*"##'
  fi
  touch "$d/.done"
}

for a in $runtime; do unpack "$a" "$t/classes"; done
for a in $testonly; do unpack "$a" "$t/test-classes"; done

# aapt: the app's res first (the first -S wins a clash), then each AAR's res.
apk="$t/resources.ap_"
manifest="$base/src/main/AndroidManifest.xml"
args=(-S "$base/src/main/res")
extra=()
for a in $runtime; do
  d="$w/$(name "$a")"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2) || true
  # an R only for libraries whose classes read it
  [ -n "$pkg" ] && [ -d "$d/x" ] && grep -rqaF "${pkg//.//}/R\$" "$d/x" && extra+=("$pkg")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

if [ -f "$apk" ] && [ -z "$(find "$manifest" "$base/src/main/res" "${assets[@]:1}" "$t/aar-runtime.txt" -newer "$apk" 2>/dev/null | head -1)" ]; then
  echo "aar-res: resources up to date"
else
  rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
  xp=$(IFS=:; echo "${extra[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" "${args[@]}" "${assets[@]}" -I "$fw" \
    -J "$t/generated-sources/r" ${xp:+--extra-packages "$xp"} -F "$apk.tmp"
  mv "$apk.tmp" "$apk"
  echo "aar-res: R for the app and ${#extra[@]} libraries"
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.galdalio.clash
PROPS
