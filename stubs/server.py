#!/usr/bin/env python3
# Stand-in for the app's servers on this machine (api.example and the speech host), written
# from the app's callers. Point the app at it with the system property dati.api=http://127.0.0.1:PORT.
#   /dati/remind  POST settings (per sn, stamped with at) / GET ?sn= the latest, with ok and at
#   /dati/flower  POST {gain, fresh, sn} into a ledger / GET ?sn= {ok, streak, total, earned, spendable}
#   /dati/record, /dati/event  POST stores the JSON / GET ?sn= {ok, items}
#   /dati/speak   GET ?text= audio (WAV) spoken by espeak-ng
# Usage: python3 stubs/server.py [port]   (0 or none picks a free port; prints "port N")
import json, subprocess, sys, threading, time, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

lock = threading.Lock()
settings = {}   # sn -> dict with at
flowers = {}    # sn -> [(day, gain)]
posts = {"record": [], "event": []}
last_at = [0]


def ledger(sn):
    rows = flowers.get(sn, [])
    total = max(0, sum(g for _, g in rows))   # gains less spends, as the app keeps its total
    days = {d for d, g in rows if g > 0}
    today = datetime.date.today()
    earned = today in days
    day = today if earned else today - datetime.timedelta(days=1)
    streak = 0
    while day in days:
        streak += 1
        day -= datetime.timedelta(days=1)
    return {"ok": True, "streak": streak, "total": total, "earned": earned, "spendable": total}


class H(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        if isinstance(body, dict): body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path); q = parse_qs(u.query); sn = q.get("sn", [""])[0]
        with lock:
            if u.path == "/dati/remind":
                s = settings.get(sn)
                return self.send(200, dict(s, ok=True) if s else {"ok": False})
            if u.path == "/dati/flower":
                return self.send(200, ledger(sn))
            if u.path in ("/dati/record", "/dati/event"):
                items = [o for o in posts[u.path[6:]] if o.get("sn", "") == sn]
                return self.send(200, {"ok": True, "items": items})
        if u.path == "/dati/speak":
            text = q.get("text", [""])[0].strip()
            if not text: return self.send(400, {"ok": False})
            wav = subprocess.run(["espeak-ng", "-v", "cmn", "--stdout", text], capture_output=True).stdout
            return self.send(200 if wav else 500, wav or b"", "audio/wav")
        self.send(404, {"ok": False})

    def do_POST(self):
        u = urlparse(self.path)
        try: o = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError: return self.send(400, {"ok": False})
        sn = str(o.get("sn", ""))
        with lock:
            if u.path == "/dati/remind":
                at = max(int(time.time() * 1000), last_at[0] + 1); last_at[0] = at
                settings[sn] = dict(o, at=at)
                return self.send(200, {"ok": True, "at": at})
            if u.path == "/dati/flower":
                g = int(o.get("gain", 0))
                if g: flowers.setdefault(sn, []).append((datetime.date.today(), g))
                return self.send(200, ledger(sn))
            if u.path in ("/dati/record", "/dati/event"):
                posts[u.path[6:]].append(o)
                return self.send(200, {"ok": True})
        self.send(404, {"ok": False})

    def log_message(self, *a): pass


if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), H)
    print("port", srv.server_address[1], flush=True)
    srv.serve_forever()
