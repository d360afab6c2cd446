// Stand-in for the Facebook SDK's login result; the caller reads the user from Profile.
package com.facebook.login;

public class LoginResult {
}
