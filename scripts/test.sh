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
(cd target/eclipse-tests/plugins && exec java \
  -Dcom.ti.ccstudio.project.ui.views.tests.result=$RESULT ${TESTS:+-Dcom.ti.ccstudio.project.ui.views.tests.only="$TESTS"} \
  -Dcom.ti.ccstudio.codegen.tools=$OLDPWD/stubs/bin \
  -jar $(ls org.eclipse.osgi-[0-9]*.jar) -configuration $OLDPWD/target/eclipse-tests/configuration \
  -data $OLDPWD/target/test-workspace -application org.eclipse.ui.ide.workbench -consoleLog) &
pid=$!
# the framework may stay up after the workbench closed: stop the left-over JVM by its PID
end=$((SECONDS + ${TEST_TIMEOUT:-1800}))
while kill -0 $pid 2>/dev/null && [ $SECONDS -lt $end ]; do
  [ -f $RESULT ] && { sleep 10; break; }
  sleep 1
done
kill $pid 2>/dev/null
wait $pid 2>/dev/null
if [ ! -f $RESULT ]; then
  echo "no test result: the workbench did not run the tests"
  exit 1
fi
cat $RESULT
grep -q " 0 failed" $RESULT
