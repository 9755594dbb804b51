#!/usr/bin/env bash
# Installs when missing and starts what the service needs here: PostgreSQL 15 with the piezometry role,
# databases (piezometry, piezometry_test) and schema, and RabbitMQ. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql rabbitmq-server
fi
service postgresql start
service rabbitmq-server start
su postgres -c "psql -tc \"SELECT 1 FROM pg_roles WHERE rolname = 'piezometry'\"" | grep -q 1 ||
  su postgres -c "psql -c \"CREATE ROLE piezometry LOGIN PASSWORD 'piezometry'\""
for db in piezometry piezometry_test; do
  su postgres -c "psql -tc \"SELECT 1 FROM pg_database WHERE datname = '$db'\"" | grep -q 1 ||
    su postgres -c "createdb -O piezometry $db"
  PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=piezometry psql -q -h localhost -U piezometry -d $db -f src/main/resources/schema.sql
done
