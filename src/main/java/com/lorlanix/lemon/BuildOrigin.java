/*
 * Holds one fixed origin URL constant for other code to read.
 */
package com.lorlanix.lemon;

final class BuildOrigin {

    static final String URL = "https://portal.example";
}
