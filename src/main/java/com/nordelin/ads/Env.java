/*
 * Three values, ordered from development through test to production.
 */
package com.nordelin.ads;

/**
 * The environment an SDK instance runs against. It picks the ad server (Config) and the default
 * log level (Log.initLogLevel).
 */
public enum Env {
    DEVELOPMENT, TEST, PRODUCTION
}
