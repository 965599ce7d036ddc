package io.yunos.bbs.utils;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.model.PostsData;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the utils that the board, publish and list jobs rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest extends AppTestSupport {

    private static StringBuffer threadsOf(String fid) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("page", "1"));
        StringBuffer answer = new StringBuffer();
        assertTrue(HttpUtils.doHttpUrlConnectionPostMethod("http://m.forum.example/forum/getThreadsByFid.do", answer, params));
        return answer;
    }

    private static String flags(ArrayList<PostsData> posts) {
        StringBuilder out = new StringBuilder();
        for (PostsData p : posts) {
            out.append(p.getTid()).append(':').append(p.getFlag()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void threadListsGetTopBeforeDigestFlagsAndFailedAnswersGiveNull() {
        ArrayList<PostsData> general = CommonFunUtils.parseHttpResponsePostsInfo(threadsOf("2"));
        PostsData first = general.get(0);
        assertEquals("1001 论坛公告：新版客户端发布 admin 25", first.getTid() + " " + first.getTitle() + " "
                + first.getAuthor() + " " + first.getNum());
        assertEquals(PostsData.TOP_FLAG, first.getFlag());
        assertEquals(0, general.get(1).getFlag());
        assertEquals("1009:" + PostsData.DIGEST_FLAG, flags(CommonFunUtils.parseHttpResponsePostsInfo(threadsOf("5"))));

        assertNull(CommonFunUtils.parseHttpResponsePostsInfo(threadsOf("999")));
        assertNull(CommonFunUtils.parseHttpResponsePostsInfo(new StringBuffer("<html>502 Bad Gateway</html>")));
        assertNull(CommonFunUtils.parseHttpResponsePostsInfo(new StringBuffer("")));
    }

    @Test
    public void contentUnderFiveCharactersAfterTrimmingIsTooShort() {
        assertTrue(CommonFunUtils.isContentShortToSubmit("  四个字啊 \n"));
        assertFalse(CommonFunUtils.isContentShortToSubmit("五个字啊啊"));
        assertTrue(CommonFunUtils.isContentShortToSubmit(null));
    }

    @Test
    public void anErrorStatusIsFalseAndNonJsonHasNoSuccessCode() {
        StringBuffer out = new StringBuffer();
        assertFalse(HttpUtils.doHttpUrlConnectionPostMethod("http://m.forum.example/forum/noSuchThing.do", out, null));
        assertFalse(HttpUtils.doHttpUrlConnectionGetMethod("http://m.forum.example/page/missing", out));
        assertEquals("", out.toString());

        assertEquals(-1, HttpUtils.getResponseCode("<html>404</html>"));
        assertEquals(-1, HttpUtils.getResponseCode("{\"code\":\"abc\"}"));
        assertEquals(200, HttpUtils.getResponseCode("{\"code\":\"200\"}"));
        assertEquals(200, HttpUtils.getResponseCode("{\"code\":200}"));
    }
}
