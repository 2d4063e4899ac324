# Stand-in for the three torrent search sites the app queries (apibay.org,
# nyaa.si, 1337x.to): one local HTTPS server answering their request shapes
# from a directory of .torrent files seeded by the local stand-in swarm.
# Usage: server.py TORRENT_DIR CERT KEY [PORT]   (PORT or env STUB_PORT, default 443)
#        server.py --hashes TORRENT_DIR          (prints info hashes, one a line)
import hashlib, html, json, os, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

TRACKER = os.environ.get("STUB_TRACKER", "http://127.0.0.1:6969/announce")


def bdecode(b, i=0):
    c = b[i:i + 1]
    if c == b"i":
        j = b.index(b"e", i)
        return int(b[i + 1:j]), j + 1
    if c in (b"l", b"d"):
        i, out = i + 1, []
        while b[i:i + 1] != b"e":
            v, i = bdecode(b, i)
            out.append(v)
        if c == b"l":
            return out, i + 1
        return dict(zip(out[::2], out[1::2])), i + 1
    j = b.index(b":", i)
    n = int(b[i:j])
    return b[j + 1:j + 1 + n], j + 1 + n


def bencode(v):
    if isinstance(v, int):
        return b"i%de" % v
    if isinstance(v, bytes):
        return b"%d:%s" % (len(v), v)
    if isinstance(v, list):
        return b"l" + b"".join(map(bencode, v)) + b"e"
    return b"d" + b"".join(bencode(k) + bencode(v[k]) for k in sorted(v)) + b"e"


def load(path):
    meta = bdecode(open(path, "rb").read())[0]
    info = meta[b"info"]
    name = info[b"name"].decode("utf-8", "replace")
    if b"files" in info:
        files = [(b"/".join(f[b"path"]).decode("utf-8", "replace"), f[b"length"])
                 for f in info[b"files"]]
    else:
        files = [(name, info[b"length"])]
    return {"name": name, "hash": hashlib.sha1(bencode(info)).hexdigest(),
            "size": sum(n for _, n in files), "files": files,
            "added": int(os.path.getmtime(path))}


def catalogue(d):
    out = [load(os.path.join(d, f)) for f in sorted(os.listdir(d)) if f.endswith(".torrent")]
    for i, t in enumerate(out, 1):
        t["id"] = i
    return out


def search(d, q):
    words = q.lower().split()
    return [t for t in catalogue(d) if all(w in t["name"].lower() for w in words)]


def magnet(t):
    return "magnet:?xt=urn:btih:%s&dn=%s&tr=%s" % (t["hash"], quote(t["name"]), TRACKER)


def human(n, units):
    n = float(n)
    for u in units[:-1]:
        if n < 1024:
            return "%.1f %s" % (n, u)
        n /= 1024
    return "%.1f %s" % (n, units[-1])


def slug(t):
    return "".join(c if c.isalnum() else "-" for c in t["name"])


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        data = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        d = self.server.torrent_dir
        u = urlsplit(self.path)
        qs = {k: v[0] for k, v in parse_qs(u.query).items()}
        parts = [unquote(p) for p in u.path.split("/") if p]
        if u.path == "/q.php":
            cat = qs.get("cat", "0")
            res = [{"id": str(t["id"]), "name": t["name"], "info_hash": t["hash"].upper(),
                    "leechers": "0", "seeders": "1", "num_files": str(len(t["files"])),
                    "size": str(t["size"]), "username": "stub", "added": str(t["added"]),
                    "status": "member", "category": "101", "imdb": ""}
                   for t in search(d, qs.get("q", ""))
                   if cat in ("0", "") or cat[0] == "1"]
            return self.send(200, json.dumps(res), "application/json")
        if parts[:1] == ["api"]:
            res = [{"id": t["id"], "name": t["name"], "magnet": magnet(t),
                    "size": human(t["size"], ["Bytes", "KiB", "MiB", "GiB"]),
                    "seeders": 1, "leechers": 0, "completed": 0,
                    "date": time.strftime("%Y-%m-%d %H:%M", time.gmtime(t["added"]))}
                   for t in search(d, qs.get("q", ""))]
            return self.send(200, json.dumps({"torrents": res}), "application/json")
        if len(parts) == 3 and parts[0] == "search":
            rows = "".join('<tr><td class="name"><a href="/torrent/%d/%s/">%s</a></td>'
                           '<td class="seeds">1</td></tr>\n'
                           % (t["id"], slug(t), html.escape(t["name"]))
                           for t in search(d, parts[1]))
            return self.send(200, "<html><body><table>\n%s</table></body></html>" % rows,
                             "text/html")
        if len(parts) >= 2 and parts[0] == "torrent":
            t = [t for t in catalogue(d) if str(t["id"]) == parts[1]]
            if t:
                t = t[0]
                files = "".join("<li>%s (%d)</li>" % (html.escape(p), n) for p, n in t["files"])
                page = ('<html><body><h1>%s</h1>\n<a class="magnet" href="%s">Magnet</a>\n'
                        '<ul class="list"><li>Total size <span class="size">%s</span></li>\n'
                        '<li>Seeders <span class="seeds">1</span></li>\n'
                        '<li>Leechers <span class="leeches">0</span></li></ul>\n'
                        '<ul class="files">%s</ul></body></html>'
                        % (html.escape(t["name"]), html.escape(magnet(t)),
                           human(t["size"], ["B", "KB", "MB", "GB"]), files))
                return self.send(200, page, "text/html")
        self.send(404, "not found\n", "text/plain")


def main(argv):
    if argv[:1] == ["--hashes"]:
        for t in catalogue(argv[1]):
            print(t["hash"])
        return
    tdir, cert, key = argv[:3]
    port = int(argv[3] if len(argv) > 3 else os.environ.get("STUB_PORT", "443"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    srv.torrent_dir = tdir
    print("stub search server on https://127.0.0.1:%d serving %s" % (port, tdir), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
