"""Stand-in for the app's servers (www.service.example, www.scanservice.example,
api.bugtracker.example and the store's search page on play.google.com), which can't be had here.
Standard library only. It answers from stubs/seed.json and from what the app sends, which it keeps
in memory while it runs. Listens on 127.0.0.1:443 with the certificate that with-server.sh makes.
Usage: python3 server.py RUN_DIR (RUN_DIR holds cert.pem and key.pem)."""
import base64
import html
import json
import os
import ssl
import sys
import threading
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json")))
SETTINGS = SEED["settings"]
APPS = {app["package_name"]: app for app in SEED["apps"]}
BUGS = {bug["bug_id"]: (app, bug) for app in SEED["apps"] for bug in app["bugs"]}

lock = threading.Lock()
profiles = {}   # android_id -> {user_name, email, product, model}
devices = {}    # android_id -> {device_id, device_token, packages}
actions = []    # knocks: {android_id, package_name, bug_id, num_coins, score, time}
messages = []   # insert_message.php
comments = []   # posted to user_history.php: {package_name, user_name, comment, time}
video_requests = {}  # app_id -> count
feedback = []


def ok(**fields):
    return dict(Result="success", **fields)


def refuse(message):
    return {"Result": "failure", "errorMessage": message}


def now_text(when=None):
    return (when or datetime.now()).strftime("%Y-%m-%d %H:%M:%S")


def open_bugs(app):
    return [bug for bug in app["bugs"] if bug["status"] == "open"]


def all_fixed(app):
    return bool(app["bugs"]) and not open_bugs(app)


def action_json(action):
    profile = profiles.get(action["android_id"], {})
    return {"user_name": profile.get("user_name", ""), "action_name": "knock",
            "num_coins": action["num_coins"], "score": action["score"], "bug_id": action["bug_id"],
            "valid": 1, "device_model": profile.get("model", ""), "action_time": now_text(action["time"])}


def bug_json(bug, android_id, consequence_key):
    knocks = [a for a in actions if a["bug_id"] == bug["bug_id"]]
    return {consequence_key: bug["consequence"], "bug_details": bug["details"],
            "attack_video": bug["attack_video"] or "", "bug_id": bug["bug_id"], "credit": bug["credit"],
            "knocks": len(knocks), "knocked_by_user": any(a["android_id"] == android_id for a in knocks),
            "days_ago": str((date.today() - date.fromisoformat(bug["discovered"])).days),
            "bug_status": bug["status"]}


def features_json(app):
    return [{"feature_name": f["name"], "feature_desp": f["description"]} for f in app["features"]]


def user_actions_json(app, android_id):
    return [{"action_name": "knock", "num_coins": a["num_coins"], "bug_id": a["bug_id"], "valid": 1,
             "action_time": now_text(a["time"])}
            for a in actions if a["package_name"] == app["package_name"] and a["android_id"] == android_id]


def scan_entry(app, android_id):
    return {"package_name": app["package_name"], "logo_url": app["logo_url"], "app_name": app["title"],
            "developer_name": app["developer"], "unfixed_bugcount": len(open_bugs(app)),
            "app_id": app["app_id"], "analysis": [bug_json(b, android_id, "analysis") for b in app["bugs"]],
            "features": features_json(app), "action_records": user_actions_json(app, android_id)}


def verify_invitation(p):
    code = p.get("code", "")
    return ok() if code in SEED["invitation_codes"] else refuse("Invalid invitation code: " + code)


def user_action(p):
    android_id = p.get("android_id", "")
    if p.get("action") == "update_userprofile":
        name = p.get("user_name", "")
        if name and any(n.get("user_name") == name for a, n in profiles.items() if a != android_id):
            return refuse("Username " + name + " is taken. Please choose another one")
        profile = profiles.setdefault(android_id, {"user_name": ""})
        if name:
            profile["user_name"] = name
        for key in ("product", "model", "email"):
            if p.get(key):
                profile[key] = p[key]
        return ok()
    if p.get("action") == "knock":
        found = BUGS.get(p.get("bug_id", ""))
        if not found or found[0]["package_name"] != p.get("package_name"):
            return refuse("Unknown bug")
        if any(a["android_id"] == android_id and a["bug_id"] == p["bug_id"] for a in actions):
            return refuse("You have already KNOCKed this bug")
        actions.append({"android_id": android_id, "package_name": p["package_name"], "bug_id": p["bug_id"],
                        "num_coins": SETTINGS["knock_coins"], "score": SETTINGS["knock_score"],
                        "time": datetime.now()})
        return ok(coins=SETTINGS["knock_coins"], score=SETTINGS["knock_score"])
    return refuse("Unknown action")


def user_history(p):
    mode = p.get("mode", "app")
    if mode == "user":
        mine = [a for a in actions if a["android_id"] == p.get("android_id")]
        return ok(actions=[action_json(a) for a in mine], total_coins=sum(a["num_coins"] for a in mine),
                  total_score=sum(a["score"] for a in mine))
    if p.get("package_name") not in APPS:
        return refuse("Unknown app")
    if mode == "app_history":
        if not p.get("comment"):
            return refuse("Empty comment")
        comments.append({"package_name": p["package_name"], "user_name": p.get("user_name", ""),
                         "comment": p["comment"], "time": datetime.now()})
        return ok()
    return ok(actions=[action_json(a) for a in actions if a["package_name"] == p["package_name"]]
              + [{"user_name": c["user_name"], "action_name": "comment", "comment": c["comment"], "num_coins": 0,
                  "score": 0, "bug_id": "", "valid": 1, "device_model": "", "action_time": now_text(c["time"])}
                 for c in comments if c["package_name"] == p["package_name"]])


def top_players(p):
    today = date.today()
    month = p.get("mode") == "month"
    totals = {}
    for a in actions:
        if month and (a["time"].year, a["time"].month) != (today.year, today.month):
            continue
        total = totals.setdefault(a["android_id"], [0, 0])
        total[0] += a["num_coins"]
        total[1] += a["score"]
    ranked = sorted(totals.items(), key=lambda item: -item[1][1])
    players = [{"user_name": profiles.get(aid, {}).get("user_name", ""),
                "device_model": profiles.get(aid, {}).get("model", ""),
                "total_coins": coins, "total_score": score} for aid, (coins, score) in ranked]
    return ok(players=players, month=today.strftime("%B")) if month else ok(players=players)


def load_settings(p):
    return ok(base64EncodedPublicKey=SETTINGS["base64EncodedPublicKey"], subscription=SETTINGS["subscription"],
              user_type="FREE", trial_days=SETTINGS["trial_days"])


def verify_purchase(p):
    return {"result": "failure", "Result": "failure", "errorMessage": "Purchase could not be verified"}


def view_bugs(p):
    app = APPS.get(p.get("package_name"))
    if not app:
        return refuse("No record for this app")
    android_id = p.get("android_id")
    return ok(record={"unfixed_bugcount": len(open_bugs(app)), "developer_name": app["developer"],
                      "app_id": app["app_id"], "logo_url": app["logo_url"],
                      "bug_records": [bug_json(b, android_id, "consequence") for b in app["bugs"]],
                      "feature_records": features_json(app),
                      "action_records": user_actions_json(app, android_id)})


def insert_message(p):
    found = BUGS.get(p.get("bug_id", ""))
    if not found:
        return refuse("Unknown bug")
    if not p.get("message"):
        return refuse("Empty message")
    messages.append({"bug_id": p["bug_id"], "deviceid": p.get("deviceid", ""), "post_time": now_text(),
                     "fix_date": found[1]["fixed"] or "", "verify_date": "", "id": str(len(messages) + 1),
                     "message": p["message"], "record_time": now_text(), "username": p.get("username", ""),
                     "user_actions": p.get("user_actions", ""), "friend_request": p.get("friend_request", "")})
    return ok()


def send_feedback(p):
    if not p.get("message"):
        return refuse("Empty message")
    feedback.append({"android_id": p.get("android_id"), "message": p["message"]})
    return ok()


def app_scan(p):
    android_id = p.get("android_id", "")
    device = devices.setdefault(android_id, {"device_id": str(len(devices) + 1), "packages": set()})
    device["device_token"] = p.get("device_token", "")
    sent = [name for name in p.get("package_name", "").split(",") if name]
    device["packages"].update(sent)
    return ok(device_id=device["device_id"],
              Details=[scan_entry(APPS[n], android_id) for n in sent if n in APPS and open_bugs(APPS[n])],
              Fix_bugs=[scan_entry(APPS[n], android_id) for n in sorted(device["packages"])
                        if n in APPS and all_fixed(APPS[n])])


def play_search(p):
    found = json.loads(base64.b64decode(p.get("packages", "")) or "[]")
    details = []
    for each in found:
        app = APPS.get(each["package_name"], {})
        details.append({"package_name": each["package_name"], "title": app.get("title", each.get("title", "")),
                        "image_path": app.get("logo_url", ""), "developer_name": app.get("developer", ""),
                        "app_id": app.get("app_id", ""), "bugs": len(open_bugs(app)) if app else 0,
                        "features": len(app.get("features", []))})
    return ok(Details=details)


def update_video(p):
    if p.get("app_id") not in {app["app_id"] for app in APPS.values()}:
        return refuse("Unknown app")
    video_requests[p["app_id"]] = video_requests.get(p["app_id"], 0) + 1
    return ok()


def bug_messages(p):
    mine = [{k: m[k] for k in ("bug_id", "deviceid", "post_time", "fix_date", "verify_date", "id", "message",
                                "record_time")} for m in messages if m["bug_id"] == p.get("bug_id")]
    return dict(ok(historyDetails=mine), result="success")


def update_bugs(p):
    device = next((d for d in devices.values() if d["device_id"] == p.get("dev_id")), None)
    if not device:
        return refuse("Unknown device")
    return ok(Details=[{"app_details": [{"title": APPS[n]["title"], "app_name": n, "logo_url": APPS[n]["logo_url"],
                                         "developer_name": APPS[n]["developer"]}]}
                       for n in sorted(device["packages"]) if n in APPS and all_fixed(APPS[n])])


SERVICE, SCAN, TRACKER = "www.service.example", "www.scanservice.example", "api.bugtracker.example"
ROUTES = {
    "/Json/verify_invitation.php": ({SERVICE}, verify_invitation),
    "/Json/user_action.php": ({SERVICE}, user_action),
    "/Json/user_history.php": ({SERVICE, TRACKER}, user_history),
    "/Json/top_players.php": ({SERVICE}, top_players),
    "/Json/load_settings.php": ({SERVICE}, load_settings),
    "/Json/verify_purchase.php": ({SERVICE}, verify_purchase),
    "/Json/view_bugs.php": ({SERVICE}, view_bugs),
    "/Json/insert_message.php": ({SERVICE}, insert_message),
    "/Json/feedback.php": ({SERVICE}, send_feedback),
    "/Json/app_scan.php": ({SCAN}, app_scan),
    "/Json/play_search.php": ({SCAN}, play_search),
    "/Json/update_video.php": ({TRACKER}, update_video),
    "/Json/bug_messages.php": ({TRACKER}, bug_messages),
    "/Json/update_bugs.php": ({TRACKER}, update_bugs),
}


def store_search(query):
    q = query.lower()
    links = "".join('<a class="title" href="/store/apps/details?id=%s" title="%s">%s</a>\n'
                    % (html.escape(a["package_name"]), html.escape(a["title"]), html.escape(a["title"]))
                    for a in SEED["apps"] if q in a["title"].lower() or q in a["developer"].lower())
    return "<html><body><div id=\"body-content\">\n%s</div></body></html>" % links


class Handler(BaseHTTPRequestHandler):
    def answer(self, params):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        params.update({k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()})
        if host == "play.google.com" and url.path == "/store/search":
            return self.send(200, "text/html; charset=utf-8", store_search(params.get("q", "")))
        hosts, handler = ROUTES.get(url.path, (set(), None))
        if host not in hosts:
            return self.send(404, "application/json", json.dumps(refuse("Not found")))
        with lock:
            body = handler(params)
        self.send(200, "application/json", json.dumps(body))

    def send(self, status, content_type, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self.answer({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: %s %s\n" % (self.headers.get("Host"), fmt % args))


if __name__ == "__main__":
    run_dir = sys.argv[1]
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(run_dir, "cert.pem"), os.path.join(run_dir, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
