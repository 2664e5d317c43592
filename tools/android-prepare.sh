#!/bin/bash
# Run by maven-antrun-plugin in generate-sources, from the project base dir; $1 = target dir.
#  1. unpack every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aar/{main,test}/<file>/ (classes.jar, libs/, res/, assets/, manifest, R.txt)
#  2. put the classes of each AAR (classes.jar + libs/*.jar) into target/classes (main)
#     or target/test-classes (test): that is how they get onto Maven's compile/test class paths
#  3. aapt: app res + every library res dir -> target/resources.ap_ (+ merged assets), and
#     R.java for the app package and every library package that has resources
#     (--extra-packages) -> target/generated-sources/r
# Needs: aapt, android-framework-res (Debian), unzip.
set -euo pipefail
T=${1:-target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# ---- 1+2: unpack AARs (only when the set of AAR files changed) ---------------------------
STAMP="$T/aar/.stamp"
NEW_STAMP=$( (cd "$T/aar-files" 2>/dev/null && ls -l --time-style=+ */*.aar 2>/dev/null) | awk '{print $5, $NF}')
if [ ! -f "$STAMP" ] || [ "$(cat "$STAMP")" != "$NEW_STAMP" ]; then
  echo "android-prepare: AAR set changed: unpacking $(echo "$NEW_STAMP" | grep -c aar) AARs"
  rm -rf "$T/aar" "$T/classes" "$T/test-classes" "$T/resources.ap_"
  for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    mkdir -p "$out" "$T/aar/$scope"
    for f in "$T/aar-files/$scope"/*.aar; do
      [ -e "$f" ] || continue
      d="$T/aar/$scope/$(basename "$f" .aar)"
      mkdir -p "$d"
      unzip -qq -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'assets/*' -d "$d" >/dev/null 2>&1 || true
      if [ -d "$d/res" ]; then
        # framework-res.apk from Debian is API 29: drop library resource dirs for API 30+, but keep
        # Glance's layout-v31/-v33: some layouts it draws widgets with exist only there
        find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
          -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' ! -path '*glance-appwidget*/res/layout-v*' -exec rm -rf {} +
        # aapt2-only syntax that aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
      fi
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        # exit code 11 = "an -x pattern matched nothing": fine
        unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
          'module-info.class' 'META-INF/versions/*' -d "$out" >/dev/null 2>&1 || [ $? -eq 11 ]
      done
    done
  done
  # android: attrs newer than the API-29 framework-res.apk (android:lStar, API 31) make aapt fail:
  # drop their <attr>/<item> lines from library values (only View-based inflation would read them)
  aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*android:attr/##' | sort -u > "$T/aar/framework-attrs.txt"
  for x in $(grep -rhoE '(attr|item) name="android:[A-Za-z0-9_]+"' "$T"/aar/main/*/res/values* 2>/dev/null \
             | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$T/aar/framework-attrs.txt"); do
    echo "android-prepare: dropping android:$x (not in framework-res.apk)"
    grep -rlE "name=\"android:$x\"" "$T"/aar/main/*/res/values* \
      | xargs -r sed -i -E "/<attr name=\"android:$x\"[^>]*\/>/d; /<item name=\"android:$x\">.*<\/item>/d"
  done
  echo "$NEW_STAMP" > "$STAMP"
fi

# ---- sources: src/main/java less the folders and files listed in build-excludes.txt -> target/src-main
# (the parts not yet brought into the build; the list shrinks as they compile)
rm -rf "$T/src-main"; mkdir -p "$T/src-main"; TA=$(cd "$T" && pwd)
EXCL=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's#^#^./com/melrorio/android/iotconsole/#' "${BUILD_EXCLUDES:-build-excludes.txt}" | paste -sd'|' -)
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | { if [ -n "$EXCL" ]; then grep -vE "$EXCL" || true; else cat; fi; } \
  | while read -r f; do mkdir -p "$TA/src-main/$(dirname "$f")"; ln "$f" "$TA/src-main/$f"; done)
echo "android-prepare: $(find "$T/src-main" -type f | wc -l) source files in the build"

# ---- 3: aapt (only when app resources/manifest/assets changed) ---------------------------
if [ -f "$T/resources.ap_" ] && [ -d "$T/generated-sources/r" ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml $( [ -d src/main/assets ] && echo src/main/assets) -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  echo "android-prepare: resources up to date"; exit 0
fi
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
RES=(-S src/main/res)          # first -S wins: app resources override library ones
PKGS=()
for d in "$T"/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES+=(-S "${d}res"); fi
  # an R class is needed only for libraries that have resources (non-empty R.txt)
  if [ -f "${d}AndroidManifest.xml" ] && [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# assets: library assets (e.g. ML Kit models) overlaid by the app's own src/main/assets
rm -rf "$T/merged-assets" "$T/generated-sources/r"; mkdir -p "$T/merged-assets" "$T/generated-sources/r"
for a in "$T"/aar/main/*/assets; do [ -d "$a" ] && cp -r "$a"/. "$T/merged-assets"/; done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/merged-assets"/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A "$T/merged-assets" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
echo "android-prepare: aapt: $(( ${#RES[@]} / 2 )) res dirs, R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages -> $T/resources.ap_"
bash tools/check-r-ids.sh src/main/r-reference/R.java "$T/generated-sources/r/${APP_PKG//.//}/R.java"
