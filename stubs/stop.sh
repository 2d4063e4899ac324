#!/bin/sh
# Stand-in helper: stops the stand-in world (search server, tracker, seeder) started by start.sh.
# Usage: stop.sh [WORKDIR]
exec "$(dirname "$0")/start.sh" stop "${1:-/tmp/tmplayer-stubs}"
