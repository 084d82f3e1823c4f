// Renren sign-in stand-in: the token handed to the app (b access token, c refresh token, d mac key,
// e mac algorithm, f scope, g seconds to expiry).
package com.renn.rennsdk;

public class AccessToken {
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public long g;
}
