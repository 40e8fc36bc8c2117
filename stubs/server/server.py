#!/usr/bin/env python3
"""Stand-in for the publisher's content web services (the real ones can't be had here).

Serves the feeds the app reads from the files under data/, with {BASE} replaced by this server's
own address, and answers the endpoints that compute from their input: device-id registration,
push registration and alert settings, the event photo search, the access check (always refuses).
{HOY-N} in a data file is the date N days before today.
A path with no file of its own is served from the file with ".json" added, if there is one.
A URL ending in .gz is served as raw gzip of the data file named X.json for X.gz, with no
Content-Encoding header, as the app un-gzips it itself.

Usage: python3 stubs/server/server.py [port]   (default 8765, the port in src/main/res/values/strings.xml)
"""
import gzip, hashlib, html, json, os, re, sys, threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
BASE = "http://127.0.0.1:%d" % PORT
TYPES = {".json": "application/json", ".xml": "text/xml", ".html": "text/html", ".png": "image/png",
         ".jpg": "image/jpeg", ".mp3": "audio/mpeg", ".mp4": "video/mp4", ".wav": "audio/wav"}
TEXT = (".json", ".xml", ".html")

lock = threading.Lock()
grids = {}        # device (UID1/UniqueID) -> GRID issued to it
devices = {}      # push registration id -> {"id": idDispositivo, settings posted...}


def form(body):
    """The app posts k=v&k=v without url-encoding; a value may hold '=' but not '&'."""
    fields = {}
    for pair in body.split("&"):
        if pair:
            key, _, value = pair.partition("=")
            fields[key] = value
    return fields


def xml_value(xml, name):
    match = re.search(r"<nombre>%s</nombre>\s*<valor>(.*?)</valor>" % re.escape(name), xml, re.S)
    return match.group(1) if match else ""


def load(path):
    with open(path, "rb") as f:
        data = f.read()
    if path.endswith(TEXT):
        data = data.replace(b"{BASE}", BASE.encode())
        # {HOY-N}: the date N days before today (yyyy-mm-dd), for data the app filters by date.
        data = re.sub(rb"\{HOY-(\d+)\}", lambda m: (date.today() - timedelta(days=int(m.group(1)))).isoformat().encode(), data)
    return data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: %s %s\n" % (self.command, self.path))

    def send(self, data, ctype="text/xml; charset=utf-8", status=200):
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        if path.startswith("/is3") or path.startswith("/is2"):
            return self.send("OK", "text/plain")
        self.static(path)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        path = urlparse(self.path).path
        route = {"/grid/registro": self.grid, "/fototienda/buscar": self.fototienda,
                 "/cierre/acceso": self.refuse, "/cierre/escape": self.refuse}
        if path in route:
            return route[path](body)
        if path.startswith("/pn/"):
            return self.push(path[4:], form(body))
        if path.startswith("/share/"):
            return self.static("/share/servicio.xml")
        self.static(path)

    def static(self, path):
        file = os.path.normpath(os.path.join(DATA, path.lstrip("/")))
        if not file.startswith(DATA):
            return self.send("", status=404)
        if os.path.isdir(file):
            file = os.path.join(file, "index.html")
        if not os.path.isfile(file) and file.endswith(".gz") and os.path.isfile(file[:-3] + ".json"):
            return self.send(gzip.compress(load(file[:-3] + ".json")), "application/octet-stream")
        if not os.path.isfile(file) and os.path.isfile(file + ".json"):
            file += ".json"   # web-service paths without an extension (ws/articulo/1001/453)
        if not os.path.isfile(file):
            return self.send("not found", "text/plain", 404)
        ext = os.path.splitext(file)[1]
        self.send(load(file), TYPES.get(ext, "application/octet-stream"))

    def grid(self, body):
        """Device-id registration: a new GRID for each device, the same one when it asks again."""
        xml = form(body).get("parametros", body)
        device = xml_value(xml, "UniqueID") or xml_value(xml, "UID1")
        with lock:
            if device not in grids:
                grids[device] = str(100200300 + len(grids) + 1)
            grid = grids[device]
        now = datetime.now().strftime("%Y-%m-%dT%H:%M:%S")
        self.send("<GRIDResult><GRID>%s</GRID><Error></Error><Fecha>%s</Fecha></GRIDResult>" % (grid, now))

    def refuse(self, body):
        """Access/subscription validation: a genuine answer (signed with the md5 of the request's
        horaAcceso, as the app checks) that always says no subscriber, content closed."""
        signed = hashlib.md5(form(body).get("horaAcceso", "").encode("utf-8")).hexdigest()
        self.send("<ValidaAcceso><estatus>0</estatus><appEstatus>2</appEstatus><token></token>"
                  "<valorEncriptado>%s</valorEncriptado><diasPorNavegarTrial>-1</diasPorNavegarTrial>"
                  "</ValidaAcceso>" % signed)

    def push(self, segment, fields):
        """Push registration web service: stores what it gets and echoes it back."""
        with lock:
            if segment == "registro":
                token = fields.get("registrationId", "")
                device = devices.setdefault(token, {"idDispositivo": str(40 + len(devices) + 1)})
                device.update({k: v for k, v in fields.items() if k != "idDispositivo"})
            else:
                device = next((d for d in devices.values() if d["idDispositivo"] == fields.get("idDispositivo")), None)
                if device is None:
                    return self.send("<respuesta><idDispositivo>0</idDispositivo><tipo>0</tipo></respuesta>")
                if segment == "noticias":
                    device["noticias"] = fields.get("habilitado", "0")
                elif segment == "periodo":
                    device.update({k: fields.get(k, "") for k in ("idPlaza", "dias", "horaInicial", "horaFinal", "habilitado")})
            if segment == "alertas":
                return self.send('<alertas><plaza id="%s"/><tiempo dias="%s" horaInicial="%s" horaFinal="%s"/>'
                                 '<habilitado estado="%s"/><breakingNews habilitado="%s"/></alertas>' % tuple(
                                     html.escape(device.get(k, "")) for k in
                                     ("idPlaza", "dias", "horaInicial", "horaFinal", "habilitado", "noticias")))
            echo = "".join("<%s>%s</%s>" % (k, html.escape(v), k) for k, v in sorted(device.items()) if re.match(r"^\w+$", k))
        self.send("<respuesta>%s<tipo>1</tipo></respuesta>" % echo)

    def fototienda(self, body):
        """Event photo search: the stored events filtered by text, dates and sections, one page;
        "Max Page" is the number of pages, as the app reads it."""
        fields = form(body)
        text = fields.get("search", "").strip().lower()
        start, end = fields.get("fechaIni", ""), fields.get("fechaFin", "")
        sections = [s for s in fields.get("idCategoria", "").split(",") if s]
        page, size = int(fields.get("page") or 0), max(1, int(fields.get("size") or 20))
        events = json.loads(load(os.path.join(DATA, "fototienda", "eventos.json")))
        found = []
        for event in events:
            day = event["Fecha"].replace("-", "")
            if text and text not in " ".join(event.get(k, "") for k in ("Evento", "Personajes", "Captions", "Seccion")).lower():
                continue
            if (start and day < start) or (end and day > end):
                continue
            if sections and event.get("idSeccion") not in sections:
                continue
            found.append(event)
        pages = (len(found) + size - 1) // size
        rows = "".join("<r>%s</r>" % "".join("<%s>%s</%s>" % (k, html.escape(str(v)), k) for k, v in e.items() if k != "idSeccion")
                       for e in found[page * size:(page + 1) * size])
        self.send("<resultado><Field>totalRows</Field><Value>%d</Value><Field>Page</Field><Value>%d</Value>"
                  "<Field>Max Page</Field><Value>%d</Value>%s</resultado>" % (len(found), page, pages, rows))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("stub-server: serving %s on %s" % (DATA, BASE), flush=True)
    server.serve_forever()
