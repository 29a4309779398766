/*
 * Names the supported storage backends and maps the config string to one, defaulting to SQLite.
 */
package org.elnovan.basisERA.core.storage;

public enum DatabaseType {
    SQLITE,
    MYSQL,
    MARIADB;

    public static DatabaseType from(String raw) {
        if (raw == null) {
            return SQLITE;
        }
        // Trimmed and case-insensitive, e.g. " MariaDB " gives MARIADB.
        return switch (raw.trim().toLowerCase()) {
            case "mysql" -> MYSQL;
            case "mariadb" -> MARIADB;
            default -> SQLITE;
        };
    }

    public boolean isMySqlFamily() {
        return this == MYSQL || this == MARIADB;
    }
}
