#!/usr/bin/env bash
# Builds the library and runs every test against a throwaway PostgreSQL 15 cluster on 127.0.0.1.
# Installs Debian's postgresql first where it is missing (needs root for that).
set -euo pipefail
cd "$(dirname "$0")/.."

PG_BIN=/usr/lib/postgresql/15/bin
if [ ! -x "$PG_BIN/initdb" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi

# initdb refuses root: as root the cluster runs as the postgres user.
as_owner() { if [ "$(id -u)" = 0 ]; then (cd "$PG_DIR" && runuser -u postgres -- "$@"); else "$@"; fi; }

PG_DIR=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$PG_DIR"
PG_PORT=55432
while (exec 3<>"/dev/tcp/127.0.0.1/$PG_PORT") 2>/dev/null; do PG_PORT=$((PG_PORT + 1)); done

as_owner "$PG_BIN/initdb" -D "$PG_DIR/data" -U postgres -A trust -E UTF8 >/dev/null
as_owner "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -l "$PG_DIR/log" -w \
  -o "-p $PG_PORT -k $PG_DIR -c listen_addresses=127.0.0.1" start >/dev/null
trap 'as_owner "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -m immediate stop >/dev/null; rm -rf "$PG_DIR"' EXIT

# The PostgreSQL tests read this host (the postgres database, user postgres).
export TEST_PG_HOST="127.0.0.1:$PG_PORT"
mvn -B -ntp test "$@"
