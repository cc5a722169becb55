#!/usr/bin/env bash
# Usage: android-prep.sh <basedir> <app-package> [extra R packages, colon separated]
# Needs: target/aar/**/*.aar copied by maven-dependency-plugin copy-dependencies (includeTypes=aar, useRepositoryLayout=true)
set -euo pipefail
B=$(cd "$1" && pwd); APP_PKG=$2; EXTRA=${3:-}
T=$B/target; AAR=$T/aar-unpacked; GEN=$T/generated-sources/r
# 0. the sources in the build: src/main/java less those listed in tools/left-out.txt
rm -rf "$T/app-src"; mkdir -p "$T/app-src"
{ grep -v "^#" "$B/tools/left-out.txt" || true; } | sed -n 's/^\([^ ]*\).*/\1/p' > "$T/left-out.lst"
tar -C "$B/src/main/java" -cf - -X "$T/left-out.lst" . | tar -C "$T/app-src" -xf -
# 1. unzip each AAR into target/aar-unpacked/<same path without .aar>/
rm -rf "$AAR"
find "$T/aar" -name '*.aar' -print0 | while IFS= read -r -d '' a; do
  rel=${a#"$T/aar/"}; d="$AAR/${rel%.aar}"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
done
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$GEN" "$T/test-classes/com/android/tools"
# 2. classes of every AAR (classes.jar + libs/*.jar) -> target/classes (on compile + test class path)
find "$AAR" \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 | sort -z |
  while IFS= read -r -d '' j; do unzip -qo "$j" -d "$T/classes"; done
[ -f "$B/src/main/AndroidManifest.xml" ] || exit 0
# 3. res dirs + R packages of every AAR
S_ARGS=(); PKGS=()
while IFS= read -r m; do
  d=$(dirname "$m")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done < <(find "$AAR" -name AndroidManifest.xml | sort)
ALL_PKGS=$(IFS=:; echo "${PKGS[*]}")${EXTRA:+:$EXTRA}
RES_ARGS=(-S "$B/src/main/res")
ASSETS_ARGS=(); [ -d "$B/src/main/assets" ] && ASSETS_ARGS=(-A "$B/src/main/assets")
# 4. R.java for app + libraries, and the binary resources apk for Robolectric
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${S_ARGS[@]}" "${ASSETS_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --custom-package "$APP_PKG" --extra-packages "$ALL_PKGS" \
  -F "$T/resources.ap_"
# 5. Robolectric build-system config (binary resources mode)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
P
