// Stand-in for the video SDK's GL object base class.
package com.duanqu.qupai.beautyskin.gl;

public class GLObject {
}
