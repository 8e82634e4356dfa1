#!/bin/sh
# Starts the stand-in server (stubs/, port 8787) and the app's MainActivity under Robolectric pointed
# at it, signs in with a seeded account and writes a PNG of the screen the app shows.
#   tools/run-app.sh [out.png]         (default target/app-screen.png)
# Env: PORT (8787), VELVARA_EMAIL / VELVARA_PASSWORD (the account seeded in the stand-in),
#      VELVARA_EMAIL= (empty) to leave the app signed out.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8787}
EMAIL=${VELVARA_EMAIL-pim@school.nl}
PASSWORD=${VELVARA_PASSWORD:-welkom123}
OUT=$(realpath -m "${1:-target/app-screen.png}")
mkdir -p target
[ -d stubs/node_modules ] || (cd stubs && npm ci --silent)
(cd stubs && PORT=$PORT SEED_USER="${EMAIL:-pim@school.nl}:$PASSWORD:Pim" exec node server.js) >target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do
  curl -s -o /dev/null "http://127.0.0.1:$PORT/api/auth/config" && break
  sleep 0.2
done
mvn -B -q test -Dtest=AppScreenshotTest -Dsurefire.failIfNoSpecifiedTests=false \
  -Dvelvara.baseUrl="http://127.0.0.1:$PORT/" -Dvelvara.email="$EMAIL" -Dvelvara.password="$PASSWORD" \
  -Dvelvara.screenshot="$OUT"
echo "Screen written to $OUT (server log: target/stub-server.log)"
