/*
 * Exercises the app's request builders (HomeHttpBiz, UserCenterHttpBiz, JointParams) and AESCode
 * against StubServer, started in this JVM before each test. send returns the raw reply body and
 * call returns it parsed as JSON. Accounts come from nanoTime-based names, so repeated
 * registrations do not collide with users left by earlier tests. Cases cover home-page decryption,
 * account rules, gift codes, phone binding, comments and likes, and resumed downloads. A refusal
 * always means Status 0 with a non-empty Err_Msg, as assertRefused checks.
 */
package com.dorviria.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.dorviria.AppTestSupport.call;
import static com.dorviria.AppTestSupport.send;
import static com.dorviria.AppTestSupport.waitUntil;

import com.dorviria.core.AESCode;
import com.dorviria.stubserver.StubServer;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's request builders and AESCode against the server of stubs/, started in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {
	/**
	 * The fixed password value passed to every Register and Login call in these tests.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void homePageDecryptsUnderBothNamesOfTheReplyKey() throws Exception {
		// send keeps the body encrypted so that both key pairs can be tried on it.
		String body = send(HttpManager.UI, HomeHttpBiz.UI("Main", -1, -1, -1, "", null));
		String plain = AESCode.decrypt(body, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
		// Decrypting the same body with either key and IV pair must give identical text.
		assertEquals(plain, AESCode.decrypt(body, "YOUR_AES_KEY", "YOUR_AES_IV"));
		JSONObject main = new JSONObject(plain);
		assertEquals(1, main.getInt("Status"));
		JSONObject game = main.getJSONArray("NowHotGameList").getJSONObject(0);
		assertTrue(game.getString("Icon").startsWith(HttpManager.Host + "/files/"));
		assertTrue(main.getJSONArray("OpenServerList").getJSONObject(0).getString("OpenTime")
				.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		JSONObject servers = call(HttpManager.Game, HomeHttpBiz.Game(JointParams.OpenServerList(1, 1), null));
		assertTrue(servers.getJSONArray("OpenServerList").getJSONObject(0).getString("OpenTime")
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void accountRefusesTakenNameWrongPasswordAndStaleToken() throws Exception {
		// The name is the prefix plus at most nine digits, unique within a run.
		String name = "u" + System.nanoTime() % 1000000000L;
		JSONObject registered = call(HttpManager.User, UserCenterHttpBiz.User(JointParams.Register(name, MD5_123456, "", null), null));
		assertEquals(1, registered.getInt("Status"));
		int id = registered.getInt("User_ID");
		JSONObject again = call(HttpManager.User, UserCenterHttpBiz.User(JointParams.Register(name, MD5_123456, "", null), null));
		// A second registration under the same name is refused.
		assertRefused(again);

		// The first character of the password value is replaced with '0'. Since the real value
		// starts with 'e', the password is always wrong.
		assertRefused(call(HttpManager.User, UserCenterHttpBiz.User(JointParams.Login(name, "0" + MD5_123456.substring(1), "", null), null)));
		JSONObject login = call(HttpManager.User, UserCenterHttpBiz.User(JointParams.Login(name, MD5_123456, "", null), null));
		assertEquals(id, login.getInt("User_ID"));

		// Logging in issued a new token, so the one from registration is now stale and is refused
		// with Err_Num -2003.
		JSONObject stale = call(HttpManager.User, UserCenterHttpBiz.User(
				UserCenterHttpBiz.UserBoxTokenCheck(id, "Box", registered.getString("BoxToken")), null));
		assertRefused(stale);
		assertEquals("-2003", stale.getString("Err_Num"));
		// The token returned by login is accepted.
		assertEquals(1, call(HttpManager.User, UserCenterHttpBiz.User(
				UserCenterHttpBiz.UserBoxTokenCheck(id, "Box", login.getString("BoxToken")), null)).getInt("Status"));
	}

	@Test
	public void giftCodeGoesOnceToAUserAndAnEmptyGiftIsRefused() throws Exception {
		JSONObject user = newUser();
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		JSONObject first = call(HttpManager.Game, HomeHttpBiz.Game(JointParams.ReceiveGift(1, id, token), null));
		assertEquals(1, first.getInt("Status"));
		// The same user claiming gift 1 a second time is refused.
		assertRefused(call(HttpManager.Game, HomeHttpBiz.Game(JointParams.ReceiveGift(1, id, token), null)));
		JSONObject other = newUser();
		JSONObject second = call(HttpManager.Game, HomeHttpBiz.Game(
				JointParams.ReceiveGift(1, other.getInt("User_ID"), other.getString("BoxToken")), null));
		// A second user gets a different code for the same gift.
		assertNotEquals(first.getString("GiftCode"), second.getString("GiftCode"));

		JSONArray mine = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.ListCount("GiftList", id, token, 1), null))
				.getJSONArray("GiftList");
		// Because the user is new, its gift list holds exactly the one code claimed above.
		assertEquals(1, mine.length());
		assertEquals(first.getString("GiftCode"), mine.getJSONObject(0).getString("Code"));
		// gift 3 of the seed has no codes left
		assertRefused(call(HttpManager.Game, HomeHttpBiz.Game(JointParams.ReceiveGift(3, id, token), null)));
	}

	@Test
	public void phoneBindsOnlyWithTheCodeSentToIt() throws Exception {
		JSONObject user = newUser();
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		// "139" followed by eight zero-padded digits always makes eleven characters. For example,
		// a remainder of 12345 gives 13900012345.
		String mobile = String.format("139%08d", System.nanoTime() % 100000000L);
		JSONObject sent = call(HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(2, mobile, id, token), null));
		String code = sent.getString("Code");
		int codeId = sent.getInt("CodeMessage_ID");
		// The wrong code is chosen so that it can never equal the real one.
		String wrong = code.equals("000000") ? "111111" : "000000";

		assertRefused(call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.BindMobile("Bind", id, mobile, codeId, wrong, "", -1, "", token), null)));
		assertEquals(1, call(HttpManager.User, UserCenterHttpBiz.User(
				JointParams.BindMobile("Bind", id, mobile, codeId, code, "", -1, "", token), null)).getInt("Status"));
		JSONObject detail = call(HttpManager.User, UserCenterHttpBiz.User(JointParams.UserDetail(1, id, token), null));
		assertEquals(mobile, detail.getJSONObject("Detail").getString("Mobile"));
	}

	@Test
	public void commentsAndRepliesAreCountedAndLikedOnce() throws Exception {
		JSONObject user = newUser();
		int id = user.getInt("User_ID");
		String token = user.getString("BoxToken");
		JSONObject count = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.GameCommentCount(1, 2), null));
		assertEquals(1, call(HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.AddComment(2, 1, 2, "太难了", id, token), null)).getInt("Status"));
		// A comment of type 2 raises NegativeCount by exactly one.
		assertEquals(count.getInt("NegativeCount") + 1, call(HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.GameCommentCount(1, 2), null)).getInt("NegativeCount"));
		// The newest comment comes first on page 1, so index 0 is the one just added.
		JSONObject comment = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.CommentList(1, 2, "1", 1), null))
				.getJSONArray("CommentList").getJSONObject(0);
		assertEquals("太难了", comment.getString("Content"));

		int commentId = comment.getInt("ID");
		// A ToFloor of 0 makes a top-level reply, which becomes floor 1.
		call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.AddReply(commentId, 0, "第一", id, token), null));
		JSONObject replies = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.ReplyList(commentId, 0), null));
		int floor1 = replies.getJSONArray("ReplyList").getJSONObject(0).getInt("ID");
		// Replying to floor 1's ID gives a second reply that points back to floor 1.
		call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.AddReply(commentId, floor1, "回一楼", id, token), null));
		JSONObject second = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.ReplyList(commentId, 1), null))
				.getJSONArray("ReplyList").getJSONObject(1);
		// The second reply is on floor 2 and points to floor 1.
		assertEquals(2, second.getInt("Floor"));
		assertEquals(1, second.getInt("ToFloor"));

		assertEquals(1, call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.Support(commentId, 1, id, token), null)).getInt("Status"));
		// A second like by the same user is refused.
		assertRefused(call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.Support(commentId, 1, id, token), null)));
		JSONObject detail = call(HttpManager.Comment, HomeHttpBiz.Comment(JointParams.CommentDetail(commentId), null))
				.getJSONObject("Comment");
		assertEquals(1, detail.getInt("SupportNum"));
		// One like and both replies are counted on the comment.
		assertEquals(2, detail.getInt("ReplyNum"));
	}

	@Test
	public void downloadResumesFromThePartThatIsThere() throws Exception {
		// Read from the stubs directory relative to the working directory, which is the same file
		// the server serves.
		byte[] whole = Files.readAllBytes(new File("stubs/com/dorviria/stubserver/files/game.apk").toPath());
		File target = File.createTempFile("game", ".apk");
		target.deleteOnExit();
		// a part of 1000 zero bytes: only a Range request keeps them
		FileOutputStream out = new FileOutputStream(target);
		out.write(new byte[1000]);
		out.close();
		// Holds the File on success or the message on failure. Either one ends the wait, and a
		// failure then fails the byte comparison.
		final Object[] done = new Object[1];
		// The first flag turns on resuming from the existing file length, and the second leaves
		// the target name unchanged.
		new HttpUtils().download(HttpManager.Host + "/files/game.apk", target.getPath(), true, false,
				new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						done[0] = responseInfo.result;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						done[0] = msg;
					}
				});
		waitUntil(() -> done[0] != null);
		byte[] expected = whole.clone();
		// Expected bytes are the served file with its first 1000 bytes left as the zeros already
		// on disk.
		Arrays.fill(expected, 0, 1000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
	}

	private static JSONObject newUser() throws Exception {
		String name = "g" + System.nanoTime() % 1000000000L;
		return call(HttpManager.User, UserCenterHttpBiz.User(JointParams.Register(name, MD5_123456, "", null), null));
	}

	/**
	 * Refusal means Status 0 together with a non-empty error message.
	 */
	private static void assertRefused(JSONObject reply) throws Exception {
		assertEquals(0, reply.getInt("Status"));
		assertTrue(reply.getString("Err_Msg").length() > 0);
	}
}
