// Stand-in for the video library (libVLC), whose Android package ships only native code for devices:
// it keeps the options the app passes and plays nothing itself.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    /**
     * Frees nothing, whereas libVLC releases its native instance.
     */
    public void release() { }
}
