#!/usr/bin/env bash
# Turns the AAR dependencies that maven-dependency-plugin copied into
#   $AAR_DIR/main/*.aar   (compile + runtime scope)
#   $AAR_DIR/all/*.aar    (every scope, incl. test-only AARs such as androidx.test:monitor)
# into something plain Maven can use:
#   1. classes.jar (+ libs/*.jar) of main AARs  -> unpacked into target/classes
#      classes.jar of test-only AARs            -> unpacked into target/test-classes
#   2. res/ of every main AAR, patched for aapt v1, -> one aapt -S overlay each
#   3. aapt (v1, Debian) compiles src/main/res + all AAR res against the API-29
#      framework-res.apk into target/robolectric/resources.ap_ and writes
#      R.java for the app package and for every AAR package that has resources
#      (--extra-packages) into target/generated-sources/r.
set -euo pipefail

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${AAR_DIR:?}"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}"
APP_RES="${APP_RES:-$BASEDIR/src/main/res}"
MIN_SDK="${MIN_SDK:-21}"
TARGET_SDK="${TARGET_SDK:-29}"

CLASSES="$BUILD_DIR/classes"
TEST_CLASSES="$BUILD_DIR/test-classes"
UNPACKED="$BUILD_DIR/aar-unpacked"
PATCHED_RES="$BUILD_DIR/aar-res"
R_DIR="$BUILD_DIR/generated-sources/r"
APK_DIR="$BUILD_DIR/robolectric"

command -v "$AAPT" >/dev/null || { echo "ERROR: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "ERROR: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
# unzip is on the image; fall back to python3 or the JDK's jar tool (slower).
unzip_to() { # $1 = archive, $2 = destination dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  elif command -v python3 >/dev/null; then python3 -m zipfile -e "$1" "$2"
  else (cd "$2" && "${JAVA_HOME:-/usr}/bin/jar" xf "$(realpath "$1")"); fi
}

rm -rf "$UNPACKED" "$PATCHED_RES" "$R_DIR" "$APK_DIR"
mkdir -p "$CLASSES" "$TEST_CLASSES" "$UNPACKED" "$PATCHED_RES" "$R_DIR" "$APK_DIR"

# Extracts the classes of one unpacked AAR into a class directory. META-INF is
# kept (Kotlin libraries need META-INF/*.kotlin_module for top-level functions);
# per-jar manifests, module-info and multi-release dirs are dropped afterwards
# (a module-info.class in target/classes would make surefire use the module path).
extract_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip_to "$jar" "$2"
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/META-INF/versions" "$2/module-info.class"
}

# The package attribute of an AAR's AndroidManifest.xml.
manifest_package() {
  grep -o '[[:space:]]package="[^"]*"' "$1" | head -n1 | sed -E 's/.*package="([^"]*)"/\1/'
}

declare -a res_args=()
packages=""
n_main=0; n_test=0

# Main AARs (glob order = groupId.artifactId alphabetical). aapt gives the
# first -S the highest priority: the app's res/ comes first, so it can override
# library resources; the order between libraries only matters for resources
# defined by two libraries, and none are in the AndroidX/Material set used here.
for aar in "$AAR_DIR"/main/*.aar; do
  [ -f "$aar" ] || continue
  name="$(basename "$aar" .aar)"
  dir="$UNPACKED/$name"
  unzip_to "$aar" "$dir"
  extract_classes "$dir" "$CLASSES"
  n_main=$((n_main + 1))

  # Only AARs that ship resources get an overlay and an R class: the others'
  # classes never reference their own R.
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    cp -r "$dir/res" "$PATCHED_RES/$name"
    res_args+=(-S "$PATCHED_RES/$name")
    pkg="$(manifest_package "$dir/AndroidManifest.xml")"
    packages="${packages:+$packages:}$pkg"
  fi
done

# Test-only AARs (e.g. androidx.test:monitor from Robolectric): classes only.
for aar in "$AAR_DIR"/all/*.aar; do
  [ -f "$aar" ] || continue
  name="$(basename "$aar" .aar)"
  [ -f "$AAR_DIR/main/$name.aar" ] && continue
  dir="$UNPACKED/test-$name"
  unzip_to "$aar" "$dir"
  extract_classes "$dir" "$TEST_CLASSES"
  n_test=$((n_test + 1))
done

# aapt v1 cannot read three things that AGP/aapt2-era AARs contain:
#  - <id name="x"/>                  -> <item type="id" name="x"/>
#  - <attr name="android:foo" format=".."/> inside declare-styleable
#    ("Attribute android:foo has already been defined") -> drop the format
#  - forward references "@id/x" to an id declared later with "@+id/x" in the
#    same layout ("No resource found that matches the given name") -> "@+id/x"
if [ -n "$(ls -A "$PATCHED_RES")" ]; then
  find "$PATCHED_RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$PATCHED_RES" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#"@id/#"@+id/#g'
fi

cmd=("$AAPT" package -f -m
  --auto-add-overlay
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK"
  -M "$MANIFEST"
  -I "$FRAMEWORK_RES"
  -S "$APP_RES" "${res_args[@]}"
  -J "$R_DIR"
  -F "$APK_DIR/resources.ap_"
  --output-text-symbols "$APK_DIR")
[ -n "$packages" ] && cmd+=(--extra-packages "$packages")

echo "[android-resources] $n_main main AARs, $n_test test-only AARs, R packages: $packages"
echo "[android-resources] ${cmd[*]}" > "$APK_DIR/aapt-command.txt"
"${cmd[@]}"
echo "[android-resources] wrote $APK_DIR/resources.ap_ and $(find "$R_DIR" -name R.java | wc -l) R.java files"
