#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds the app's resources with Debian's aapt.
# Maven copies the AARs to target/aars (maven-dependency-plugin) before this runs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/gen" "$T/aar-x"

# 1. Each AAR's classes.jar (with its META-INF/*.kotlin_module) and libs/*.jar into target/classes.
if [ ! -f "$T/classes/.aars-unpacked" ]; then
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar-x/$name"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$T/aar-x/$name" 2>/dev/null || true
    for jar in "$T/aar-x/$name/classes.jar" "$T"/aar-x/"$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
  done
  touch "$T/classes/.aars-unpacked"
fi

# 2. AAR resources in the form aapt v1 reads: <id name> as <item type="id">, no -v30+ folders but
#    the layouts (Glance's widget layouts exist only there and use no newer attributes), no
#    android:lStar (the framework apk has no such attribute).
res_args=()
packages=()
for dir in "$T"/aar-x/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  for sub in "$dir"/res/*/; do
    case "$(basename "$sub")" in layout-v*) ;; *-v3[0-9]*|*-v[4-9][0-9]*) rm -rf "$sub" ;; esac
  done
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' -e '/<attr name="lStar" format="float"\/>/d' {} +
  res_args+=(-S "$dir/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^info\.velvara\.app$' | paste -sd: -)

# 3. The manifest Robolectric reads: the app's, plus the activity that Compose UI tests host. It
#    goes into resources.ap_ too, where Robolectric resolves activities (aapt wants this file name).
mkdir -p "$T/manifest"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="false"/></application>#' \
  src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
cp "$T/manifest/AndroidManifest.xml" "$T/test-manifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R stays src/main/java/info/velvara/app/R.java.
rm -f "$T/gen/info/velvara/app/R.java"

