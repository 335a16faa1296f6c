#!/bin/bash
# assemble.sh RUN JAR...: makes a runnable Eclipse IDE in RUN from the runtime set that `mvn package`
# copied to target/deps (the pinned Eclipse 4.32 bundles, org.json and the stubs bundle) plus the given
# bundle jars. Plain jars that Eclipse needs as bundles are wrapped with bnd.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$1; shift
DEPS=$PWD/target/deps
export BND=$PWD/target/tools/biz.aQute.bnd-7.1.0.jar
rm -rf $RUN; mkdir -p $RUN/plugins $RUN/configuration
# jars that are already OSGi bundles are used as they are
for j in $DEPS/*.jar "$@"; do
  case $(basename $j) in commons-jxpath-*) continue;; esac
  mf=$(unzip -p $j META-INF/MANIFEST.MF || true)
  if grep -q "^Bundle-SymbolicName:" <<<"$mf"; then cp $j $RUN/plugins/; fi
done
wrap() { # wrap IN.jar BSN VERSION EXPORT-PACKAGE
  local props=$(mktemp --suffix=.bnd)
  printf '%s\n' "Bundle-SymbolicName: $2" "Bundle-Version: $3" "Export-Package: $4" \
    "Import-Package: *;resolution:=optional" "-nouses: true" "-removeheaders: Bnd-LastModified,Tool,Created-By" > $props
  java -jar $BND wrap --force --properties $props --output $RUN/plugins/$2_$3.jar $1 >/dev/null
  rm -f $props
}
wrap $DEPS/batik-css-1.17.jar          org.apache.batik.css       1.17.0 'org.apache.batik.css.*;version=1.17.0'
wrap $DEPS/batik-util-1.17.jar         org.apache.batik.util      1.17.0 'org.apache.batik.*;version=1.17.0'
wrap $DEPS/batik-i18n-1.17.jar         org.apache.batik.i18n      1.17.0 'org.apache.batik.i18n;version=1.17.0'
wrap $DEPS/batik-constants-1.17.jar    org.apache.batik.constants 1.17.0 'org.apache.batik.constants;version=1.17.0'
wrap $DEPS/xmlgraphics-commons-2.9.jar org.apache.xmlgraphics     2.9.0  'org.apache.xmlgraphics.*;version=2.9.0'
wrap $DEPS/xml-apis-ext-1.3.04.jar     org.w3c.css.sac            1.3.0  'org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0,org.w3c.dom.smil;version=1.0.0,org.w3c.dom.svg;version=1.1.0'
wrap $DEPS/commons-logging-1.0.4.jar   org.apache.commons.logging 1.0.4  'org.apache.commons.logging.*;version=1.0.4'
wrap $DEPS/commons-jxpath-1.3.jar      org.apache.commons.jxpath  1.3.0  'org.apache.commons.jxpath.*;version=1.3.0'
if [ -n "${TEST_DEPS:-}" ]; then
  wrap $TEST_DEPS/junit-4.13.2.jar        org.junit    4.13.2 'org.junit.*;version=4.13.2,junit.*;version=4.13.2'
  wrap $TEST_DEPS/hamcrest-core-1.3.jar   org.hamcrest 1.3.0  'org.hamcrest.*;version=1.3.0'
fi
# config.ini: every bundle by reference; DS, EventAdmin and equinox.common start at level 2, core.runtime at 4
cd $RUN/plugins
FW=$(ls org.eclipse.osgi-[0-9]*.jar)
{
  printf 'osgi.bundles='
  sep=''
  for j in *.jar; do
    [ "$j" = "$FW" ] && continue
    case $j in
      org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) e="reference\\:file\\:$j@2\\:start";;
      org.eclipse.core.runtime-*) e="reference\\:file\\:$j@start";;
      *) e="reference\\:file\\:$j";;
    esac
    printf '%s%s' "$sep" "$e"; sep=$',\\\n  '
  done
  printf '\n'
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > ../configuration/config.ini
