/*
 * Reads the file name chosen in a given FileDialog inside a PrivilegedAction, returning the empty
 * string if the call throws.
 */
import java.awt.FileDialog;
import java.security.PrivilegedAction;

class mwPriviledgeFileDlgGetFile implements PrivilegedAction {

    FileDialog fd;

    public mwPriviledgeFileDlgGetFile( FileDialog pFd ) {
        fd = pFd;
    }
    public Object run() {
        String szFile = "";

        try {
            szFile = fd.getFile();
        }
        catch (Exception e ) {
        }
        return szFile;
    }
}
