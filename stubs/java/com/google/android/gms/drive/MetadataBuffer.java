// Stand-in for Google Play services' MetadataBuffer: the listed children of a folder.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    // The buffer holds nothing once released.
    public void release() {
        items.clear();
    }
}
