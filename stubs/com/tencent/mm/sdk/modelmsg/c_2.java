// WeChat sign-in stand-in: holder of the sign-in request.
package com.tencent.mm.sdk.modelmsg;

public class c_2 {
    /** A sign-in request: c is the scope, a_4 the state echoed back. */
    public static class a {
        public String c;
        public String a_4;
    }
}
