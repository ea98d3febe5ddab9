#!/usr/bin/env bash
# Starts the Parse server that the app talks to (parse-server from the npm registry on Debian's
# PostgreSQL) on 127.0.0.1:1337 with the app's application id, and seeds the AndroidDevice class
# that the app queries at its start. Run from anywhere; it installs what is missing.
set -euo pipefail
cd "$(dirname "$0")"
APP_ID=pocketvideo
MASTER_KEY=${PARSE_MASTER_KEY:-local-master-key}
URL=http://127.0.0.1:1337/parse

if curl -s -o /dev/null "$URL/health"; then
  exit 0
fi
[ -d node_modules/parse-server ] || npm install --no-audit --no-fund --loglevel=error > /dev/null

pg_ctlcluster 15 main start 2>/dev/null || true
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\" | grep -q 1 || psql -q -c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_database WHERE datname='pocketvideo'\" | grep -q 1 || createdb -O parse pocketvideo"

nohup node_modules/.bin/parse-server --appId "$APP_ID" --masterKey "$MASTER_KEY" \
  --databaseURI postgres://parse:parse@127.0.0.1:5432/pocketvideo --port 1337 --mountPath /parse \
  --masterKeyIps 127.0.0.1,::1 > parse-server.log 2>&1 &
for _ in $(seq 60); do curl -s -o /dev/null "$URL/health" && break; sleep 1; done

# The devices that get the camera reboot message, once.
if ! curl -s -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
    "$URL/classes/AndroidDevice?limit=1" | grep -q modelName; then
  for model in "Nexus 5" "SM-G900F"; do
    curl -s -o /dev/null -X POST -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
      -H "Content-Type: application/json" -d "{\"type\":\"cameraReboot\",\"modelName\":\"$model\"}" "$URL/classes/AndroidDevice"
  done
fi
