// Stand-in for the video library (libVLC): the view that the video is drawn in, a plain FrameLayout.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * No surface child views, unlike libVLC's layout.
     */
    public VLCVideoLayout(Context context) { super(context); }
}
