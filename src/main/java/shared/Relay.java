/*
 * Where the OBD link reports its connection changes for the user ("Connected", "Not connected:
 * reason"), besides its status line: ObdLink.statusRelay, set by whoever shows them (a toast or the
 * notification); null means nobody listens. Called on the link's own thread.
 */
package shared;

import android.content.Context;

public interface Relay {
    void publish(Context context, String text);
}
