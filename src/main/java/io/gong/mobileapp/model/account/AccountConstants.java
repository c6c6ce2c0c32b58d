/*
 * Holds no members, and being final it cannot be subclassed.
 */
package io.gong.mobileapp.model.account;

public final class AccountConstants {
}
