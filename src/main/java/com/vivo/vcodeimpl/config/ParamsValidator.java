/*
 * Checks the character length of an event's params JSON against a fixed cap. A null string is
 * never oversize, and exactly 10,240 characters still passes.
 */
package com.vivo.vcodeimpl.config;

/**
 * Size limit of an event's params.
 */
public class ParamsValidator {
    /** Characters of params JSON that one event may carry. */
    public static final int MAX_PARAMS_LENGTH = 10 * 1024;

    public static boolean isOversize(String paramsJson) {
        return paramsJson != null && paramsJson.length() > MAX_PARAMS_LENGTH;
    }
}
