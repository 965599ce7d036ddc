package io.yunos.bbs.ui.post;

import android.os.Bundle;

/**
 * 帖子详情页(PostActivity)提供给其内容页、回复页的回调
 */
public interface PostInterfaceListener {

    /**
     * 关闭帖子详情页
     */
    void activityFinish();

    /**
     * 更新帖子状态
     * @param bundle isFavorite, isLocked, isClosed, needValidate (boolean) 与 title (String)
     */
    void updateThreadStatus(Bundle bundle);

    /**
     * 检查登录后回复
     * @param replyTo 回复的楼层, 如"2楼"; 空串表示回复主题
     */
    void checkLoginAndReply(String replyTo);
}
