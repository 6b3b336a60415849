/*
 * Makes a given FileDialog visible inside a PrivilegedAction and returns it, ignoring any
 * exception raised while showing.
 */
import java.awt.FileDialog;
import java.security.PrivilegedAction;

class mwPriviledgeFileDlgShow implements PrivilegedAction {

    FileDialog fd;

    public mwPriviledgeFileDlgShow( FileDialog pFd ) {
        fd = pFd;
    }
    public Object run() {
        try {
            fd.setVisible(true);
        }
        catch (Exception e ) {
        }
        return fd;
    }
}
