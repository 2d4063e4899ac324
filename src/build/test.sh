#!/usr/bin/env bash
# Builds (online), then runs the tests offline in a network namespace that has only loopback:
# libtorrent's sessions (DHT, UPnP, NAT-PMP, LSD) and every stand-in stay on this machine.
# Extra arguments go to surefire, e.g. -Dtest=PlaylistsScreenTest.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test -DskipTests
exec unshare -n sh -c 'ip link set lo up && exec mvn -B -o surefire:test "$@"' sh "$@"
