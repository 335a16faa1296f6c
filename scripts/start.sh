#!/bin/bash
# start.sh [WORKSPACE]: starts the Eclipse IDE with the plug-in and the host stand-ins installed, on the
# given workspace folder (default: target/workspace), with a fresh configuration area. Builds first if
# target/eclipse is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d target/eclipse ] || scripts/build.sh
WORKSPACE=$(realpath -m "${1:-target/workspace}")
CONFIG=$(mktemp -d)
cp target/eclipse/configuration/config.ini $CONFIG/
export NO_AT_BRIDGE=1
cd target/eclipse/plugins
# the Equinox launcher, as an Eclipse IDE is started: File > Exit shuts the framework down and ends the JVM
exec java ${JAVA_OPTS:-} -Dcom.ti.ccstudio.codegen.tools="$OLDPWD/stubs/bin" \
  -Dosgi.framework=file:$PWD/$(ls org.eclipse.osgi-[0-9]*.jar) -jar $(ls org.eclipse.equinox.launcher-[0-9]*.jar) -configuration "$CONFIG" -data "$WORKSPACE" \
  -application org.eclipse.ui.ide.workbench -consoleLog
