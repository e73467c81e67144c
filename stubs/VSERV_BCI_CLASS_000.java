/*
 * Stand-in for the Vserv ad SDK's ad at exit: an ad service is not rebuilt here.
 * showAtEnd shows no ad and ends the MIDlet it was given.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000 {

    MIDlet midlet;

    public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
