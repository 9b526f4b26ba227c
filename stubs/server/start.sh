#!/bin/bash
# Starts the stand-in server (StandInServer.java) in the background for the app and its tests.
# Makes target/stub.jks (a key for every name in stubs/hosts) when missing or older than
# stubs/hosts, compiles the server when needed, writes its pid to target/stub-server.pid and its
# output to target/stub-server.log, and waits until it answers. Needs root (ports 80 and 443).
# Usage: stubs/server/start.sh [--user NAME] [--expires-in SECONDS] [--uploads DIR]
set -e
cd "$(dirname "$0")/../.."
mkdir -p target
if [ -f target/stub-server.pid ] && kill -0 "$(cat target/stub-server.pid)" 2>/dev/null; then
	echo "stand-in already running (pid $(cat target/stub-server.pid))"
	exit 0
fi
if [ ! -f target/stub.jks ] || [ stubs/hosts -nt target/stub.jks ]; then
	rm -f target/stub.jks
	san=$(awk '$1=="127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
	keytool -genkeypair -keystore target/stub.jks -storetype JKS -storepass changeit -keypass changeit \
		-alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
		-ext "SAN=${san}ip:127.0.0.1" 2>/dev/null
fi
if [ ! -f target/stub-server/StandInServer.class ] || [ stubs/server/StandInServer.java -nt target/stub-server/StandInServer.class ]; then
	javac -d target/stub-server stubs/server/StandInServer.java
fi
# QzoneProvider's authorize URL names no redirect URI: register the one Platform gives Qzone.
java -cp target/stub-server StandInServer --user stand_in_user --uploads target/stub-uploads \
	--apps src/main/assets/popularize/apps.json --keystore target/stub.jks --password changeit \
	--redirect YOUR_QZONE_APP_ID=http://redirect.example.com/qzone "$@" \
	> target/stub-server.log 2>&1 &
echo $! > target/stub-server.pid
for i in $(seq 1 100); do
	if grep -q "^stand-in up" target/stub-server.log; then
		echo "stand-in running (pid $(cat target/stub-server.pid))"
		exit 0
	fi
	kill -0 "$(cat target/stub-server.pid)" 2>/dev/null || break
	sleep 0.2
done
echo "stand-in did not start; see target/stub-server.log" >&2
cat target/stub-server.log >&2
exit 1
