// Stand-in for Pinch's ExtendedZipEntry: a central-directory entry with where its data lies in the remote zip.
package guru.benson.pinch;

import java.util.zip.ZipEntry;

public class ExtendedZipEntry extends ZipEntry {

    long mLocalHeaderOffset;

    public ExtendedZipEntry(String name) {
        super(name);
    }
}
