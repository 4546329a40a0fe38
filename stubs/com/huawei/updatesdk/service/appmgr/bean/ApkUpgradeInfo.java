// Stand-in for Huawei update SDK's ApkUpgradeInfo (not served by any registry here): the details of a newer version, passed back to showUpdateDialog.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
