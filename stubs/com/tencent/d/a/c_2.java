// Location stand-in (a device): told of position fixes and status changes.
package com.tencent.d.a;

public interface c_2 {
    /** A status change of a location source. */
    void a(String name, int status, String description);

    /** A new position fix; code 0 is success. */
    void a(b location, int code, String reason);
}
