#!/bin/sh
# Stand-in for the release server, which is not rebuilt here: serves this folder on 127.0.0.1:1337,
# so that GET /apiforvue answers with the release list in the file apiforvue, and the APKs beside it.
cd "$(dirname "$0")" && exec python3 -m http.server 1337 --bind 127.0.0.1
