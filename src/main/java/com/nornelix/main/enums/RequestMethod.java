/*
 * HTTP methods that a request can use.
 */
package com.nornelix.main.enums;

public enum RequestMethod {
    GET,
    PATCH,
    DELETE,
    POST;
}
