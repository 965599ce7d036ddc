/*
 * Builds a fixed table of sixteen emotion codes once, in a static initialiser, and looks codes up
 * by panel position. Any position without an entry gives an empty string.
 */
package io.yunos.bbs.ui.post;

import java.util.HashMap;
import java.util.Locale;

/**
 * 表情面板位置与插入文本的对应关系<br>
 * 与CommonFunUtils.getEmotionItems()的顺序一致: 位置0..15 对应 "[emo01]".."[emo16]"
 */
public class EmotionsHashMap {

    private static final int EMOTION_COUNT = 16;

    private static final HashMap<Integer, String> EMOTIONS = new HashMap<Integer, String>();

    static {
        for (int i = 0; i < EMOTION_COUNT; i++) {
            // Locale.US keeps the two-digit number in ASCII digits whatever the device locale is.
            EMOTIONS.put(i, String.format(Locale.US, "[emo%02d]", i + 1));
        }
    }

    /**
     * @param position 表情在面板中的位置
     * @return 插入的表情文本, 位置无效时为空串
     */
    public static String getEmotionByPosition(int position) {
        String emotion = EMOTIONS.get(position);
        return emotion == null ? "" : emotion;
    }
}
