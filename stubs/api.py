#!/usr/bin/env python3
"""Stand-in for the train information web service, which is not to be had. Serves stubs/data.json as JSON
arrays: GET /trains, /news, /stops and /trip?from=&to=&date=&time= (the trips whose from and to match,
leaving at or after time, earliest first)."""
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        name = url.path.strip("/")
        if name == "trip":
            body = sorted((t for t in DATA["trips"] if t["from"] == query.get("from") and t["to"] == query.get("to")
                           and t["leftInfo"] >= query.get("time", "")), key=lambda t: t["leftInfo"])
        elif name in ("trains", "news", "stops"):
            body = DATA[name]
        else:
            return self.send_error(404)
        out = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(out)


ThreadingHTTPServer(("127.0.0.1", 8080), Handler).serve_forever()
