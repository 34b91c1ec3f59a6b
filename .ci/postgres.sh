#!/bin/sh
# Scratch PostgreSQL for the apply tests: a cluster made with initdb in a temporary folder,
# listening on 127.0.0.1 only. Usage: postgres.sh start|stop
# Port: PGTEST_PORT (default 55432). The tests connect with
# jdbc:postgresql://127.0.0.1:<port>/postgres?user=postgres (override with PGTEST_URL).
set -eu

PORT="${PGTEST_PORT:-55432}"
DATA="${TMPDIR:-/tmp}/pgtest-$PORT"

pgbin() {
    ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}

as_postgres() {
    runuser -u postgres -- "$@"
}

stop() {
    BIN="$(pgbin)"
    if [ -f "$DATA/PG_VERSION" ] && [ -n "$BIN" ]; then
        as_postgres "$BIN/pg_ctl" -D "$DATA" -s -m fast stop >/dev/null 2>&1 || true
    fi
    rm -rf "$DATA"
}

start() {
    if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
        apt-get update -qq >/dev/null
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    fi
    BIN="$(pgbin)"
    stop
    mkdir -p "$DATA"
    chown postgres: "$DATA"
    chmod 700 "$DATA"
    if ! as_postgres "$BIN/initdb" -D "$DATA" -A trust -U postgres >"$DATA.initdb.log" 2>&1; then
        cat "$DATA.initdb.log" >&2
        exit 1
    fi
    rm -f "$DATA.initdb.log"
    if ! as_postgres "$BIN/pg_ctl" -D "$DATA" -s -w -l "$DATA/server.log" \
            -o "-p $PORT -k $DATA -c listen_addresses=127.0.0.1" start; then
        cat "$DATA/server.log" >&2
        exit 1
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
