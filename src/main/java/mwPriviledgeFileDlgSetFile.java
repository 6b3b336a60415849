/*
 * Sets the proposed file name on a given FileDialog inside a PrivilegedAction and returns that
 * dialog, ignoring any exception from the call.
 */
import java.awt.FileDialog;
import java.security.PrivilegedAction;

class mwPriviledgeFileDlgSetFile implements PrivilegedAction {

    FileDialog fd;
    String szFile;

    public mwPriviledgeFileDlgSetFile( FileDialog pFd, String szF  ) {
        fd = pFd;
        szFile = szF;
    }
    public Object run() {
        try {
            fd.setFile( szFile );
        }
        catch (Exception e ) {
        }
        return fd;
    }
}
