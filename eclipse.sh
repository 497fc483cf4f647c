#!/usr/bin/env bash
# Builds the plug-in and runs it in an Eclipse IDE assembled from the bundles Maven resolves.
#   ./eclipse.sh start WORKSPACE   starts the IDE workbench with the plug-in, workspace in WORKSPACE
#   ./eclipse.sh test [CLASS...]   runs the JUnit tests of src/test inside that IDE (all, or the
#                                  named test classes); the last line is "N passed, N failed"
# The IDE uses $DISPLAY; without one it starts Xvfb.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
mode=${1:-}
case "$mode" in
  start) [ $# -eq 2 ] || { echo "usage: $0 start WORKSPACE" >&2; exit 2; } ;;
  test) ;;
  *) echo "usage: $0 start WORKSPACE | $0 test [CLASS...]" >&2; exit 2 ;;
esac

mvn -B -q package

# The OSGi bundles: every jar Maven copied to target/host, with three fixes.
bundles=$top/target/bundles
rm -rf "$bundles" "$top/target/unpack"
mkdir -p "$bundles" "$top/target/unpack/batik/META-INF"

manifest() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | awk '/^ /{l=l substr($0,2); next} {if (NR>1) print l; l=$0} END{print l}'; }
fold72() { awk '{s=$0; print substr(s,1,70); s=substr(s,71); while (length(s)>0) {print " " substr(s,1,69); s=substr(s,70)}}'; }

for jar in target/host/*.jar; do
  name=$(basename "$jar")
  case "$name" in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;  # the framework and its launcher
    batik-*|xmlgraphics-commons-*)
      # No OSGi manifests, but org.eclipse.e4.ui.css.core requires the bundle org.apache.batik.css:
      # all of them go into one bundle of that name.
      (cd "$top/target/unpack/batik" && unzip -qo "$top/$jar" -x 'META-INF/*' || true)
      continue ;;
    commons-jxpath-*)
      # Its imports (servlet, jsp, jdom, beanutils) are not there and the workbench needs none.
      mkdir -p target/unpack/jxpath
      manifest "$jar" | grep '^Import-Package:' | sed 's/^Import-Package: //; s/,/;resolution:=optional,/g; s/$/;resolution:=optional/; s/^/Import-Package: /' | fold72 > target/unpack/jxpath/imports.mf
      cp "$jar" "$bundles/$name"
      jar ufm "$bundles/$name" target/unpack/jxpath/imports.mf 2>/dev/null
      continue ;;
  esac
  if manifest "$jar" | grep '^Bundle-SymbolicName:' >/dev/null; then cp "$jar" "$bundles/"; fi
done
packages=$(cd target/unpack/batik && find . -name '*.class' | sed 's|^\./||; s|/[^/]*$||' | sort -u | tr / . | paste -sd, -)
{ echo "Manifest-Version: 1.0"; echo "Bundle-ManifestVersion: 2"; echo "Bundle-SymbolicName: org.apache.batik.css"
  echo "Bundle-Version: 1.16.0"; echo "Export-Package: $packages" | fold72; } > target/unpack/batik.mf
jar cfm "$bundles/org.apache.batik.css-1.16.0.jar" target/unpack/batik.mf -C target/unpack/batik .

# config.ini: the bundles, the plug-in (and in test mode its test fragment), the application.
conf=$top/target/eclipse-$mode
rm -rf "$conf"
mkdir -p "$conf"
entries=()
for jar in "$bundles"/*.jar; do
  case "$(basename "$jar")" in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) entries+=("reference:file:$jar@2:start") ;;
    org.eclipse.core.runtime-*) entries+=("reference:file:$jar@start") ;;
    *) entries+=("reference:file:$jar") ;;
  esac
done
entries+=("reference:file:$top/target/org.tellanor.editor-1.0.0.jar")
application=org.eclipse.ui.ide.workbench
if [ "$mode" = test ]; then
  entries+=("reference:file:$top/target/org.tellanor.editor-1.0.0-tests.jar")
  application=org.tellanor.editor.testapplication
fi
{ printf 'osgi.bundles='; (IFS=,; printf '%s\n' "${entries[*]}")
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=$application"; } > "$conf/config.ini"

if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:$((90 + RANDOM % 100))
  Xvfb "$DISPLAY" -screen 0 1280x900x24 >/dev/null 2>&1 &
  xvfb=$!
  trap 'kill $xvfb 2>/dev/null' EXIT
  sleep 2
fi

# The launcher finds the framework as plugins/org.eclipse.osgi_<version>.jar under its -install folder.
framework=$(ls target/host/org.eclipse.osgi-[0-9]*.jar)
mkdir -p "$conf/install/plugins"
cp "$framework" "$conf/install/plugins/$(basename "$framework" | sed 's/-/_/')"
launch=(-cp "$(ls target/host/org.eclipse.equinox.launcher-*.jar)" org.eclipse.equinox.launcher.Main -install "$conf/install")
if [ "$mode" = start ]; then
  java "${launch[@]}" -configuration "$conf" -data "$2" -consoleLog -nosplash -clean
else
  rm -rf target/test-workspace target/test-results.txt
  shift
  java -Dtellanor.tests="$*" -Dtellanor.test.results="$top/target/test-results.txt" "${launch[@]}" \
    -configuration "$conf" -data "$top/target/test-workspace" -consoleLog -nosplash -clean
  [ -s target/test-results.txt ] || { echo "0 passed, 0 failed (the tests did not run)"; exit 1; }
  result=$(tail -n 1 target/test-results.txt)
  echo "$result"
  case "$result" in
    "0 passed, 0 failed") exit 1 ;;
    *" 0 failed") exit 0 ;;
    *) exit 1 ;;
  esac
fi
