#!/usr/bin/env bash
# Starts the program here: the MQTT broker and the web replacement on this machine, then
# MainActivity under Robolectric (the Start host) for the given seconds (60 by default).
set -u
cd "$(dirname "$0")"
mvn -B -q test-compile || exit 1
mkdir -p target/web
mosquitto -p 18830 > target/mosquitto.log 2>&1 & broker=$!
java -Dweb.keystore=target/web-replacement.jks -cp target/classes com.synonix.web.WebReplacement 18080 target/web & web=$!
mvn -B -q surefire:test -Dtest=Start -Dstart.seconds="${1:-60}"
kill $broker $web
