#!/usr/bin/env bash
# Starts the app under Robolectric as a user's launch does, with the servers it talks to up:
# prints what the main screen shows and writes target/screen-main.png.
set -euo pipefail
cd "$(dirname "$0")"
bash server/start.sh
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
