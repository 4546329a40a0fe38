/*
 * Holds one server connection profile: a type id, root URL, title, label and secret, a host string
 * that may carry a ":port" suffix, and display and behaviour flags with fixed defaults. Host and
 * port are never stored apart. getHost and getPort split the stored host string on each call, so
 * they parse whatever the constructor or setHostPort stored. Most setters store their argument as
 * is, while setHostPort and setSortMode filter their input.
 */
package app.net;

import com.elbelix.myreader.common.DateUtils;

public class ServerSettings
{
    private String label;
    /**
     * Either "host" or "host:port"; the constructor stores it unchecked, and setHostPort may drop
     * the port part.
     */
    private String hostPort;
    private String secret;
    private int typeId;
    private String rootUrl;
    private String title;

    private String encoding = "utf-8";
    boolean useProxy = false;
    private int sortMode = 0;
    private boolean showIcons = true;
    private boolean wrapLines = false;
    private boolean saveHistory = true;
    private boolean autoSave = true;
    private boolean extraOption = true;
    private boolean advancedOption = false;

    public ServerSettings(int typeId, String rootUrl, String hostPort, String title, String label, String secret)
    {
        this.typeId = typeId;
        this.hostPort = hostPort;
        this.rootUrl = rootUrl;
        this.title = title;
        this.label = label;
        this.secret = secret;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void setHostPort(String hostPort)
    {
        // Only the text after the first colon is parsed as the port. "nas:8080" is kept whole,
        // while a port that does not parse to a positive number leaves just the host, so "nas:0"
        // becomes "nas". A value without a colon is stored unchanged, and a null argument throws
        // from split.
        String[] hostPortArray = hostPort.split(":");
        if (hostPortArray.length > 1)
        {
            String host = hostPortArray[0];
            int port = DateUtils.parseIntOrDefault(hostPortArray[1]);
            if (port > 0)
            {
                this.hostPort = hostPort;
            }
            else
            {
                this.hostPort = host;
            }
        }
        else
        {
            this.hostPort = hostPort;
        }
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isWrapLines()
    {
        return wrapLines;
    }

    public boolean isShowIcons()
    {
        return showIcons;
    }

    public boolean isSaveHistory()
    {
        return saveHistory;
    }

    public boolean isAutoSave()
    {
        return autoSave;
    }

    public boolean isFlagN()
    {
        return extraOption;
    }

    public boolean isFlagO()
    {
        return advancedOption;
    }

    public int getSortMode()
    {
        return sortMode;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public boolean isUseProxy()
    {
        return useProxy;
    }

    public String getHost()
    {
        // split drops trailing empty strings, so "" gives one empty element and the host "". A
        // value made only of colons, such as ":", gives no elements and reaches the else branch.
        String[] hostPortArray = hostPort.split(":");
        if (hostPortArray.length >= 1)
        {
            return hostPortArray[0];
        }
        else
        {
            return "";
        }
    }

    public int getPort()
    {
        // "nas:8080" yields 8080 and "nas" yields -1; in "a:1:2" only "1" is parsed.
        String[] hostPortArray = hostPort.split(":");
        if (hostPortArray.length >= 2)
        {
            return DateUtils.parseIntOrDefault(hostPortArray[1]);
        }
        else
        {
            return -1;
        }
    }

    public int getTypeId()
    {
        return typeId;
    }

    public String getHostPort()
    {
        return hostPort;
    }

    public String getSecret()
    {
        return secret;
    }

    public String getHostPortText()
    {
        return hostPort;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setWrapLines(boolean wrapLines)
    {
        this.wrapLines = wrapLines;
    }

    public void setShowIcons(boolean showIcons)
    {
        this.showIcons = showIcons;
    }

    public void setSaveHistory(boolean saveHistory)
    {
        this.saveHistory = saveHistory;
    }

    public void setAutoSave(boolean autoSave)
    {
        this.autoSave = autoSave;
    }

    public void setFlagN(boolean extraOption)
    {
        this.extraOption = extraOption;
    }

    public void setFlagO(boolean advancedOption)
    {
        this.advancedOption = advancedOption;
    }

    public void setSortMode(int sortMode)
    {
        // Only 0, 1 and 2 are accepted; any other value is ignored and the previous mode stays.
        if (sortMode >= 3 || sortMode < 0)
        {
            return;
        }
        this.sortMode = sortMode;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setUseProxy(boolean useProxy)
    {
        this.useProxy = useProxy;
    }
}
