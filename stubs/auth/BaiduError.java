// Stand-in for the Baidu OAuth Android SDK's BaiduError (not served by any registry here): an error reply of the Baidu authorization server.
package auth;

public class BaiduError extends Exception {
    public BaiduError(String message) {
        super(message);
    }
}
