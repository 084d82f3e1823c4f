// Stand-in for the video SDK's sound mixer setup: what a sound project is made from.
package com.duanqu.qupai.orch;

public class SoundProjectFactory {
    public interface Client {
        com.fasterxml.jackson.databind.ObjectMapper getObjectMapper();
    }

    /** The music mixed under the clips' own sound (none in the stand-in recorder). */
    public static class SoundOptions {
        public String music;
    }
}
