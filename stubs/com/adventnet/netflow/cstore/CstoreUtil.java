package com.adventnet.netflow.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.util.Collections;

/**
 * Stand-in for the host server's CstoreUtil: the columnar store is the cstore_server that
 * stubs/cstore.sql adds to PostgreSQL.
 */
public class CstoreUtil {

    private static final CstoreUtil INSTANCE = new CstoreUtil();

    public static CstoreUtil getInstance() {
        return INSTANCE;
    }

    /** Null when the database is PostgreSQL with cstore_server, else what is missing. */
    public String isPgsqlInstallation() {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (!"PostgreSQL".equals(con.getMetaData().getDatabaseProductName())) {
                return "The database is not PostgreSQL.";
            }
        } catch (Exception ex) {
            return "The database cannot be reached: " + ex.getMessage();
        }
        if (DBQueryUtil.getInstance().getLong("select count(*) from pg_foreign_server where srvname = 'cstore_server'", null) == 0) {
            return "The columnar store server cstore_server is missing.";
        }
        return null;
    }

    /** The stand-in's database is always the local one, so this asks the same as isPgsqlInstallation. */
    public String isBundledPgsql() {
        return isPgsqlInstallation();
    }

    /** Looks the table up as SQL would: an unquoted name is folded to lower case. */
    public boolean isCStoreTableExists(String tableName) {
        return DBQueryUtil.getInstance().getLong("select count(*) from pg_class where oid = to_regclass(?)", Collections.singletonList(tableName)) > 0;
    }
}
