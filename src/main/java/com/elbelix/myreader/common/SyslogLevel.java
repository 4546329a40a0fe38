package com.elbelix.myreader.common;

/**
 * Define the log level to log different complexity of log.
 */
public enum SyslogLevel {

    /**
     * Declared from least to most severe; keep new levels in that order.
     */
    LOG_DEBUG,
    LOG_INFO,
    LOG_NOTICE,
    LOG_WARNING,
    LOG_ERR,
    LOG_CRIT,
    LOG_ALERT,
    LOG_EMERG
}
