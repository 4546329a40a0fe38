package app.cloud.drive;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.util.StringUtils;

/**
 * to save credential
 **/
public class CredentialHolder {

    /**
     * The JVM creates INSTANCE lazily and once, at the first getInstance call, without explicit
     * locking.
     */
    private static class InstanceHolder {
        private static CredentialHolder INSTANCE = new CredentialHolder();
    }

    public static CredentialHolder getInstance() {
        return CredentialHolder.InstanceHolder.INSTANCE;
    }

    private DriveCredential credential;

    /**
     * get DriveCredential.
     *
     * @return the credential, or null if not initialized
     */
    public DriveCredential getCredential() {
        return credential;
    }

    /**
     * init credential
     *
     * @param unionId unionId
     * @param accessToken access token
     * @param accessMethod access method
     * @return 0 on success, an error code if unionId or accessToken is empty
     */
    public int initCredential(String unionId, String accessToken, DriveCredential.AccessMethod accessMethod) {
        // On a null or empty argument the error code is returned and any earlier credential is
        // kept.
        if (StringUtils.isNullOrEmpty(unionId) || StringUtils.isNullOrEmpty(accessToken)) {
            return 900150001;
        }
        // Replaces any earlier credential.
        credential = new DriveCredential.Builder(unionId, accessMethod)
                .build()
                .setAccessToken(accessToken);
        return 0;
    }

    private CredentialHolder() {
    }
}
