#!/usr/bin/env bash
# Stand-in for the host server's database: installs Debian's PostgreSQL if it is missing, starts a
# throw-away cluster on 127.0.0.1 at the port of the JDBC URL (first argument, else the default of
# the ndr.db.url setting), creates its database and loads stubs/cstore.sql.
set -eu
url=${1:-jdbc:postgresql://127.0.0.1:55432/ndr?user=postgres}
[[ $url =~ :([0-9]+)/([A-Za-z0-9_]+) ]] || { echo "localdb: no port and database in $url" >&2; exit 2; }
port=${BASH_REMATCH[1]}; db=${BASH_REMATCH[2]}
here=$(cd "$(dirname "$0")" && pwd)
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin=$(dirname "$(ls -d /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")
data=${TMPDIR:-/tmp}/ndr-pgdata-$port
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ -f "$data/postmaster.pid" ] && as_pg "$bin/pg_ctl" -D "$data" -m fast -w stop || true
rm -rf "$data" && mkdir -p "$data"
[ "$(id -u)" = 0 ] && chown postgres "$data"
as_pg "$bin/initdb" -A trust -U postgres -D "$data" >/dev/null
as_pg "$bin/pg_ctl" -D "$data" -w -l "$data/server.log" \
  -o "-c listen_addresses=127.0.0.1 -p $port -c unix_socket_directories=$data" start >/dev/null
"$bin/createdb" -h 127.0.0.1 -p "$port" -U postgres "$db"
"$bin/psql" -q -h 127.0.0.1 -p "$port" -U postgres -d "$db" -v ON_ERROR_STOP=1 -f "$here/cstore.sql"
echo "localdb: PostgreSQL on 127.0.0.1:$port, database $db"
