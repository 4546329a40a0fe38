// Stand-in for Huawei HMS IAP's IsSandboxActivatedReq (not served by any registry here): the (empty) sandbox query.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedReq {
}
