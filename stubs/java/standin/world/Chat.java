// Stand-in helper: the chat the stand-in prints to (stdout) and keeps for the launcher and tests.
package standin.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Chat {
    private Chat() {}

    /** Every line printed so far, in order; action-bar lines start with "[action bar] ", failures with "[error] ". */
    public static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    public static void print(String line) {
        System.out.println(line);
        LINES.add(line);
    }
}
