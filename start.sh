#!/usr/bin/env bash
# Starts the launcher the way its users run it: launcher.jar from a client folder (target/client)
# that is its working directory, with the JavaFX modules from lib/ beside it. The portal stand-in
# (stubs/Portal.java, settings in PORTAL_OPTS) runs as its HTTP proxy and stops when it exits.
set -e
cd "$(dirname "$0")"
[ -f target/launcher.jar ] || mvn -q -B package -DskipTests
client=target/client
mkdir -p "$client"
cp target/launcher.jar "$client/"
rm -rf "$client/lib" && cp -r target/lib "$client/lib"
# The game client and the bundled JRE that runs the updater are stand-ins from stubs/.
cp stubs/YGClient.exe "$client/"
mkdir -p "$client/jre/bin" && cp stubs/jre/bin/javaw.exe "$client/jre/bin/"
java $PORTAL_OPTS stubs/Portal.java &
portal=$!
trap 'kill $portal' EXIT
until (echo > /dev/tcp/127.0.0.1/8899) 2>/dev/null; do sleep 0.2; done
cd "$client"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8899 \
    --module-path lib --add-modules javafx.controls,javafx.web -jar launcher.jar
