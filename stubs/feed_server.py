#!/usr/bin/env python3
# Stand-in for the publisher's feed, calendar and feedback-datastore servers, which can't be had
# here. It serves stubs/feed_data.json in the shapes the app reads (see the route list below) and
# appends the feedback rows it is sent to a JSON-lines file. As an HTTPS proxy it answers CONNECT
# itself, speaking TLS as the feedback datastore with the certificate in stubs/datastore.pem.
#
# Usage (from the repo root): python3 stubs/feed_server.py [port] [feedback_file]
#   defaults: port 8765, feedback file target/feedback.jsonl
#
# The data file holds relative times: "age_minutes" (items, comments) becomes "starttime" /
# "timestamp" in epoch seconds; events' "day_offset", "start_hour" and "hours" become "starttime"
# (local midnight of today + day_offset, plus start_hour) and "endtime". Image entries hold only
# id, description and byline; their "100", "300" and "full" versions are added here.

import datetime
import json
import os
import re
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
EDITORIAL_TYPES = ("article", "link", "youtube", "collection")
IMAGE_SIZES = (("100", 100), ("300", 300), ("full", 1024))


def load_data(path, base_url):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    now = int(time.time())
    for item in data["items"]:
        if "age_minutes" in item:
            item["starttime"] = now - 60 * item.pop("age_minutes")
        if "day_offset" in item:
            day = datetime.date.today() + datetime.timedelta(days=item.pop("day_offset"))
            start = datetime.datetime.combine(day, datetime.time()) + datetime.timedelta(
                hours=item.pop("start_hour"))
            item["starttime"] = int(start.timestamp())
            item["endtime"] = item["starttime"] + 3600 * item.pop("hours")
        for image in item.get("images", []):
            image["versions"] = {
                tag: {"url": "%s/images/%s-%d.png" % (base_url, image["id"], width),
                      "width": width, "height": width * 2 // 3}
                for tag, width in IMAGE_SIZES}
    for item_id, comments in data["comments"].items():
        for c in comments:
            c["timestamp"] = now - 60 * c.pop("age_minutes")
            c["avatar"] = "%s/images/avatar-%s.png" % (base_url, c["username"])
    return data


def contains(item, keys, text):
    return any(text in str(item.get(k, "")).lower() for k in keys)


class FeedHandler(BaseHTTPRequestHandler):
    data = None
    feedback_file = None
    tls = None
    feedback_lock = threading.Lock()

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, status=200):
        self.send_body(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def send_error_json(self, status, message):
        self.send_json({"error": message}, status)

    def find_item(self, item_id):
        return next((i for i in self.data["items"] if i["id"] == item_id), None)

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path
        query = parse_qs(parts.query, keep_blank_values=True)
        q = (query.get("q", [""])[0]).lower()
        items = self.data["items"]

        m = re.fullmatch(r"/feed/section/([^/]+)\.json", path)
        if m:
            found = [i for i in items if m.group(1) in i["sections"]]
            found.sort(key=lambda i: i["starttime"], reverse=True)
            return self.send_json({"items": found})

        m = re.fullmatch(r"/calendar/category/([^/]+)\.json", path)
        if m:
            found = [i for i in items if i["type"] == "event" and m.group(1) in i["sections"]]
            found.sort(key=lambda i: i["starttime"])
            return self.send_json({"items": found})

        if path == "/feed/search.json":
            found = [i for i in items if i["type"] in EDITORIAL_TYPES
                     and contains(i, ("title", "prologue", "body"), q)]
            found.sort(key=lambda i: i["starttime"], reverse=True)
            return self.send_json({"items": found})

        if path == "/feed/places.json":
            zip_code = query.get("zip", [""])[0]
            found = [i for i in items if i["type"] == "business" and i.get("zipCode") == zip_code
                     and contains(i, ("title", "description", "city"), q)]
            return self.send_json({"items": found})

        m = re.fullmatch(r"/(?:feed|calendar)/([^/]+)\.json", path)
        if m:
            item = self.find_item(m.group(1))
            if item is None:
                return self.send_error_json(404, "unknown item")
            mode = query.get("mode", ["production"])[0]
            if mode == "production":
                return self.send_json(item)
            if mode == "comments":
                return self.send_json({"comments": self.data["comments"].get(item["id"], [])})
            return self.send_error_json(400, "unknown mode")

        if path.startswith("/images/"):
            with open(os.path.join(HERE, "thumb.png"), "rb") as f:
                return self.send_body(200, f.read(), "image/png")

        m = re.fullmatch(r"/stats/([^/]+)\.html", path)
        if m:
            page = self.data["stats"].get(m.group(1))
            if page is None:
                return self.send_error_json(404, "unknown statistics page")
            rows = "".join("<tr><td>%s</td><td>%s</td></tr>" % (label, value)
                           for label, value in page["rows"])
            html = "<html><head><title>%s</title></head><body><h1>%s</h1><table>%s</table></body></html>" % (
                page["title"], page["title"], rows)
            return self.send_body(200, html.encode("utf-8"), "text/html; charset=utf-8")

        if path == "/datastore/v1/updateData.json":
            if query.get("method", [""])[0] != "append" or "tname" not in query:
                return self.send_error_json(400, "unsupported method")
            row = dict(zip(query.get("datafld[]", []), query.get("dataval[]", [])))
            row["tname"] = query["tname"][0]
            with self.feedback_lock:
                with open(self.feedback_file, "a", encoding="utf-8") as f:
                    f.write(json.dumps(row) + "\n")
                with open(self.feedback_file, encoding="utf-8") as f:
                    count = sum(1 for _ in f)
            return self.send_json({"status": "ok", "rows": count})

        return self.send_error_json(404, "unknown path")

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.request = self.tls.wrap_socket(self.connection, server_side=True)
        self.setup()
        self.close_connection = False

    def log_message(self, fmt, *args):
        sys.stderr.write("feed_server: %s\n" % (fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    feedback_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join("target", "feedback.jsonl")
    folder = os.path.dirname(feedback_file)
    if folder:
        os.makedirs(folder, exist_ok=True)
    FeedHandler.data = load_data(os.path.join(HERE, "feed_data.json"), "http://127.0.0.1:%d" % port)
    FeedHandler.feedback_file = feedback_file
    FeedHandler.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    FeedHandler.tls.load_cert_chain(os.path.join(HERE, "datastore.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), FeedHandler)
    sys.stderr.write("feed_server: listening on 127.0.0.1:%d, feedback to %s\n" % (port, feedback_file))
    server.serve_forever()


if __name__ == "__main__":
    main()
