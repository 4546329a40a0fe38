// Stand-in for the Baidu OAuth Android SDK's BaiduException (not served by any registry here): a failure inside the SDK during sign-in.
package auth;

public class BaiduException extends Exception {
    public BaiduException(String message) {
        super(message);
    }
}
