#!/usr/bin/env python3
"""Stand-in for the model: a small OpenAI-compatible chat-completions server on 127.0.0.1.

It plays the moves of a JSON file, one a request, in order. A move is either
{"text": "..."} (the model answers) or {"tool_calls": [{"name": "...", "arguments": {...}}]}
(the model calls tools). Usage: python3 stubs/model_server.py PORT MOVES.json
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def completion(index, move, model):
    """The chat.completion body for one move."""
    message = {"role": "assistant", "content": move.get("text")}
    calls = move.get("tool_calls") or []
    if calls:
        message["tool_calls"] = [
            {
                "id": f"call_{index}_{n}",
                "type": "function",
                "function": {
                    "name": call["name"],
                    # The protocol carries arguments as JSON text.
                    "arguments": call["arguments"] if isinstance(call["arguments"], str) else json.dumps(call["arguments"]),
                },
            }
            for n, call in enumerate(calls)
        ]
    return {
        "id": f"move-{index}",
        "object": "chat.completion",
        "created": int(time.time()),
        "model": model,
        "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if calls else "stop"}],
        "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
    }


def main():
    port, moves_file = int(sys.argv[1]), sys.argv[2]
    with open(moves_file, encoding="utf-8") as f:
        moves = json.load(f)
    lock = threading.Lock()
    played = [0]

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            data = json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if not self.path.endswith("/chat/completions"):
                return self.answer(404, {"error": {"message": f"no such path {self.path}"}})
            with lock:
                index = played[0]
                played[0] += 1
            if index >= len(moves):
                return self.answer(500, {"error": {"message": f"no move left: the file has {len(moves)}"}})
            sys.stderr.write(f"move {index + 1} of {len(moves)}\n")
            self.answer(200, completion(index, moves[index], request.get("model", "stand-in")))

        def log_message(self, *args):
            pass

    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
