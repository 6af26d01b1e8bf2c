// Stand-in for the video library (libVLC): a media is the address that the player opens.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) { this.uri = uri; }

    public Uri getUri() { return uri; }

    /**
     * Frees nothing, unlike libVLC's native media.
     */
    public void release() { }
}
