#!/usr/bin/env bash
# Starts the Yo stand-in backend if it is not up: PostgreSQL 15 on 127.0.0.1:5433 (data in
# /var/tmp/yo-pg), database "yo", and the parse-server node program on 127.0.0.1:1337/parse.
# Idempotent: what already runs is left alone. Works from any directory; run it as root (the
# database runs as the "postgres" user) or as the user that owns the data directory.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGBIN="${YO_PGBIN:-/usr/lib/postgresql/15/bin}"
PGDATA="${YO_PGDATA:-/var/tmp/yo-pg}"
PGPORT=5433
DB=yo
PORT=1337
HEALTH="http://127.0.0.1:${PORT}/parse/health"
LOG="${YO_SERVER_LOG:-/tmp/yo-server.log}"
PIDFILE="${YO_SERVER_PIDFILE:-/tmp/yo-server.pid}"

log() { echo "[yo-server] $*"; }

# One start.sh at a time (a second caller waits, then finds everything up).
if command -v flock >/dev/null; then
  exec 9>"${YO_START_LOCK:-/tmp/yo-server-start.lock}"
  flock -w 300 9 || { log "could not get the start lock"; exit 1; }
fi

# Runs a shell command as the database user.
as_pg() {
  if [ "$(id -u)" = 0 ]; then
    su postgres -s /bin/sh -c "$1" 9>&-
  else
    sh -c "$1" 9>&-
  fi
}

healthy() { curl -sf -m 2 "$HEALTH" >/dev/null 2>&1; }

# --- machine packages ------------------------------------------------------------------------
if [ ! -x "$PGBIN/initdb" ]; then
  log "installing postgresql"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
command -v node >/dev/null || { log "node is not installed"; exit 1; }

# --- node dependencies -----------------------------------------------------------------------
if [ ! -d "$DIR/node_modules" ] || [ "$DIR/package-lock.json" -nt "$DIR/node_modules/.package-lock.json" ]; then
  log "installing node modules (npm ci)"
  (cd "$DIR" && npm ci --no-audit --no-fund --loglevel=error)
fi

# --- PostgreSQL ------------------------------------------------------------------------------
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  log "initdb $PGDATA"
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  as_pg "'$PGBIN/initdb' -D '$PGDATA' -A trust -U postgres -E UTF8 >'$PGDATA.initdb.log' 2>&1"
fi

if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
  log "starting postgresql on 127.0.0.1:$PGPORT"
  as_pg "'$PGBIN/pg_ctl' -D '$PGDATA' -o \"-p $PGPORT -k /tmp -c listen_addresses=127.0.0.1\" -l '$PGDATA/log' -w -t 60 start >/dev/null"
fi
for _ in $(seq 1 60); do
  "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT" && break
  sleep 0.5
done

if [ "$("$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc "select 1 from pg_database where datname='$DB'")" != 1 ]; then
  log "creating database $DB"
  "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -qc "create database $DB" >/dev/null
fi

# --- node server -----------------------------------------------------------------------------
if healthy; then
  log "server already up: $HEALTH"
  exit 0
fi

alive() { [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

start_server() {
  log "starting server (log: $LOG)"
  echo "=== $(date -Is) start.sh: starting server" >>"$LOG"
  (cd "$DIR" && exec nohup setsid node "$DIR/server.js" >>"$LOG" 2>&1 </dev/null 9>&-) &
  echo $! >"$PIDFILE"
}

starts=0
if alive; then
  log "server process $(cat "$PIDFILE") is running, waiting for it"
else
  start_server; starts=1
fi

# Wait up to 90 s. A process that was already there and exits (e.g. it was stopping) is
# replaced once; a process started here that exits is a failure.
for _ in $(seq 1 180); do
  if healthy; then
    log "server up: $HEALTH"
    exit 0
  fi
  if ! alive; then
    if [ "$starts" -ge 1 ]; then
      log "server exited; last lines of $LOG:"
      tail -n 30 "$LOG" >&2 || true
      exit 1
    fi
    start_server; starts=1
  fi
  sleep 0.5
done
log "server did not answer $HEALTH in time; last lines of $LOG:"
tail -n 30 "$LOG" >&2 || true
exit 1
