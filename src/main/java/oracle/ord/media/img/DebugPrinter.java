package oracle.ord.media.img;

public class DebugPrinter {

    /** Prints the stack trace, headed by its debug level, to the server's trace (System.err). */
    public static void staticPrint(int level, Throwable t) {
        System.err.println("debug level " + level + ":");
        t.printStackTrace();
    }
}
