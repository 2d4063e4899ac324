#!/bin/sh
# Stand-in world for the app's remote side: replaces the torrent search sites
# (server.py on 127.0.0.1:443), the public trackers (opentracker on :6969) and
# the swarm (one aria2c seeder of three small WAV torrents). Idempotent.
# Usage: start.sh [WORKDIR]   |   start.sh stop [WORKDIR]   |   start.sh tls [WORKDIR]
#   tls: only the certificate, trust store and hosts file (step e), which the test build uses.
# Debian packages: sox mktorrent opentracker aria2 openssl default-jdk(keytool) python3 (curl to check)
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
if [ "${1:-}" = stop ]; then
  W=${2:-/tmp/tmplayer-stubs}
  for p in "$W"/run/*.pid; do
    [ -f "$p" ] || continue
    pid=$(cat "$p"); kill "$pid" 2>/dev/null && echo "stopped $(basename "$p" .pid) ($pid)"
    rm -f "$p"
  done
  exit 0
fi
TLS_ONLY=""; if [ "${1:-}" = tls ]; then TLS_ONLY=1; shift; fi
W=${1:-/tmp/tmplayer-stubs}
PORT=${STUB_PORT:-443}
SEED_PORT=${STUB_SEED_PORT:-51413}
ANN=http://127.0.0.1:6969/announce
mkdir -p "$W/data" "$W/torrents" "$W/run" "$W/tls"
W=$(cd "$W" && pwd); cd "$W"; chmod 755 "$W"

if [ -z "$TLS_ONLY" ]; then
# (a) audio: two albums (folders) and one single-file torrent, each WAV ~3.5 MB
mkdir -p "data/Stub Tone Album" "data/Stub Chord Album"
f="data/Stub Tone Album/01 Tone A440.wav"; [ -f "$f" ] || sox -n -r 44100 -c 2 -b 16 "$f" synth 20 sine 440 vol 0.3
f="data/Stub Tone Album/02 Tone E660.wav"; [ -f "$f" ] || sox -n -r 44100 -c 2 -b 16 "$f" synth 20 sine 660 vol 0.3
f="data/Stub Chord Album/01 Chord C.wav"; [ -f "$f" ] || sox -n -r 44100 -c 2 -b 16 "$f" synth 20 sine 262 sine 392 vol 0.3
f="data/Stub Chord Album/02 Chord D.wav"; [ -f "$f" ] || sox -n -r 44100 -c 2 -b 16 "$f" synth 20 sine 294 sine 440 vol 0.3
f="data/Stub Noise Single.wav"; [ -f "$f" ] || sox -n -r 44100 -c 2 -b 16 "$f" synth 20 pinknoise vol 0.2

# (b) .torrent files (no date, so info hashes are stable)
for n in "Stub Tone Album" "Stub Chord Album" "Stub Noise Single.wav"; do
  t="torrents/${n%.wav}.torrent"
  [ -f "$t" ] || mktorrent -d -l 18 -a "$ANN" -o "$t" "data/$n" >/dev/null
done

alive() { [ -f "run/$1.pid" ] && kill -0 "$(cat "run/$1.pid")" 2>/dev/null; }

# (c) whitelist + tracker (chroots to $W as root, so the whitelist path is relative)
python3 "$HERE/server.py" --hashes torrents > whitelist; chmod 644 whitelist
if ! alive tracker; then
  opentracker -i 127.0.0.1 -p 6969 -P 6969 -A 127.0.0.1 -d "$W" -w whitelist > run/tracker.log 2>&1 &
  echo $! > run/tracker.pid
fi

# (d) seeder: verify the data, then seed forever on 127.0.0.2:$SEED_PORT. An address of its own: a
#     libtorrent session keeps one peer an address, and the app's sessions are on 127.0.0.1
if ! alive seeder; then
  ls "$W"/torrents/*.torrent > run/seed.list
  aria2c --enable-dht=false --enable-dht6=false --bt-enable-lpd=false --enable-peer-exchange=false \
    --seed-ratio=0.0 --check-integrity=true --bt-seed-unverified=false -V \
    --interface=127.0.0.2 --disable-ipv6=true --listen-port="$SEED_PORT" -j 50 --file-allocation=none \
    --console-log-level=warn --log=run/seeder.log --log-level=info \
    -d "$W/data" -i run/seed.list > run/seeder.out 2>&1 &
  echo $! > run/seeder.pid
fi

fi

# (e) TLS cert for the three names, Java trust store, hosts file
if [ ! -f tls/cert.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=apibay.org \
    -addext "subjectAltName=DNS:apibay.org,DNS:nyaa.si,DNS:1337x.to,IP:127.0.0.1" \
    -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  rm -f tls/truststore.p12
fi
[ -f tls/truststore.p12 ] || keytool -importcert -noprompt -alias tmplayer-stubs -file tls/cert.pem \
  -keystore tls/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
[ -f tls/server.p12 ] || openssl pkcs12 -export -in tls/cert.pem -inkey tls/key.pem -name stub \
  -out tls/server.p12 -passout pass:changeit
printf '127.0.0.1\tapibay.org nyaa.si 1337x.to\n' > hosts
[ -z "$TLS_ONLY" ] || exit 0

# (f) search server
if ! alive search; then
  python3 "$HERE/server.py" "$W/torrents" tls/cert.pem tls/key.pem "$PORT" > run/search.log 2>&1 &
  echo $! > run/search.pid
fi

# (g) JVM flags
echo "-Djdk.net.hosts.file=$W/hosts -Djavax.net.ssl.trustStore=$W/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" > jvm.args
cat jvm.args
