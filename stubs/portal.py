#!/usr/bin/env python3
"""Portal replacement: a small stand-in for the web portal HTTP API, used by the app's tests.

Serves HTTPS on 127.0.0.1 with a fresh self-signed certificate (made with openssl at start) and
writes a Java trust store for it (STATE/truststore.p12, password "changeit").
Companies, sites, users, parts, locations and stocktakes come from the data file
(default: portal-data.json beside this script), which is read anew on every request.
Sign-ins, count-entry choices and recorded scans live in memory only.

Usage: python3 stubs/portal.py [--port N] [--data PATH] [--state DIR]
  --port   default $PORTAL_PORT, else 8443; 0 lets the OS choose
  --data   default portal-data.json beside this script
  --state  folder for cert.pem, key.pem and truststore.p12; default .state beside this script
When listening it prints one line: portal replacement listening on https://127.0.0.1:PORT/
"""
import argparse
import json
import os
import secrets
import signal
import ssl
import subprocess
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_PATH = os.path.join(HERE, "portal-data.json")

lock = threading.Lock()
sessions = {}      # token -> {"company", "site", "user", "expires"}
count_entry = {}   # (company lower, username lower) -> "keypad" | "buttons"
scans = []         # recorded scans (dicts), oldest first
next_scan = [1]

SESSION_GONE = {"error": "Session expired - please sign in again"}
NOT_ACTIVE = {"error": "This stocktake is no longer active"}


class HttpError(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body


def load_data():
    with open(DATA_PATH, encoding="utf-8") as f:
        return json.load(f)


def same(a, b):
    return str(a or "").strip().lower() == str(b or "").strip().lower()


def find(items, test):
    return next((i for i in items if test(i)), None)


def is_quantity(q):
    return isinstance(q, int) and not isinstance(q, bool) and q >= 0


def public_scan(s):
    keys = ("id", "binLocation", "partBarcode", "partNumber", "partDescription", "quantity", "username", "recordedAt")
    return {k: s[k] for k in keys}


def login(data, headers, body):
    app = data["appVersion"]
    version = (headers.get("X-App-Version") or "").strip()
    if version.lstrip("-").isdigit() and int(version) < app["minimum"]:
        raise HttpError(426, {"error": "This app is too old for this portal. Install version %s from %s."
                              % (app["latestName"], app["downloadUrl"])})
    company = find(data["companies"], lambda c: same(c["name"], body.get("companyName")))
    site = company and find(company["sites"], lambda s: same(s["code"], body.get("siteName"))
                            or same(s["name"], body.get("siteName")))
    user = site and find(company["users"], lambda u: same(u["username"], body.get("username")))
    if not user or user["password"] != body.get("password"):
        raise HttpError(401, {})
    if not user.get("enabled", True):
        raise HttpError(403, {"error": "This login has been switched off by the portal administrator."})
    token = secrets.token_hex(32)
    seconds = data.get("sessionSeconds", 43200)
    sessions[token] = {"company": company["name"], "site": site["code"], "user": user["username"],
                       "expires": time.time() + seconds}
    reply = {"token": token, "userName": user["username"], "isAdmin": bool(user.get("isAdmin")),
             "companyName": company["name"], "siteCode": site["code"], "siteName": site["name"],
             "expiresIn": seconds}
    entry = count_entry.get((company["name"].lower(), user["username"].lower()), user.get("countEntry"))
    if entry:
        reply["countEntry"] = entry
    for key in ("minCount", "maxCount"):
        if company.get(key) is not None:
            reply[key] = company[key]
    return reply


def signed_in(data, headers):
    """Returns (session, company, site) for the Bearer token, or raises 401."""
    auth = headers.get("Authorization") or ""
    token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
    sess = sessions.get(token)
    if not sess or sess["expires"] < time.time():
        sessions.pop(token, None)
        raise HttpError(401, SESSION_GONE)
    company = find(data["companies"], lambda c: same(c["name"], sess["company"]))
    site = company and find(company["sites"], lambda s: same(s["code"], sess["site"]))
    if not site:
        raise HttpError(401, SESSION_GONE)
    return sess, company, site


def own_scan(sess, site, scan_id):
    """The caller's live scan with this id, whose stocktake is still active."""
    scan = find(scans, lambda s: s["id"] == scan_id and not s["voided"] and same(s["company"], sess["company"])
                and same(s["site"], sess["site"]) and same(s["username"], sess["user"]))
    if not scan:
        raise HttpError(404, {"error": "Count not found"})
    take = find(site.get("stocktakes", []), lambda t: t["id"] == scan["stocktakeId"])
    if not take or not same(take.get("status"), "active"):
        raise HttpError(409, NOT_ACTIVE)
    return scan


def handle(method, path, query, headers, body):
    """Returns the JSON reply for a request (status 200), or raises HttpError."""
    data = load_data()
    parts = [unquote(p) for p in path.strip("/").split("/")]
    if method == "GET" and parts == ["api", "app-version"]:
        return data["appVersion"]
    if method == "POST" and parts == ["api", "login"]:
        return login(data, headers, body)
    if parts[0] != "api":
        raise HttpError(404, {"error": "Not found"})
    sess, company, site = signed_in(data, headers)
    stocktakes = site.get("stocktakes", [])

    if method == "GET" and parts[1:] == ["stocktakes", "active"]:
        take = find(stocktakes, lambda t: same(t.get("status"), "active"))
        return {"stocktake": take and {k: take[k] for k in ("id", "name", "status")}, "siteCode": site["code"]}

    if method == "GET" and len(parts) == 3 and parts[1] == "parts":
        part = find(company.get("parts", []), lambda p: p["barcode"] == parts[2].strip())
        if not part:
            raise HttpError(404, {"error": "Part not found"})
        return {"part": part}

    if method == "GET" and len(parts) == 3 and parts[1] == "locations":
        loc = find(site.get("locations", []), lambda l: same(l["code"], parts[2]))
        if not loc:
            raise HttpError(404, {"error": "Location not found"})
        return {"location": loc}

    if method == "GET" and len(parts) == 4 and parts[1] == "stocktake" and parts[3] == "my-scans":
        if not find(stocktakes, lambda t: t["id"] == parts[2]):
            raise HttpError(404, {"error": "Stocktake not found"})
        q = parse_qs(query)
        rows = [s for s in reversed(scans) if not s["voided"] and s["stocktakeId"] == parts[2]
                and same(s["company"], sess["company"]) and same(s["site"], sess["site"])
                and same(s["username"], sess["user"])
                and ("binLocation" not in q or same(s["binLocation"], q["binLocation"][0]))
                and ("partBarcode" not in q or s["partBarcode"] == q["partBarcode"][0])]
        return {"scans": [public_scan(s) for s in rows], "total": len(rows)}

    if method == "POST" and parts[1:] == ["me", "count-entry"]:
        value = str(body.get("countEntry") or "").strip().lower()
        if value not in ("keypad", "buttons"):
            raise HttpError(400, {"error": "countEntry must be keypad or buttons"})
        count_entry[(sess["company"].lower(), sess["user"].lower())] = value
        return {"countEntry": value}

    if method == "POST" and parts[1:] == ["stocktake", "scans"]:
        take = find(stocktakes, lambda t: t["id"] == body.get("stocktakeId"))
        if not take:
            raise HttpError(404, {"error": "Stocktake not found"})
        if not same(take.get("status"), "active"):
            raise HttpError(409, NOT_ACTIVE)
        loc = find(site.get("locations", []), lambda l: same(l["code"], body.get("binLocation")))
        if not loc:
            raise HttpError(404, {"error": "Location not found"})
        barcode = str(body.get("partBarcode") or "").strip()
        part = None
        if barcode != "EMPTY":
            part = find(company.get("parts", []), lambda p: p["barcode"] == barcode)
            if not part:
                raise HttpError(404, {"error": "Part not found"})
        if not is_quantity(body.get("quantity")):
            raise HttpError(400, {"error": "quantity must be a whole number, 0 or more"})
        scan = {"id": "scan-%d" % next_scan[0], "binLocation": loc["code"], "partBarcode": barcode,
                "partNumber": part and part.get("number"), "partDescription": part and part.get("description"),
                "quantity": body["quantity"], "username": sess["user"],
                "recordedAt": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
                "company": sess["company"], "site": sess["site"], "stocktakeId": take["id"], "voided": False}
        for key in ("deviceId", "deviceIdSource", "deviceModel"):
            scan[key] = body.get(key)
        next_scan[0] += 1
        scans.append(scan)
        return {"scan": public_scan(scan)}

    if method in ("PATCH", "DELETE") and len(parts) == 4 and parts[1:3] == ["stocktake", "scans"]:
        scan = own_scan(sess, site, parts[3])
        before = public_scan(scan)
        if method == "DELETE":
            scan["voided"] = True
            return {"scan": before}
        if not is_quantity(body.get("quantity")):
            raise HttpError(400, {"error": "quantity must be a whole number, 0 or more"})
        scan["quantity"] = body["quantity"]
        return {"scan": public_scan(scan)}

    raise HttpError(404, {"error": "Not found"})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, code, obj):
        out = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def serve(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urlsplit(self.path)
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.reply(400, {"error": "Malformed JSON body"})
        try:
            with lock:
                result = handle(self.command, url.path, url.query, self.headers, body)
            self.reply(200, result)
        except HttpError as e:
            self.reply(e.code, e.body)
        except Exception as e:  # e.g. a typo in the data file
            self.reply(500, {"error": "Portal replacement failed: %r" % e})

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = serve


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):
            super().handle_error(request, client_address)


def make_certificate(state):
    os.makedirs(state, exist_ok=True)
    cert, key, store = (os.path.join(state, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "7",
                    "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "portal", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


def main():
    global DATA_PATH
    ap = argparse.ArgumentParser(description="Portal replacement for the app's tests.")
    ap.add_argument("--port", type=int, default=int(os.environ.get("PORTAL_PORT") or 8443))
    ap.add_argument("--data", default=DATA_PATH)
    ap.add_argument("--state", default=os.path.join(HERE, ".state"))
    args = ap.parse_args()
    DATA_PATH = os.path.abspath(args.data)

    cert, key = make_certificate(args.state)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = Server(("127.0.0.1", args.port), Handler)
    # Handshake lazily in the request's own thread, so a stalled client can't block accept().
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)

    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *a: sys.exit(0))
    print("portal replacement listening on https://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
