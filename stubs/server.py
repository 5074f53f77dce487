#!/usr/bin/env python3
# Stand-in for the program's update and posting servers, which can't be had.
# Usage: python3 stubs/server.py PORT ROOT_DIR POSTS_DIR   (PORT 0 = any free port)
#  GET  /path  -> ROOT_DIR/path, or 302 to the content of ROOT_DIR/path.redirect
#  POST /any   -> multipart parts kept in POSTS_DIR/post-N/ (fields.json + file parts),
#                 other bodies in POSTS_DIR/post-N/body; answers "ok N"
# Every request is logged as a JSON line in POSTS_DIR/requests.log.
import json
import mimetypes
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = POSTS = None
LOCK = threading.Lock()


def parse_multipart(body, boundary):
    """Return a list of (headers dict, content bytes) for each part."""
    parts = []
    delim = b"--" + boundary
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break  # closing delimiter
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk.lstrip(b"\n")
        sep = chunk.find(b"\r\n\r\n")
        head, content = (chunk[:sep], chunk[sep + 4:]) if sep >= 0 else chunk.partition(b"\n\n")[::2]
        if content.endswith(b"\r\n"):
            content = content[:-2]
        elif content.endswith(b"\n"):
            content = content[:-1]
        headers = {}
        for line in head.decode("utf-8", "replace").splitlines():
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        parts.append((headers, content))
    return parts


def disposition_param(value, name):
    m = re.search(r'(?:^|;)\s*%s\s*=\s*(?:"([^"]*)"|([^;\s]*))' % name, value, re.I)
    return None if m is None else (m.group(1) if m.group(1) is not None else m.group(2))


def safe_name(name):
    name = os.path.basename((name or "").replace("\\", "/"))
    return name if name not in ("", ".", "..", "fields.json") else "field"


class Handler(BaseHTTPRequestHandler):
    def cookies(self):
        return self.headers.get("Cookie", "")

    def log_request_line(self):
        rec = {"method": self.command, "path": self.path, "cookie": self.headers.get("Cookie"),
               "referer": self.headers.get("Referer"), "user_agent": self.headers.get("User-Agent")}
        with LOCK, open(os.path.join(POSTS, "requests.log"), "a", encoding="utf-8") as f:
            f.write(json.dumps(rec) + "\n")

    def reply(self, code, body=b"", ctype="text/plain", extra=()):
        self.send_response(code)
        if not re.search(r"(?:^|;)\s*sid=", self.cookies()):
            self.send_header("Set-Cookie", "sid=%s; Path=/" % secrets.token_hex(8))
        for k, v in extra:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        self.log_request_line()
        rel = unquote(urlsplit(self.path).path).lstrip("/")
        if ".." in rel.split("/") or "\\" in rel:
            return self.reply(403, b"forbidden")
        path = os.path.join(ROOT, rel)
        if os.path.isfile(path):
            with open(path, "rb") as f:
                data = f.read()
            ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
            return self.reply(200, data, ctype)
        if os.path.isfile(path + ".redirect"):
            with open(path + ".redirect", encoding="utf-8") as f:
                loc = f.read().strip()
            return self.reply(302, b"", extra=[("Location", loc)])
        self.reply(404, b"not found")

    do_HEAD = do_GET

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass  # trailers
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        self.log_request_line()
        body = self.read_body()
        with LOCK:
            n = 1
            while os.path.exists(os.path.join(POSTS, "post-%d" % n)):
                n += 1
            pdir = os.path.join(POSTS, "post-%d" % n)
            os.makedirs(pdir)
        ctype = self.headers.get("Content-Type", "")
        boundary = disposition_param(ctype, "boundary")
        if ctype.lower().startswith("multipart/form-data") and boundary:
            fields = {}
            for headers, content in parse_multipart(body, boundary.encode("latin-1")):
                disp = headers.get("content-disposition", "")
                name = disposition_param(disp, "name") or "field"
                filename = disposition_param(disp, "filename")
                if filename is None:
                    fields[name] = content.decode("utf-8", "replace")
                else:
                    with open(os.path.join(pdir, safe_name(name)), "wb") as f:
                        f.write(content)
                    fields[name + ".filename"] = filename
            with open(os.path.join(pdir, "fields.json"), "w", encoding="utf-8") as f:
                json.dump(fields, f, ensure_ascii=False, indent=1)
        else:
            with open(os.path.join(pdir, "body"), "wb") as f:
                f.write(body)
        self.reply(200, ("ok %d" % n).encode())


def main():
    global ROOT, POSTS
    if len(sys.argv) != 4:
        sys.exit("usage: server.py PORT ROOT_DIR POSTS_DIR")
    ROOT, POSTS = os.path.abspath(sys.argv[2]), os.path.abspath(sys.argv[3])
    os.makedirs(POSTS, exist_ok=True)
    httpd = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening %d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
