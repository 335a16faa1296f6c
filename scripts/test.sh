#!/bin/bash
# test.sh: builds everything, then starts the IDE with the tests fragment, which runs the JUnit tests
# inside the workbench, prints each failure and "N passed, N failed", and closes the workbench.
# Needs a display: xvfb-run -a scripts/test.sh. TESTS="AClassTest BClassTest" runs only those classes.
set -uo pipefail
cd "$(dirname "$0")/.."
scripts/build.sh || exit 1
TEST_DEPS=target/test-deps scripts/assemble.sh target/eclipse-tests \
  stubs/target/com.ti.ccstudio.host.stubs-1.0.0.jar target/com.ti.ccstudio.project.ui.views-1.0.0.jar target/com.ti.ccstudio.project.ui.views-1.0.0-tests.jar || exit 1
RESULT=$PWD/target/test-result.txt
rm -rf $RESULT target/test-workspace
export NO_AT_BRIDGE=1
# started as start.sh starts the IDE: the JVM ends once the tests have closed the workbench
(cd target/eclipse-tests/plugins && exec timeout ${TEST_TIMEOUT:-1800} java \
  -Dcom.ti.ccstudio.project.ui.views.tests.result=$RESULT ${TESTS:+-Dcom.ti.ccstudio.project.ui.views.tests.only="$TESTS"} \
  -Dcom.ti.ccstudio.codegen.tools=$OLDPWD/stubs/bin -Dosgi.framework=file:$PWD/$(ls org.eclipse.osgi-[0-9]*.jar) \
  -jar $(ls org.eclipse.equinox.launcher-[0-9]*.jar) -configuration $OLDPWD/target/eclipse-tests/configuration \
  -data $OLDPWD/target/test-workspace -application org.eclipse.ui.ide.workbench -consoleLog)
if [ ! -f $RESULT ]; then
  echo "no test result: the workbench did not run the tests"
  exit 1
fi
cat $RESULT
grep -q " 0 failed" $RESULT
