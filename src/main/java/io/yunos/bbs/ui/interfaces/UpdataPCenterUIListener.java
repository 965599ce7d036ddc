/*
 * Lets a host Activity tell the personal centre to reload its UI.
 */
package io.yunos.bbs.ui.interfaces;

/**
 * 由宿主Activity实现：其他页面登录成功后，通知个人中心刷新界面
 */
public interface UpdataPCenterUIListener {
    void updatePcenterUI();
}
