#!/usr/bin/env bash
# The app's start here: the portal replacement (stubs/portal.py) in the background, then the app on
# its Robolectric host (src/start), which prints what the first screen shows. PORTAL_PORT sets the port.
set -euo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
# A process group of its own: python3 may be a wrapper that runs the interpreter as its child.
setsid python3 stubs/portal.py --port "${PORTAL_PORT:-8443}" > "$log" 2>&1 &
portal=$!
trap 'kill -- -$portal 2>/dev/null; rm -f "$log"' EXIT
until grep -q listening "$log"; do
  kill -0 $portal 2>/dev/null || { echo "the portal replacement did not start"; exit 1; }
  sleep 0.2
done
cat "$log"
mvn -B -q -DskipTests test-compile exec:exec@start
