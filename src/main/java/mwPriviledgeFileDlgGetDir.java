/*
 * Reads the directory chosen in a given FileDialog inside a PrivilegedAction; any exception is
 * swallowed and the empty string returned.
 */
import java.awt.FileDialog;
import java.security.PrivilegedAction;

class mwPriviledgeFileDlgGetDir implements PrivilegedAction {

    FileDialog fd;

    public mwPriviledgeFileDlgGetDir( FileDialog pFd ) {
        fd = pFd;
    }
    public Object run() {
        String szDir = "";

        try {
            szDir = fd.getDirectory();
        }
        catch (Exception e ) {
        }
        return szDir;
    }
}
