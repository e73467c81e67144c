/*
 * Stand-in for the Vserv ad SDK's analytics agent: an ad service is not rebuilt here.
 * showAtEnd records nothing and returns.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservAgent {

    public VservAgent(MIDlet midlet, Hashtable config) {
    }

    public void showAtEnd() {
    }
}
