#!/usr/bin/env bash
# Stand-in for the course platform: starts stubs/PlatformStub.java (which makes its keystore and
# trust store on first start), waits until it answers, runs the given command, then stops it.
# Usage, from the project's root: bash stubs/with-stub.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
java stubs/PlatformStub.java stubs &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 1 120); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $stub 2>/dev/null || { echo "the platform stand-in did not start" >&2; exit 1; }
  sleep 0.5
done
"$@"
