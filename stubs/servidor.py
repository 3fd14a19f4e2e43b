#!/usr/bin/env python3
"""Stand-in for the company's server, which can't be had here. It answers
POST /api/recorridos/puntos on 127.0.0.1:<puerto>: 401 unless the request carries
"Authorization: Bearer <token>"; else it appends each point received, with the request's
"tel" block, to <archivo> as one JSON line, prints how many it got and answers 200.
Use: python3 stubs/servidor.py <puerto> <token> <archivo>"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

puerto, token, archivo = int(sys.argv[1]), sys.argv[2], sys.argv[3]


class Recorridos(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/recorridos/puntos":
            return self.send_error(404)
        if self.headers.get("Authorization") != "Bearer " + token:
            return self.send_error(401)
        try:
            cuerpo = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
            puntos, tel = cuerpo["puntos"], cuerpo["tel"]
        except (TypeError, ValueError, KeyError):
            return self.send_error(400)
        with open(archivo, "a") as f:
            for p in puntos:
                f.write(json.dumps({**p, "tel": tel}) + "\n")
        print(f"{len(puntos)} puntos recibidos", flush=True)
        self.send_response(200)
        self.end_headers()


HTTPServer(("127.0.0.1", puerto), Recorridos).serve_forever()
