/*
 * Read-only lookup of configuration values by key, in three types.
 */
package de.pelsavia.framework.core.config;

/**
 * Lesezugriff auf die App-Konfiguration.
 */
public interface PropertiesRepo {

    Integer getInt(String key);

    Boolean getBool(String key);

    String getString(String key);
}
