package app.cloud.drive;

/**
 * A false onLocalCheck ends the sync via onFinished. A false onRemoteCheck only changes the local
 * check flag.
 */
public interface SyncCallback {
    /**
     * on local check
     */
    public boolean onLocalCheck(boolean syncFlag, String localPath);

    /**
     * on remote check
     */
    public boolean onRemoteCheck(boolean syncFlag, String localPath);

    /**
     * on download finished
     */
    public void onFinished();
}
