// Location stand-in (a device): a request for position updates.
package com.tencent.d.a;

public class e {
    public static e a() {
        return new e();
    }
}
