#!/usr/bin/env python3
"""Stand-in for the reply server, which can't be had here. It answers the two calls that the app
makes, written from CircleOverlay.kt's use of them:

  POST /api/suggest  {text, image, kind, mode, source, tone, lang, tweak?}
      -> 200 {"message": ..., "replies": [{"label": ..., "text": ...} x 3]}
         400 {"error": ...} when the body has neither text nor picture
  POST /api/learn    {kind, msg, reply} -> 200 {"ok": true}, the choice kept in memory

Replies are built from the request: a chat's last line from "them", or the size of a circled
picture (the stand-in reads no pictures), worded by tone and language, and worded again
differently on a tweak. Run: python3 stubs/reply_server.py [port], 8787 by default."""
import base64
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Wordings by language and tone; each is (label, reply) with {m} for what was said. A tweak takes
# the second set of the pair.
WORDING = {
    ("english", "normal"): ([("warm", "Thanks for telling me about {m}, that means a lot."),
                             ("curious", "Ooh, {m}? Tell me more."),
                             ("short", "Got it: {m}. Sounds good.")],
                            [("kind", "Really glad you shared {m} with me."),
                             ("playful", "{m}? Okay, now I need the whole story."),
                             ("brief", "Noted, {m}. Works for me.")]),
    ("english", "flirty"): ([("charming", "{m}? You always know how to get my attention."),
                             ("teasing", "Careful, talking about {m} makes me miss you."),
                             ("bold", "{m}, sure. Tell me over dinner?")],
                            [("sweet", "Hearing {m} from you made my day."),
                             ("cheeky", "{m}? Is that your way of asking me out?"),
                             ("smooth", "Let's talk {m} in person. Tonight?")]),
    ("hinglish", "normal"): ([("warm", "Arre, {m}? Batane ke liye thanks yaar."),
                              ("curious", "{m}? Aur batao, kya hua?"),
                              ("short", "Theek hai, {m}. Done.")],
                             [("kind", "Accha laga ki tumne {m} share kiya."),
                              ("playful", "{m}? Poori kahani sunao na."),
                              ("brief", "Samjha, {m}. Chalega.")]),
    ("hinglish", "flirty"): ([("charming", "{m}? Tum bhi na, dil jeet lete ho."),
                              ("teasing", "{m} ki baat karke yaad dila diya tumhari."),
                              ("bold", "{m}? Dinner pe baat karein?")],
                             [("sweet", "Tumse {m} sunke din ban gaya."),
                              ("cheeky", "{m}? Yeh date ka invite hai kya?"),
                              ("smooth", "{m} ki baat milke karte hain. Aaj?")]),
}
HINGLISH_WORDS = {"hai", "kya", "nahi", "yaar", "kaise", "kab", "acha", "accha", "haan", "tum", "kar"}
learned = []


def jpeg_size(data):
    """Width and height from a JPEG's start-of-frame marker, or None."""
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            return None
        marker, length = data[i + 1], int.from_bytes(data[i + 2:i + 4], "big")
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            return int.from_bytes(data[i + 7:i + 9], "big"), int.from_bytes(data[i + 5:i + 7], "big")
        i += 2 + length
    return None


def suggest(body):
    text, image = body.get("text", "").strip(), body.get("image", "")
    if not text and not image:
        return 400, {"error": "Send some text or a picture."}
    if text:
        # A chat is "them: ...\nme: "; the message is their last line.
        said = [l[5:].strip() for l in text.splitlines() if l.startswith("them:")]
        message = said[-1] if said else text
        about = message.rstrip("?!. ")
    else:
        size = jpeg_size(base64.b64decode(image.split(",", 1)[-1]))
        if size is None:
            return 400, {"error": "That picture could not be read."}
        message = "A circled part of %d x %d pixels" % size
        about = "that %d x %d picture" % size
    lang = body.get("lang", "auto")
    if lang not in ("english", "hinglish"):
        words = {w.strip("?!.,").lower() for w in message.split()}
        lang = "hinglish" if words & HINGLISH_WORDS else "english"
    tone = "flirty" if body.get("tone") == "flirty" else "normal"
    wording = WORDING[(lang, tone)][1 if body.get("tweak") else 0]
    return 200, {"message": message,
                 "replies": [{"label": label, "text": capital(reply.format(m=about))} for label, reply in wording]}


def capital(s):
    return s[:1].upper() + s[1:]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "The body is not JSON."})
        if self.path == "/api/suggest":
            self.answer(*suggest(body))
        elif self.path == "/api/learn":
            learned.append({k: body.get(k) for k in ("kind", "msg", "reply")})
            self.answer(200, {"ok": True})
        else:
            self.answer(404, {"error": "No such call."})

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("reply stand-in on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
