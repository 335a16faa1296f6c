#!/bin/bash
# Builds the host stand-ins (stubs/), the plug-in and its tests fragment with Maven, then assembles a
# runnable Eclipse 4.32 IDE with both bundles in target/eclipse (see scripts/assemble.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/pom.xml install
mvn -B -q package
scripts/assemble.sh target/eclipse stubs/target/com.ti.ccstudio.host.stubs-1.0.0.jar target/com.ti.ccstudio.project.ui.views-1.0.0.jar
