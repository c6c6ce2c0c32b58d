package io.gong.mobileapp.model.user;

/**
 * hasFeature compares name() with server strings, so renaming a constant breaks the match.
 */
public enum LicensedFeature
{
    DEALS,
}
