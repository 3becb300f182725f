package oracle.ord.media.img;

/**
 * An error code for the stored procedure to return, with the message for its caller when there is
 * one.
 */
public class ImgException extends Exception {

    private final int errorCode;
    private final String dbErrorMessage;

    public ImgException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.dbErrorMessage = message;
    }

    /** The cause is only printed for debugging; the caller gets the code alone. */
    public ImgException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.dbErrorMessage = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasDBErrorMessage() {
        return dbErrorMessage != null;
    }

    public String getDBErrorMessage() {
        return dbErrorMessage;
    }
}
