package com.google.android.tv.discovery;

import android.net.Uri;

/**
 * Describes one service: its friendly name and the uri it is reached at.
 */
public final class ServiceDescription {
    private final String mName;
    private final Uri mUri;

    public ServiceDescription(String name, Uri uri) {
        mName = name;
        mUri = uri;
    }

    public String getName() {
        return mName;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * @return The port of the service's uri, or -1 if it has none.
     */
    public int getPort() {
        return mUri.getPort();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = (mName != null) ? mName.hashCode() : 0;
        result = prime * result + ((mUri != null) ? mUri.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ServiceDescription)) {
            return false;
        }
        ServiceDescription o = (ServiceDescription) obj;
        return ((mName == null) ? o.mName == null : mName.equals(o.mName))
                && ((mUri == null) ? o.mUri == null : mUri.equals(o.mUri));
    }
}
