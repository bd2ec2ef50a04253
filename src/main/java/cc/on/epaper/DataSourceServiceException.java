/*
 * Checked exception that pairs a server message with a numeric code; download handling chooses its
 * response by that code.
 */
package cc.on.epaper;

public class DataSourceServiceException extends Exception
{
    protected int errorCode = 0;

    public DataSourceServiceException(int errorCode, String serverMessage) {
        super(serverMessage);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
