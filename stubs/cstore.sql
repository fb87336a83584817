-- Stand-in for the host server's columnar store (CSTORE_SERVER), which no registry here serves.
-- A foreign-data wrapper with no handler carries the server, and an event trigger turns each
-- foreign table created on it into a plain table with the same columns, NOT NULLs and defaults,
-- so the module's CREATE FOREIGN TABLE statements run unchanged.
CREATE FOREIGN DATA WRAPPER cstore_fdw;
CREATE SERVER cstore_server FOREIGN DATA WRAPPER cstore_fdw;

CREATE FUNCTION cstore_as_plain_table() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE
    cmd record;
    tmp text;
BEGIN
    FOR cmd IN SELECT c.objid, c.object_identity FROM pg_event_trigger_ddl_commands() c
               JOIN pg_foreign_table f ON f.ftrelid = c.objid
               JOIN pg_foreign_server s ON s.oid = f.ftserver AND s.srvname = 'cstore_server'
    LOOP
        tmp := 'cstore_tmp_' || cmd.objid;
        EXECUTE format('ALTER FOREIGN TABLE %s RENAME TO %I', cmd.object_identity, tmp);
        EXECUTE format('CREATE TABLE %s (LIKE %I INCLUDING DEFAULTS)', cmd.object_identity, tmp);
        EXECUTE format('DROP FOREIGN TABLE %I', tmp);
    END LOOP;
END $$;

CREATE EVENT TRIGGER cstore_as_plain_table ON ddl_command_end
    WHEN TAG IN ('CREATE FOREIGN TABLE') EXECUTE FUNCTION cstore_as_plain_table();

-- The host server's table of collector settings, read by NDRServiceUtil.populateNDRNBAStatus.
CREATE TABLE NFACentral_Properties (COLLECTOR_ID bigint NOT NULL, PARAMETER varchar(100) NOT NULL, PARAMVALUE varchar(1000));
