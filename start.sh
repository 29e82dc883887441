#!/usr/bin/env bash
# The start command: builds the app, then starts it under Robolectric from ActivityInitiator as the launcher does.
# Commands come on standard input (README, "Start the app"); java options may be given as arguments.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java "$@" -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.zenratro.secnotes.tryout.TryApp
