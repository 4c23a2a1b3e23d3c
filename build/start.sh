#!/usr/bin/env bash
# The start: builds the app, then runs it in Robolectric (the Android host) beside the stand-in server
# (stubs/server) on this machine, and reads plain commands from standard input (README, "Start").
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test < /dev/null > target/start-build.log 2>&1 \
  || { tail -40 target/start-build.log; exit 1; }
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:target/aar-classes:$(cat target/test.cp)" \
  org.junit.runner.JUnitCore com.belmevo.app.console.AppConsole
