#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here.

Serves the app's form POSTs under /app/l/<name>.php from the JSON files and images in
stubs/data/, building each answer from that data and the form fields.
Run: python3 stubs/server.py PORT   (listens on 127.0.0.1)
"""
import json
import math
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def file_bytes(name):
    with open(os.path.join(DATA, os.path.basename(name)), "rb") as f:
        return f.read()


def km(lat1, lon1, lat2, lon2):
    """Great-circle distance in km."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def getshared(form):
    """The newest point of every user but the asking one."""
    me = int(form.get("id", 0))
    points = load("points.json")
    out = []
    for u in load("users.json"):
        pts = points.get(str(u["i"]), [])
        if u["i"] != me and pts:
            newest = max(pts, key=lambda p: p["tm"])
            out.append(dict(newest, i=u["i"], lg=u["lg"], av=1 if u.get("av") else 0))
    return out


def getavatar(form):
    user = [u for u in load("users.json") if u["i"] == int(form.get("id", 0)) and u.get("av")]
    return file_bytes(user[0]["av"]) if user else None


def getpoints(form):
    return sorted(load("points.json").get(str(int(form.get("id", 0))), []), key=lambda p: p["tm"])


def getpoi(form):
    me = int(form.get("id", 0))
    return [{k: v for k, v in p.items() if k != "u"} for p in load("pois.json") if p["u"] == me]


def link_header(link):
    return {"nm": link["nm"], "sc": link["sc"], "bd": link["bd"], "ed": link["ed"], "inf": link["inf"]}


def getlinks(form):
    """id > 0: that user's links; 0: all; -1: active; -2: near lat/lon (50 km)."""
    who = int(form.get("id", 0))
    links = load("links.json")
    if who > 0:
        links = [k for k in links if k["u"] == who]
    elif who == -1:
        now = time.time()
        links = [k for k in links if k["inf"] == 1 or k["ed"] > now]
    elif who == -2:
        if "lat" not in form or "lon" not in form:
            return []
        lat, lon = float(form["lat"]), float(form["lon"])
        links = [k for k in links if any(km(lat, lon, p["t"], p["n"]) <= 50 for p in k["p"])]
    return [link_header(k) for k in links]


def find_link(form):
    found = [k for k in load("links.json") if k["sc"] == int(form.get("secret", -1))]
    return found[0] if found else None


def getlink(form):
    link = find_link(form)
    if link is None:
        return None
    logins = {u["i"]: u["lg"] for u in load("users.json")}
    return {"p": sorted(link["p"], key=lambda p: p["tm"]), "f": link["f"],
            "m": [dict(m, lg=logins.get(m["u"], "")) for m in link["m"]]}


def getphoto(form):
    link = find_link(form)
    idx = int(form.get("idx", -1))
    if link is None or not 0 <= idx < len(link["f"]):
        return None
    return file_bytes(link["f"][idx]["fn"])


PAGES = {"getshared": getshared, "getavatar": getavatar, "getpoints": getpoints, "getpoi": getpoi,
         "getlinks": getlinks, "getlink": getlink, "getphoto": getphoto}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        name = self.path.split("?")[0]
        page = PAGES.get(name[len("/app/l/"):-len(".php")]) if name.startswith("/app/l/") and name.endswith(".php") else None
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body).items()}
        try:
            answer = page(form) if page else None
        except ValueError:
            answer = None
        if answer is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if isinstance(answer, bytes):
            kind = "image/png"
        else:
            kind = "application/json; charset=utf-8"
            answer = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
