#!/usr/bin/env bash
# Stands in for Oracle Database, which cannot run on these machines: starts a throwaway
# PostgreSQL cluster on localhost (port STUB_DB_PORT, 55432 by default, as in pom.xml), creates the
# databases backend and backend_other, and loads procedures.sql into both. Installs Debian's
# postgresql where it is missing. The JDBC driver stand-in in stubs/java reaches it.
set -euo pipefail
port="${STUB_DB_PORT:-55432}"
dir="${STUB_DB_DIR:-/tmp/backend-stub-db}"
here="$(cd "$(dirname "$0")" && pwd)"

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)"
# PostgreSQL refuses to run as root.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

[ -f "$dir/postmaster.pid" ] && as_pg "$bin/pg_ctl" -D "$dir" -m fast stop >/dev/null || true
rm -rf "$dir" && mkdir -p "$dir"
[ "$(id -u)" = 0 ] && chown postgres: "$dir"
as_pg "$bin/initdb" -D "$dir" -U backend -A trust >/dev/null
as_pg "$bin/pg_ctl" -D "$dir" -l "$dir/server.log" -w \
    -o "-p $port -k $dir -c listen_addresses=localhost" start >/dev/null
for db in backend backend_other; do
    "$bin/createdb" -h localhost -p "$port" -U backend "$db"
    "$bin/psql" -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U backend -d "$db" \
        -f "$here/procedures.sql"
done
echo "stand-in database running on localhost:$port"
