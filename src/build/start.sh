#!/usr/bin/env bash
# The start: builds, brings up the stand-ins of stubs/ (search sites, tracker, seeder) in
# target/stubs, and runs StartExample under Robolectric against them: MainActivity, a PNG of each
# screen under target/start/, and the texts shown. All of it runs in a network namespace that has
# only loopback, so nothing leaves this machine.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test -DskipTests
exec unshare -n sh -c 'ip link set lo up
  sh stubs/start.sh target/stubs > /dev/null
  trap "sh stubs/start.sh stop target/stubs > /dev/null" EXIT
  mvn -B -o surefire:test -Dtest=StartExample | grep -v "^\[INFO\]\|^\[WARNING\]\|^$\|^\[Robolectric\]"'
