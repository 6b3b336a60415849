/*
 * Creates a Save-mode FileDialog owned by a new Frame inside a PrivilegedAction, returning null if
 * construction throws.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.security.PrivilegedAction;

class mwPriviledgeFileDlg implements PrivilegedAction {

    public mwPriviledgeFileDlg( ) {
    }
    public Object run() {
        FileDialog fd = null;

        try {
            fd = new FileDialog( new Frame(), "Save", FileDialog.SAVE );
        }
        catch (Exception e ) {
        }
        return fd;
    }
}
