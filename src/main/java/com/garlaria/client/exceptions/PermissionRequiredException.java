/*
 * Checked exception with a message and a public pointName field.
 */
package com.garlaria.client.exceptions;

public class PermissionRequiredException extends Exception {
    public String pointName;

    public PermissionRequiredException(String msg) {
        super(msg);
    }
}
