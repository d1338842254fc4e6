#!/bin/sh
# Starts the launcher the way its users run it: launcher.jar from a client folder (target/client)
# that is its working directory, with the JavaFX modules from lib/ beside it.
set -e
cd "$(dirname "$0")"
[ -f target/launcher.jar ] || mvn -q -B package -DskipTests
client=target/client
mkdir -p "$client"
cp target/launcher.jar "$client/"
rm -rf "$client/lib" && cp -r target/lib "$client/lib"
cd "$client"
exec java --module-path lib --add-modules javafx.controls,javafx.web -jar launcher.jar
