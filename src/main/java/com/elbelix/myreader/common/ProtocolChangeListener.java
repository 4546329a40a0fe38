package com.elbelix.myreader.common;

/**
 * 协议状态变化监听接口
 */
public interface ProtocolChangeListener {
    /**
     * 当协议状态发生变化时调用
     * @param isAccepted 是否接受协议
     */
    void onProtocolChanged(boolean isAccepted);
}
