#!/bin/bash
# Stops the stand-in server started by start.sh, by the pid in target/stub-server.pid.
cd "$(dirname "$0")/../.."
if [ -f target/stub-server.pid ]; then
	kill "$(cat target/stub-server.pid)" 2>/dev/null || true
	rm -f target/stub-server.pid
fi
