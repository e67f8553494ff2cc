/*
 * Exercises the article and comment screens against the test server. It covers opening an event or
 * a notice, posting and liking article comments, and the reply threads of article comments and
 * game reviews with their floors and counts. It also covers paging replies with a pull-up and
 * loading a thread by its retry tap after starting offline. Some setup is done by direct
 * HttpManager calls, and results are checked both on screen and in the server's replies. The
 * 1200dp screen height lets lists lay out more rows, since rows are only found among shown
 * children.
 */
package com.dorviria.home;

import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.texts;
import static com.dorviria.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorviria.AppTestSupport;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.entity.CommentReplyListInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Reading an article, commenting on it, liking, and the comment threads of articles and games. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ArticleCommentTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The row of the list whose view textId shows text, or null. */
	private static View row(ListView list, int textId, String text) {
		// Only children that are laid out are searched, and a row matches when its view textId is
		// a TextView whose text is exactly the given string.
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i).findViewById(textId);
			if (shown instanceof TextView && ((TextView) shown).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits for the toast, then lets the screen take the reload that follows it. */
	private static void toast(String text) throws Exception {
		// The toast record is reset after the match so a later wait cannot pass on this same
		// toast; the settle then lets the reload started after the toast reach the views.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		settle();
	}

	/** Lets the replies that are on their way reach the screen. */
	private static void settle() throws Exception {
		// Twenty rounds of a 20 ms sleep and a 50 ms looper step give background replies about 0.4
		// s of real time to arrive and the main thread 1 s of looper time to handle them.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Posts a comment as the user (relType 1 a game, 2 an article) and returns its ID. */
	private int comment(JSONObject user, int relType, int relId, String content) throws Exception {
		// The comment is posted with the User_ID and BoxToken of the user that logIn returned.
		call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.AddComment(relId, relType, 4, content,
				user.getInt("User_ID"), user.getString("BoxToken")), app));
		// The ID is not taken from the post's reply: the target's comment list is read back and
		// searched for the content, and a miss fails the test.
		JSONArray list = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.CommentList(relType, relId, "", 1), app))
				.getJSONArray("CommentList");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("Content").equals(content)) {
				return list.getJSONObject(i).getInt("ID");
			}
		}
		throw new AssertionError("comment not stored");
	}

	private JSONArray articleComments(int articleId) throws Exception {
		return call(HttpManager.UI, HomeHttpBiz.UI("ArticleDetail", -1, -1, articleId, "", app)).getJSONArray("CommentList");
	}

	@Test
	public void eventOpensWithItsTextItsGameAndRelatedArticles() throws Exception {
		final MoreAactionActivity more = Robolectric.buildActivity(MoreAactionActivity.class,
				new Intent(app, MoreAactionActivity.class).putExtra("type", 2)).setup().get();
		final ListView events = list(more, R.id.all_action_gonggao_pull_refresh_list);
		// The event list loads asynchronously, so the row is awaited before its item view is
		// tapped.
		waitUntil(() -> row(events, R.id.action_title, "龙城霸业开服狂欢") != null);
		row(events, R.id.action_title, "龙城霸业开服狂欢").findViewById(R.id.action_item).performClick();

		// The intent the event row started is replayed into InformationActivity, so the screen
		// receives exactly the extras the list sent.
		final InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
				shadowOf(more).getNextStartedActivity()).setup().get();
		waitUntil(() -> texts(info).contains("元宝已领到！"));
		// The whole shown text is matched in order: the title twice, the time, a view count of any
		// number, the event's game with its download button, one related article and the latest
		// comment. (?s) lets the closing .* span the lines that follow.
		assertTrue(texts(info), texts(info).matches("(?s)返回\n龙城霸业开服狂欢\n龙城霸业开服狂欢\n时间:2016-06-01 10:00:00\n"
				+ "\\d+个人浏览过\n龙城霸业\n热血攻城，兄弟同心\n下载\n相关文章\n三国卡牌名将招募\n最新评论\n小测\n元宝已领到！\n.*"));
		// The article body goes into the WebView through loadDataWithBaseURL, so its HTML is
		// checked there rather than among the shown texts, and it only has to end with the
		// paragraph.
		assertTrue(shadowOf((WebView) info.findViewById(R.id.actioninfo)).getLastLoadDataWithBaseURL().data
				.endsWith("<p>活动期间每日登录即送元宝，累计充值另有好礼。</p>"));
		((ViewGroup) info.findViewById(R.id.article_layout1)).getChildAt(0).performClick();
		// The first related article must open another InformationActivity for article 2.
		Intent related = shadowOf(info).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), related.getComponent().getClassName());
		assertEquals(2, related.getIntExtra("Article_ID", 0));

		// a notice is about no game and has no related articles: neither part shows
		final InformationActivity notice = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 3).putExtra("Class_Name", "公告")).setup().get();
		// The notice is opened with Class_Name 公告, and both its game item and its related-articles
		// part must be hidden.
		waitUntil(() -> texts(notice).contains("平台维护公告"));
		assertEquals(View.GONE, notice.findViewById(R.id.download_game_item1).getVisibility());
		assertEquals(View.GONE, notice.findViewById(R.id.RelatedComm).getVisibility());
	}

	@Test
	public void commentOnAnArticleIsStoredAndListed() throws Exception {
		AppTestSupport.logIn(app);
		final InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 2)).setup().get();
		waitUntil(() -> texts(info).contains("相关文章"));
		// nanoTime makes the content unique, so this run's comment can be found both on screen and
		// in the server's list.
		String content = "招到诸葛亮了" + System.nanoTime();
		EditText edit = (EditText) info.findViewById(R.id.article_publish_edit);
		edit.setText(content);
		info.findViewById(R.id.article_publish_btn).performClick();
		// After a successful post the input must be cleared and the reloaded list must show the
		// comment under the UserName saved at login.
		toast("评论成功！");
		assertEquals("", edit.getText().toString());
		View row = row((ListView) info.findViewById(R.id.articlecomment_listview), R.id.article_content, content);
		assertEquals(PreferencesUtils.getString(app, "UserName"), text(row, R.id.article_nickname));
		assertTrue(articleComments(2).toString().contains(content));
	}

	@Test
	public void commentAndLikeAreRefusedWhenLoggedOutOrEmpty() throws Exception {
		// The count is read before any tap so the last line can show that neither refused comment
		// reached the server.
		int comments = articleComments(1).length();
		final InformationActivity out = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 1)).setup().get();
		waitUntil(() -> texts(out).contains("元宝已领到！"));
		((EditText) out.findViewById(R.id.article_publish_edit)).setText("好活动");
		out.findViewById(R.id.article_publish_btn).performClick();
		// While logged out, both the comment and the like are refused with their own toasts.
		assertEquals(app.getString(R.string.comment_not_login), ShadowToast.getTextOfLatestToast());
		row((ListView) out.findViewById(R.id.articlecomment_listview), R.id.article_content, "元宝已领到！")
				.findViewById(R.id.article_zan_layout).performClick();
		assertEquals("亲，登录之后才能点赞哦！", ShadowToast.getTextOfLatestToast());

		AppTestSupport.logIn(app);
		final InformationActivity in = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 1)).setup().get();
		waitUntil(() -> texts(in).contains("元宝已领到！"));
		((EditText) in.findViewById(R.id.article_publish_edit)).setText("  ");
		// Two spaces count as empty too, so even the logged-in post is refused.
		in.findViewById(R.id.article_publish_btn).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(comments, articleComments(1).length());
	}

	@Test
	public void aCommentIsLikedOncePerUser() throws Exception {
		AppTestSupport.logIn(app);
		final InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 1)).setup().get();
		final ListView list = (ListView) info.findViewById(R.id.articlecomment_listview);
		waitUntil(() -> row(list, R.id.article_content, "元宝已领到！") != null);
		// The starting like count is read from the row so the test does not depend on likes left
		// by earlier runs.
		int before = Integer.parseInt(text(row(list, R.id.article_content, "元宝已领到！"), R.id.article_zan_num));
		row(list, R.id.article_content, "元宝已领到！").findViewById(R.id.article_zan_layout).performClick();
		toast("点赞成功！");
		// The row is looked up again after each toast because the reload can rebuild the list's
		// children.
		assertEquals(String.valueOf(before + 1), text(row(list, R.id.article_content, "元宝已领到！"), R.id.article_zan_num));
		// A second like by the same user is answered with 您已经赞过了 and leaves the count at before +
		// 1.
		row(list, R.id.article_content, "元宝已领到！").findViewById(R.id.article_zan_layout).performClick();
		toast("您已经赞过了");
		assertEquals(String.valueOf(before + 1), text(row(list, R.id.article_content, "元宝已领到！"), R.id.article_zan_num));
	}

	@Test
	public void articleCommentThreadTakesRepliesToTheCommentAndToAReply() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		String content = "求组队" + System.nanoTime();
		// The comment is posted directly on article 2, so its ID is known and can be compared with
		// the Commont_id extra the tap sends.
		int id = comment(user, 2, 2, content);
		final InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app, InformationActivity.class).putExtra("Article_ID", 2)).setup().get();
		final ListView comments = (ListView) info.findViewById(R.id.articlecomment_listview);
		waitUntil(() -> row(comments, R.id.article_content, content) != null);
		row(comments, R.id.article_content, content).findViewById(R.id.article_layout).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(id, intent.getIntExtra("Commont_id", 0));

		final ArticleReplayActivity thread = Robolectric.buildActivity(ArticleReplayActivity.class, intent).setup().get();
		waitUntil(() -> texts(thread).contains(content));
		EditText edit = (EditText) thread.findViewById(R.id.articleRelay_edit);
		// A reply with nothing typed is refused with a toast before any text is filled in.
		thread.findViewById(R.id.articleRelay_btn).performClick();
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		edit.setText("来了");
		thread.findViewById(R.id.articleRelay_btn).performClick();
		toast("回复成功!");
		ListView replies = list(thread, R.id.article_replay_pull_refresh_list);
		// Tapping a reply's row makes the next post a reply to that reply, so it shows as floor 2
		// pointing at floor 1.
		row(replies, R.id.review_content, "来了").findViewById(R.id.review_layout).performClick();
		edit.setText("几点开始");
		thread.findViewById(R.id.articleRelay_btn).performClick();
		toast("回复成功!");
		View second = row(replies, R.id.review_content, "几点开始");
		assertEquals("2楼", text(second, R.id.floor));
		assertEquals("1楼", text(second, R.id.review_floor));
		// The first reply now counts one reply of its own, and the thread's header counts two
		// replies in all.
		assertEquals("1", text(row(replies, R.id.review_content, "来了"), R.id.review_num));
		assertEquals("2", ((TextView) thread.findViewById(R.id.article_num)).getText().toString());

		// A like on a reply is counted on that reply's own row, which starts at 0 because the
		// reply is new.
		row(replies, R.id.review_content, "来了").findViewById(R.id.review_zan_layout).performClick();
		toast("点赞成功!");
		assertEquals("1", text(row(replies, R.id.review_content, "来了"), R.id.review_zan_num));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pullingUpAThreadLoadsTheNextPageOfReplies() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		int id = comment(user, 2, 2, "楼层测试" + System.nanoTime());
		// Eleven replies are added directly, one more than the ten the thread shows at first, so
		// exactly one has to arrive by paging.
		for (int i = 1; i <= 11; i++) {
			call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.AddReply(id, 0, "第" + i + "条",
					user.getInt("User_ID"), user.getString("BoxToken")), app));
		}
		final ArticleReplayActivity thread = Robolectric.buildActivity(ArticleReplayActivity.class,
				new Intent(app, ArticleReplayActivity.class).putExtra("Commont_id", id)).setup().get();
		final PullToRefreshListView pull = (PullToRefreshListView) thread.findViewById(R.id.article_replay_pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		waitUntil(() -> list.getAdapter() != null && replies(list).getCount() == 10);
		// the user pulls the list up: the library hands the gesture to the screen's listener
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
		// 1200 ms of looper time covers anything the screen posts before requesting the next page,
		// and settle then lets that reply arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		settle();
		assertEquals(11, replies(list).getCount());
		// The replies must keep the order they were added in across the page boundary, from 第1条 to
		// 第11条.
		for (int i = 1; i <= 11; i++) {
			assertEquals("第" + i + "条", ((CommentReplyListInfo) replies(list).getItem(i - 1)).getContent());
		}
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are added,
	 * so the count and items here come from the wrapped adapter, which holds the replies alone.
	 */
	private static ListAdapter replies(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void gameReviewThreadTakesRepliesAndLikesTheReviewOnce() throws Exception {
		JSONObject user = AppTestSupport.logIn(app);
		String content = "攻城战很有意思" + System.nanoTime();
		// The review is posted as relType 1 on game 2, so it shows in that game's review tab.
		comment(user, 1, 2, content);
		final GameDetailsActivity details = Robolectric.buildActivity(GameDetailsActivity.class,
				new Intent(app, GameDetailsActivity.class).putExtra("gameid", 2)).setup().get();
		// The review list exists only after the review tab is chosen, hence the wait for its view
		// before it is read.
		details.findViewById(R.id.evaluate_text).performClick();
		waitUntil(() -> details.findViewById(R.id.evalute_pull_refresh_list) != null);
		final ListView reviews = list(details, R.id.evalute_pull_refresh_list);
		waitUntil(() -> row(reviews, R.id.remark, content) != null);
		row(reviews, R.id.remark, content).findViewById(R.id.remark_layout).performClick();

		final CommentReplyActivity thread = Robolectric.buildActivity(CommentReplyActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		waitUntil(() -> texts(thread).contains(content));
		((EditText) thread.findViewById(R.id.publish_edit)).setText("同去");
		thread.findViewById(R.id.publish_btn).performClick();
		toast("回复成功!");
		// The first reply to the review is floor 1 and raises the review's reply count to 1.
		assertEquals("1楼", text(row(list(thread, R.id.comment_pull_refresh_list), R.id.review_content, "同去"), R.id.floor));
		assertEquals("1", ((TextView) thread.findViewById(R.id.remark_num)).getText().toString());

		// These likes are on the review itself: the first is counted and the second is refused,
		// leaving the count unchanged.
		thread.findViewById(R.id.zan_layout).performClick();
		toast("点赞成功!");
		assertEquals("1", ((TextView) thread.findViewById(R.id.zan_num)).getText().toString());
		thread.findViewById(R.id.zan_layout).performClick();
		toast("您已经赞过了");
		assertEquals("1", ((TextView) thread.findViewById(R.id.zan_num)).getText().toString());
	}

	@Test
	public void threadOpenedWithoutNetworkLoadsOnTheRetryTap() throws Exception {
		// The thread opens with the server stopped, so its first load fails; the server is started
		// again before the retry tap.
		AppTestSupport.stopServer();
		final ArticleReplayActivity thread = Robolectric.buildActivity(ArticleReplayActivity.class,
				new Intent(app, ArticleReplayActivity.class).putExtra("Commont_id", 4)).setup().get();
		AppTestSupport.settle();
		AppTestSupport.startServer();
		thread.findViewById(R.id.article_nonet_layout).performClick();
		// The retry must load the comment together with its reply, and the no-network view must
		// then be hidden.
		waitUntil(() -> texts(thread).contains("元宝已领到！") && texts(thread).contains("我也领到了。"));
		assertEquals(View.GONE, thread.findViewById(R.id.article_nonet_layout).getVisibility());
	}
}
