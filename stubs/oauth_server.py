#!/usr/bin/env python3
"""Stand-in for the sign-in service at https://api.service.example/oauth, which cannot be reached from here.

Written from the app's requests (OAuthService) and its use of the answers (AccountActivity). It keeps accounts,
PINs and sessions in memory; a PIN is printed to the log in place of being mailed.
Usage: oauth_server.py --port 443 --cert server.pem --key server.key"""
import argparse, http.server, json, secrets, ssl, sys

pins, passwords, sessions = {}, {}, {}


def answer(request):
    email, token, action = request.get("email", ""), request.get("token", ""), request.get("action")
    if not action and "pin" not in request:
        if "@" not in email or not token:
            return {"error": "An e-mail address and a device token are needed"}
        pins[email] = f"{secrets.randbelow(10000):04d}"
        print(f"PIN for {email}: {pins[email]}", flush=True)
        return {"success": True}
    if not action:
        if not pins.get(email) or request["pin"] != pins[email]:
            return {"error": "Wrong PIN"}
        del pins[email]
        sessions[token] = email
        return {"success": True}
    if action == "passwordLogin":
        if passwords.get(email) is None or passwords[email] != request.get("password"):
            return {"error": "Wrong e-mail or password"}
        sessions[token] = email
        return {"success": True}
    signed_in = sessions.get(token)
    if signed_in is None:
        return {"error": "Not signed in"}
    if action == "checkSession":
        return {"success": True, "email": signed_in, "hasPassword": signed_in in passwords}
    if action in ("createPassword", "changePassword"):
        if action == "changePassword" and passwords.get(signed_in) != request.get("oldPassword"):
            return {"error": "Wrong current password"}
        passwords[signed_in] = request.get("password", "")
        return {"success": True}
    return {"error": f"Unknown action {action}"}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/oauth":
            self.send_error(404)
            return
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            body = json.dumps(answer(request)).encode()
        except ValueError:
            body = json.dumps({"error": "Invalid request"}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    args = parser.parse_args()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Sign-in stand-in ready on port {args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
