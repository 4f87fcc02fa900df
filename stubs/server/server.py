#!/usr/bin/env python3
"""Stand-in for the app's own server: sign-in/pairing, device commands and the title catalog,
kept plain for local runs and tests. All state is in memory; the data comes from data.json here.
Usage: server.py --port 443 --cert C --key K [--host 127.0.0.1] [--geo GB]"""
import argparse, base64, copy, hashlib, json, os, re, secrets, ssl, string, sys, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "https://api.media-catalog.example"
P = 2 ** 255 - 19
ROUTES = []
S = None


def clamp(k):
    k = bytearray(k)
    k[0] &= 248; k[31] &= 127; k[31] |= 64
    return bytes(k)


def x25519(k, u=9):
    """RFC 7748 scalar multiplication; k is 32 bytes, u an int; returns 32 bytes."""
    k = int.from_bytes(clamp(k), "little")
    x1, x2, z2, x3, z3, swap = u, 1, 0, u, 1, 0
    for t in range(254, -1, -1):
        b = (k >> t) & 1
        swap ^= b
        if swap:
            x2, x3, z2, z3 = x3, x2, z3, z2
        swap = b
        a, bb, c, d = x2 + z2, x2 - z2, x3 + z3, x3 - z3
        aa, b2, da, cb = a * a % P, bb * bb % P, d * a % P, c * bb % P
        e = (aa - b2) % P
        x3, z3 = (da + cb) ** 2 % P, x1 * (da - cb) ** 2 % P
        x2, z2 = aa * b2 % P, e * (aa + 121665 * e) % P
    if swap:
        x2, z2 = x3, z3
    return (x2 * pow(z2, P - 2, P) % P).to_bytes(32, "little")


def b64(b):
    return base64.b64encode(b).decode()


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(t):
    return t.isoformat().replace("+00:00", "Z")


def iso_cc(cc):
    cc = (cc or "").strip().upper()
    return "GB" if cc == "UK" else cc


def langs_of(q):
    return [x.strip().lower() for x in q.get("langs", "").split(",") if x.strip()]


class State:
    def __init__(self, data, geo):
        self.d, self.geo = data, geo
        self.acc = {a["email"]: a for a in copy.deepcopy(data["accounts"])}
        self.titles = data["titles"]
        self.by_id = {t["id"]: t for t in self.titles}
        self.tokens = {a["phone_token"]: (e, None) for e, a in self.acc.items()}
        self.revoked, self.codes, self.queues = set(), {}, {}
        self.cmd_id, self.ip_n = 0, 0
        self.lock = threading.Condition()
        for a in self.acc.values():
            seed = sorted(a.pop("history", []), key=lambda h: h["started_at"], reverse=True)
            a["history"] = [self.history_item(h, h["started_at"]) for h in seed]

    def img(self, name):
        return self.d["image_base"] + name + ".png"

    def history_item(self, h, started):
        t = self.by_id.get(h.get("title_id"), {})
        it = {"title_id": h.get("title_id", ""), "title": h.get("title") or t.get("title", ""),
              "poster_url": h.get("poster_url") or (self.img(t["poster"]) if t else ""),
              "backdrop_url": h.get("backdrop_url") or (self.img(t["backdrop"]) if t else ""),
              "service": h.get("service", ""), "country": h.get("country", "")}
        return {**{k: str(v) for k, v in it.items()}, "started_at": started}

    def hit(self, t, cc):
        offers = []
        for row in t["offers"].get(cc, []):
            o = dict(zip(self.d["offer_fields"], row))
            offers.append({"service": self.d["services"][o["service_short"]], **o})
        return {"id": t["id"], "title": t["title"], "year": t["year"], "poster_url": self.img(t["poster"]),
                "backdrop_url": self.img(t["backdrop"]), "description": t["description"],
                "genres": t["genres"], "country": cc, "offers": offers}

    def hits(self, cc, keep, langs=()):
        cc = iso_cc(cc)
        hs = [self.hit(t, cc) for t in self.titles if cc in t["offers"] and keep(t, cc)]
        if langs:
            cover = lambda h: len(set(langs) & {l.lower() for o in h["offers"]
                                                for l in o["audio_langs"] + o["subtitle_langs"]})
            hs.sort(key=lambda h: -cover(h))
        return {"hits": hs}

    def wg_label(self, code):
        return next((c["label"] for c in self.d["wg_countries"] if c["code"] == code), None)


def route(method, pattern, auth=True):
    def deco(f):
        ROUTES.append((method, re.compile(pattern + "$"), f, auth))
        return f
    return deco


@route("POST", "/v1/b2c/pair/start", auth=False)
def pair_start(h, a, tok, q, b):
    alphabet = string.ascii_uppercase + string.digits
    with S.lock:
        code = "".join(secrets.choice(alphabet) for _ in range(6))
        while code in S.codes:
            code = "".join(secrets.choice(alphabet) for _ in range(6))
        exp = now() + timedelta(minutes=10)
        S.codes[code] = {"exp": exp, "token": None, "email": None}
    return 200, {"code": code, "expires_at": iso(exp), "qr_url": f"{BASE}/pair/{code}", "app_link": f"vela://pair/{code}"}


def live_code(code):
    c = S.codes.get((code or "").strip().upper())
    return c if c and c["exp"] > now() else None


@route("GET", "/v1/b2c/pair/poll", auth=False)
def pair_poll(h, a, tok, q, b):
    c = live_code(q.get("code"))
    if not c:
        return 404, "unknown or expired code"
    if not c["token"]:
        return 202, {"status": "pending"}
    return 200, {"token": c["token"], "customer_id": S.acc[c["email"]]["customer_id"], "kind": "account", "status": "approved"}


@route("POST", "/_phone/approve", auth=False)
def phone_approve(h, a, tok, q, b):
    with S.lock:
        c, acc = live_code(b["code"]), S.acc.get(b["email"])
        if not c or not acc:
            return 404, "unknown code or account"
        if not c["token"]:
            c["token"], c["email"] = "acc_" + secrets.token_hex(16), acc["email"]
            S.tokens[c["token"]] = (acc["email"], None)
    return 200, {"ok": True}


@route("POST", "/_phone/remove-device", auth=False)
def phone_remove_device(h, a, tok, q, b):
    with S.lock:
        gone = [t for t, (_, dev) in S.tokens.items() if dev is not None and dev == b["device_id"]]
        for t in gone:
            del S.tokens[t]
            S.revoked.add(t)
        S.lock.notify_all()
    return 200, {"ok": True, "revoked": len(gone)}


@route("POST", "/_test/plan", auth=False)
def test_plan(h, a, tok, q, b):
    acc = S.acc.get(b["email"])
    if not acc:
        return 404, "unknown account"
    sub = None
    if b.get("plan_id") or b.get("status"):
        sub = {"plan_id": b.get("plan_id") or "", "status": b.get("status") or "",
               "renews_at": b.get("renews_at", iso(now() + timedelta(days=30)))}
    acc["subscription"] = sub
    return 200, {"ok": True, "subscription": sub}


@route("GET", "/v1/b2c/me")
def me(h, a, tok, q, b):
    return 200, {"customer_id": a["customer_id"], "email": a["email"], "balance_bytes": a["balance_bytes"],
                 "balance_gb": round(a["balance_bytes"] / 2 ** 30, 2), "subscription": a["subscription"]}


@route("GET", "/v1/b2c/geo")
def geo(h, a, tok, q, b):
    return 200, {"country": S.geo}


@route("POST", "/v1/b2c/devices/register")
def register(h, a, tok, q, b):
    dev = str(b["device_id"])
    if not dev:
        return 400, "device_id required"
    t = "dev_" + secrets.token_hex(16)
    with S.lock:
        S.tokens[t] = (a["email"], dev)
    return 200, {"token": t, "city": S.d["cities"].get(S.geo, ""), "country": S.geo, "ip": h.client_address[0]}


@route("GET", "/v1/b2c/devices/me/commands")
def cmd_poll(h, a, tok, q, b):
    key = (a["email"], q.get("device_id", ""))
    end = time.monotonic() + min(max(int(q.get("wait") or 0), 0), 10000) / 1000
    with S.lock:
        while not S.queues.get(key) and tok not in S.revoked and end > time.monotonic():
            S.lock.wait(end - time.monotonic())
        if tok in S.revoked:
            return 401, "device revoked"
        return 200, {"commands": S.queues.pop(key, [])}


@route("POST", "/v1/b2c/devices/([^/]+)/commands")
def cmd_send(h, a, tok, q, b, dev):
    kind = str(b["kind"])
    with S.lock:
        S.cmd_id += 1
        S.queues.setdefault((a["email"], unquote(dev)), []).append({"id": S.cmd_id, "kind": kind, "payload": b.get("payload", {})})
        S.lock.notify_all()
        return 200, {"id": S.cmd_id}


@route("GET", "/v1/titles/featured", auth=False)
def featured(h, a, tok, q, b):
    return 200, S.hits(q.get("country", S.geo), lambda t, cc: t["featured"])


@route("GET", "/v1/titles/search", auth=False)
def search(h, a, tok, q, b):
    s = q.get("q", "").strip().lower()
    return 200, S.hits(q.get("country", S.geo), lambda t, cc: s in t["title"].lower(), langs_of(q))


@route("GET", "/v1/titles/multi", auth=False)
def multi(h, a, tok, q, b):
    s = q.get("q", "").strip().lower()
    ccs = [iso_cc(c) for c in q.get("countries", S.geo).split(",") if c.strip()]
    return 200, {"hits": [S.hit(t, cc) for t in S.titles if s in t["title"].lower() for cc in ccs if cc in t["offers"]]}


@route("GET", "/v1/titles/by-service", auth=False)
def by_service(h, a, tok, q, b):
    s = q.get("service", "").strip().lower()
    match = lambda sh: s and (sh == s or s in S.d["services"][sh].lower())
    return 200, S.hits(q.get("country", S.geo), lambda t, cc: any(match(o[0]) for o in t["offers"][cc]), langs_of(q))


@route("GET|PUT", "/v1/b2c/(services|languages)")
def prefs(h, a, tok, q, b, key):
    if h.command == "PUT":
        if not isinstance(b.get(key), list):
            return 400, f"{key} must be a list"
        a[key] = [str(x) for x in b[key]]
    return 200, {key: a[key]}


@route("GET", "/v1/b2c/wg/countries")
def wg_countries(h, a, tok, q, b):
    return 200, {"countries": S.d["wg_countries"]}


@route("GET|PUT", "/v1/b2c/wg/country")
def wg_country(h, a, tok, q, b):
    if h.command == "PUT":
        cc = str(b["country"]).strip().upper()
        if S.wg_label(cc) is None:
            return 400, "unknown country"
        a["wg_country"] = cc
    return 200, {"country": a["wg_country"], "label": S.wg_label(a["wg_country"]) or ""}


@route("GET", "/v1/b2c/wg/config")
def wg_config(h, a, tok, q, b):
    cc = a["wg_country"]
    if S.wg_label(cc) is None:
        return 404, f"no server for {cc}"
    priv = clamp(secrets.token_bytes(32))
    server_pub = b64(x25519(hashlib.sha256(b"stand-in wg server " + cc.encode()).digest()))
    with S.lock:
        S.ip_n = S.ip_n % 253 + 1
        ip = f"10.66.0.{S.ip_n + 1}/32"
    endpoint, dns = f"wg-{cc.lower()}.media-catalog.example:51820", "10.66.0.1"
    conf = (f"[Interface]\nPrivateKey = {b64(priv)}\nAddress = {ip}\nDNS = {dns}\n\n[Peer]\nPublicKey = {server_pub}\n"
            f"AllowedIPs = 0.0.0.0/0\nEndpoint = {endpoint}\nPersistentKeepalive = 25\n")
    return 200, {"conf": conf, "public_key": b64(x25519(priv)), "allowed_ip": ip, "endpoint": endpoint,
                 "dns": dns, "server_pubkey": server_pub}


@route("GET|POST", "/v1/b2c/history")
def history(h, a, tok, q, b):
    with S.lock:
        if h.command == "POST":
            if not isinstance(b, dict) or not b.get("title"):
                return 400, "title required"
            a["history"].insert(0, S.history_item(b, iso(now())))
            return 200, {"ok": True}
        return 200, list(a["history"])


@route("GET", "/img/([A-Za-z0-9_-]+)\\.png", auth=False)
def img(h, a, tok, q, b, name):
    path = os.path.join(HERE, "img", name + ".png")
    if not os.path.isfile(path):
        return 404, "not found"
    with open(path, "rb") as f:
        return 200, f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 120

    def dispatch(self, method):
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        found = [(f, auth, m.groups()) for meth, rx, f, auth in ROUTES if (m := rx.match(u.path))
                 and re.fullmatch(meth, method)]
        if not found:
            known = any(rx.match(u.path) for _, rx, _, _ in ROUTES)
            return self.reply(405 if known else 404, "method not allowed" if known else "not found")
        f, auth, groups = found[0]
        auth_h = self.headers.get("Authorization", "")
        tok = auth_h[7:].strip() if auth_h[:7].lower() == "bearer " else ""
        with S.lock:
            owner = S.tokens.get(tok)
            if auth and tok in S.revoked:
                return self.reply(401, "device revoked")
        if auth and not owner:
            return self.reply(401, "unauthorized")
        try:
            body = json.loads(raw) if raw.strip() else {}
            self.reply(*f(self, owner and S.acc[owner[0]], tok, q, body, *groups))
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.reply(400, f"bad request: {e!r}")

    def reply(self, code, obj):
        if isinstance(obj, bytes):
            data, ctype = obj, "image/png"
        elif isinstance(obj, str):
            data, ctype = obj.encode(), "text/plain; charset=utf-8"
        else:
            data, ctype = json.dumps(obj).encode(), "application/json"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        if code == 401:
            # Close-delimited: the JVM's HttpURLConnection drops a 401 body on a POST, and a declared
            # length would then fail the read instead of showing the status.
            self.send_header("Connection", "close")
            self.close_connection = True
        else:
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_DELETE(self): self.dispatch("DELETE")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print(f"{client_address[0]} connection error: {sys.exc_info()[1]!r}", file=sys.stderr)


def main():
    global S
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--geo")
    args = ap.parse_args()
    with open(os.path.join(HERE, "data.json")) as f:
        data = json.load(f)
    S = State(data, (args.geo or data["geo"]).upper())
    srv = Server((args.host, args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print(f"stand-in server on https://{args.host}:{args.port} (geo {S.geo})", file=sys.stderr, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
