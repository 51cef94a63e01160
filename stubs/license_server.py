#!/usr/bin/env python3
"""Stand-in for the product's license server, which cannot be reached from here.

It refuses every activation: POST /activate answers 403 with a plain-text reason, which the app
shows as "Activation failed: <reason>". The app's LicenseManager points at http://127.0.0.1:9530
by default (SharedPreferences "product_activation", key "license_server_url").
Run: python3 stubs/license_server.py [port]
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b"The serial number is not valid."
        self.send_response(403)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9530
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("license server stand-in on port %d" % port, flush=True)
    server.serve_forever()
