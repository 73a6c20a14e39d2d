// Stand-in for a Facebook login result (Facebook login is not rebuilt): never made, since no user
// signs in.
package com.facebook.login;

/**
 * No token or permissions, unlike Facebook's LoginResult.
 */
public class LoginResult {
}
