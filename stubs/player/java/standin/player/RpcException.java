// Stand-in for the desktop player's control server, used by the app's tests and by the
// README's start command. This file: the error a method answers with, and its codes.
package standin.player;

/**
 * Becomes the reply's "error": {"code": code, "message": message}. The app compares the first
 * three codes with its CheckerCodes constants of the same names.
 */
public class RpcException extends Exception {
    /** GetPlaylistEntryInfo (and other track methods) for an id no playlist holds. */
    public static final int TRACK_NOT_FOUND = 11;
    /** Scheduler cancel while no timer runs or the scheduler is not allowed. */
    public static final int CANCEL_NOT_AVAILABLE = 12;
    /** BrowseFiles or AddFiles for a path that cannot be read (missing folder, empty drive). */
    public static final int EXPECTED_ERROR = 13;
    public static final int PLAYLIST_NOT_FOUND = 14;
    public static final int PLAYLIST_READ_ONLY = 15;
    /** A capability (upload, physical deletion, scheduler) is switched off. */
    public static final int NOT_ALLOWED = 16;

    /** Standard JSON-RPC 2.0 codes for broken requests. */
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;

    private static final long serialVersionUID = 1L;

    private final int code;

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
