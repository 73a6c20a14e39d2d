/*
 * Plain holder pairing a Uri with a display title.
 */
package co.telvanor.utils;

import android.net.Uri;

public class UriWithTitle
{
    public Uri uri = null;

    public String title = "";

    public UriWithTitle(Uri anUri, String aLabel)
    {
        uri = anUri;
        title = aLabel;
    }
}
