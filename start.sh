#!/usr/bin/env bash
# The app's start: builds it, then runs MainActivity with MApp under Robolectric, its host, with two
# stand-in controllers in range (src/start/java/com/syrafen/kailiota/AppStart.kt). Steps are read
# from standard input, one a line; each writes a PNG of the page (path printed).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/start.classpath </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.syrafen.kailiota.AppStartKt
