/*
 * The two authority levels a user can hold, USER or ADMIN.
 */
package org.evriren.ai.common.data.user;

public enum Authority {
    USER, ADMIN
}
