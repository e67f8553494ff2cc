/* Stand-in for the app's own server (which cannot be had): its state, held in memory and loaded from
 * seed.json, and the actions of its eleven endpoints. Each answer is a JSON object with Status 1, or
 * Status 0 with Err_Num, Err_Msg and Total_Page 0. */
package com.dorviria.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class StubData {
    /** Fields that hold a file name in the seed and a URL in the answers. */
    private static final Set<String> FILE_FIELDS = new HashSet<String>(java.util.Arrays.asList(
            "Icon", "Img", "BigPic", "sImg", "oImg", "Video", "DownUrl", "BoxDownUrl"));
    private static final String[] GAME_ROW = {"ID", "Name", "NavInfo", "Icon", "DownUrl", "FileSize", "Class_Name",
            "Grade", "PackageName", "IsGift", "DownNum"};

    private final JSONObject seed;
    private final String host;
    private final String files;
    private final Map<String, List<JSONObject>> lists = new HashMap<String, List<JSONObject>>();
    /** "user:relType:relId" of each like, "user:message" of each message read. */
    private final Set<String> likes = new HashSet<String>();
    private final Set<String> read = new HashSet<String>();
    private final Random random = new Random();

    /** host: the server's own address; the seed's file names are under host/files/. */
    StubData(JSONObject seed, String host) throws JSONException {
        this.seed = seed;
        this.host = host;
        this.files = host + "/files/";
        for (String name : new String[]{"Users", "Classes", "Games", "Gifts", "Received", "Servers", "Articles",
                "Ads", "Comments", "Replies", "Messages", "Draws", "Codes", "Orders", "Feedback"}) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            JSONArray array = seed.optJSONArray(name);
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            lists.put(name, list);
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (JSONObject server : lists.get("Servers")) {
            server.put("At", today.getTimeInMillis() + server.getInt("OpenHour") * 3600000L);
        }
        for (JSONObject game : lists.get("Games")) {
            game.put("Class_Name", find("Classes", game.getInt("Class_ID")).getString("Name"));
        }
    }

    /** A refused request: its Err_Msg, and Err_Num. */
    static class Refused extends RuntimeException {
        final String num;

        Refused(String num, String msg) {
            super(msg);
            this.num = num;
        }
    }

    private static Refused refuse(String msg) {
        return new Refused("-1", msg);
    }

    synchronized JSONObject answer(String endpoint, JSONObject p) {
        try {
            try {
                return act(endpoint + "/" + p.optString("Action"), p).put("Status", 1);
            } catch (Refused e) {
                return new JSONObject().put("Status", 0).put("Err_Num", e.num).put("Err_Msg", e.getMessage())
                        .put("Total_Page", 0);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject act(String action, JSONObject p) throws JSONException {
        JSONObject r = new JSONObject();
        switch (action) {
            case "UI/Main": return main(r);
            case "UI/UserMain": return userMain(r, login(p));
            case "UI/GameDetailMain": return gameDetail(r, p.optInt("Game_ID"));
            case "UI/ArticleDetail": return articleDetail(r, p.optInt("Article_ID"));
            case "Game/GameList": return gameList(r, p);
            case "Game/GameClassList": return gameClassList(r);
            case "Game/GiftList": return page(r, "GiftList", giftRows(p.optInt("Game_ID")), p.optInt("Page_Index"), 10);
            case "Game/ReceiveGift": return r.put("GiftCode", receiveGift(login(p), p.optInt("Gift_ID")));
            case "Game/OpenServerList": return page(r, "OpenServerList", serverRows(false), p.optInt("Page_Index"), 10);
            case "Game/GameDownLoadUpdate": return downloaded(r, p.optInt("Game_ID"));
            case "Game/LightGameList": return page(r, "LightGameList", lightRows(), p.optInt("Page_Index"), 10);
            case "Comment/GameCommentCount": return commentCount(r, p);
            case "Comment/CommentList": return page(r, "CommentList", commentRows(p), p.optInt("Page_Index"), 10);
            case "Comment/CommentDetail": return r.put("Comment", commentRow(comment(p.optInt("ID"))));
            case "Comment/ReplyList": return page(r, "ReplyList", replyRows(p.optInt("Comment_ID")), p.optInt("Page_Index"), 10);
            case "Comment/AddComment": return addComment(r, login(p), p);
            case "Comment/AddReply": return addReply(r, login(p), p);
            case "Comment/Support": return support(r, login(p), p.optInt("RelType"), p.optInt("RelID"));
            case "Article/ArticleList": return page(r, "ArticleList", articleRows(p.optInt("Class_ID")), p.optInt("Page_Index"), 10);
            case "User/Register": return register(r, p);
            case "User/Login": return logIn(r, p);
            case "User/UserBoxTokenCheck": login(p); return r;
            case "User/UserDetail": return r.put("Detail", detail(login(p)));
            case "User/ModifyDetail": return modifyDetail(r, login(p), p.optString("UpdateField"), p.optString("UpdateValue"));
            case "User/Logout": login(p).put("BoxToken", ""); return r;
            case "User/SendCodeMessage": return sendCode(r, p);
            case "User/BindMobile": return bindMobile(r, login(p), p);
            case "User/UserModifyPasswordByMobile": return passwordByMobile(r, p);
            case "User/UserQuestionList": return questions(r);
            case "User/BindSecret": return bindSecret(r, login(p), p.optInt("Question_ID"), p.optString("Answer"));
            case "User/UserSysMsgList": return page(r, "UserSysMsgList", messageRows(login(p), p.optInt("Type")), p.optInt("Page_Index"), 6);
            case "User/UserSysMsgDetail": return messageDetail(r, login(p), p.optInt("ID"));
            case "User/Feedback": return feedback(r, login(p), p.optString("Contact"), p.optString("Content"));
            case "User/ListCount": return listCount(r, login(p), p);
            case "User/UserDrawNum": return p.optInt("Type") == 1
                    ? page(r, "UseDrawList", drawRows(login(p)), p.optInt("Page_Index"), 10) : drawNum(r, login(p));
            case "User/GetPointTovMoneyRule": return r.put("Rule", seed.getInt("Rule"));
            case "User/PointTovMoney": return pointToMoney(r, login(p), p.optInt("Point"));
            case "User/UserModifyPassword": return modifyPassword(r, login(p), p);
            case "OtherInfo/Aboutus": return copy(seed.getJSONObject("Aboutus"), "Info");
            case "Pay/PayOrder": return payOrder(r, login(p), p);
            case "Pay/GetPayDisCount": return r.put("DisCount", seed.getJSONObject("PayDisCount").optString(p.optString("PaymentID"), "1"));
            case "Pay/CardVerifyRule": return r.put("CardRuleList", seed.getJSONArray("CardRuleList"));
            case "PayByWFT/PayByWFT": return payByWft(r, login(p), p);
            case "Pay/PayOrderResult": return payOrderResult(r, login(p), p.optString("Order_No"));
            case "User/SignIn": return signIn(r, login(p));
            case "User/UserDraw": return draw(r, login(p));
            case "OtherInfo/MyService": return copy(seed.getJSONObject("MyService"), "Mobile", "QQ", "WeChatNo", "Email");
            case "Other/GetIpUrl": return r.put("Url", host + "/GetIp");
            case "Ads/Ads": return r.put("AdsList", rows(where("Ads", "Position", p.optString("Position")), "Img"));
            case "Base/Init": return copy(seed.getJSONObject("Init"), "IsDelete", "BoxDownUrl", "BoxVersion", "UpdateInfo", "IsForce");
            default: throw refuse("未知的请求：" + action);
        }
    }

    // ---- users and tokens

    /** The user that User_ID names, if BoxToken is that user's current token. */
    private JSONObject login(JSONObject p) {
        JSONObject user = find("Users", p.optInt("User_ID"));
        String token = p.optString("BoxToken");
        if (user == null || token.length() == 0 || !token.equals(user.optString("BoxToken"))) {
            throw new Refused("-2003", "登录已失效，请重新登录");
        }
        return user;
    }

    private JSONObject user(String name) {
        for (JSONObject user : lists.get("Users")) {
            if (user.optString("UserName").equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject register(JSONObject r, JSONObject p) throws JSONException {
        String name = p.optString("UserName").trim();
        if (name.length() == 0 || p.optString("PassWord").length() == 0) {
            throw refuse("用户名和密码不能为空");
        }
        if (user(name) != null) {
            throw refuse("该用户名已被注册");
        }
        JSONObject user = new JSONObject().put("User_ID", nextId("Users", "User_ID")).put("UserName", name)
                .put("PassWord", p.optString("PassWord")).put("NickName", "").put("Sex", 1).put("Birthday", "")
                .put("Mobile", "").put("Question_ID", 0).put("Answer", "").put("Money", 0).put("vMoney", 0)
                .put("Point", 0).put("GameCount", 0).put("TaskCount", 0);
        lists.get("Users").add(user);
        return issueToken(r, user, p);
    }

    private JSONObject logIn(JSONObject r, JSONObject p) throws JSONException {
        JSONObject user = user(p.optString("UserName").trim());
        if (user == null || !user.optString("PassWord").equals(p.optString("PassWord"))) {
            throw refuse("用户名或密码错误");
        }
        return issueToken(r, user, p);
    }

    private JSONObject issueToken(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.put("BoxToken", token).put("IP", p.optString("IP"));
        return r.put("User_ID", user.getInt("User_ID")).put("BoxToken", token);
    }

    private JSONObject detail(JSONObject user) throws JSONException {
        return copy(user, "UserName", "NickName", "Mobile", "Sex", "Birthday")
                .put("IsBindSecret", user.optInt("Question_ID") > 0);
    }

    private JSONObject userMain(JSONObject r, JSONObject user) throws JSONException {
        r.put("UserDetail", copy(user, "UserName"));
        r.put("Wallet", new JSONObject().put("Money", user.getDouble("Money")).put("vMoney", user.getDouble("vMoney"))
                .put("Point", user.getDouble("Point")));
        return r.put("UserInfoCount", new JSONObject().put("GiftCount", where("Received", "User_ID", user.get("User_ID")).size())
                .put("GameCount", user.optInt("GameCount")).put("TaskCount", user.optInt("TaskCount"))
                .put("UnReadMsgCount", messageRows(user, 2).size()));
    }

    private JSONObject modifyDetail(JSONObject r, JSONObject user, String field, String value) throws JSONException {
        if (field.equals("Sex")) {
            if (!value.equals("1") && !value.equals("2")) {
                throw refuse("性别有误");
            }
            user.put("Sex", Integer.parseInt(value));
        } else if (field.equals("Birthday") || field.equals("NickName")) {
            if (value.trim().length() == 0) {
                throw refuse("内容不能为空");
            }
            user.put(field, value.trim());
        } else {
            throw refuse("不能修改该项");
        }
        return r;
    }

    private JSONObject sendCode(JSONObject r, JSONObject p) throws JSONException {
        String mobile = p.optString("Mobile").trim();
        if (!mobile.matches("1\\d{10}")) {
            throw refuse("手机号有误");
        }
        JSONObject owner = null;
        for (JSONObject user : lists.get("Users")) {
            if (mobile.equals(user.optString("Mobile"))) {
                owner = user;
            }
        }
        int type = p.optInt("sType");
        if (type == 2) {
            login(p);
        }
        if (type == 2 && owner != null) {
            throw refuse("该手机号已绑定其他账号");
        }
        if (type == 5 && owner == null) {
            throw refuse("该手机号未绑定账号");
        }
        if (type == 3 && owner != login(p)) {
            throw refuse("该手机号不是您绑定的手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        int id = nextId("Codes", "ID");
        lists.get("Codes").add(new JSONObject().put("ID", id).put("Mobile", mobile).put("Code", code)
                .put("sType", type).put("Used", false));
        // a reset code (sType 5) goes to the phone alone; the bind screens check theirs against the reply
        if (type != 5) {
            r.put("Code", code);
        }
        return r.put("CodeMessage_ID", id);
    }

    /** The code last sent to mobile, as its owner reads it in the text message; null if none. */
    synchronized String textedCode(String mobile) {
        String code = null;
        for (JSONObject sent : lists.get("Codes")) {
            code = mobile.equals(sent.optString("Mobile")) ? sent.optString("Code") : code;
        }
        return code;
    }

    /** Uses up the code that was sent to mobile under id, or refuses. */
    private void checkCode(int id, String mobile, String code) throws JSONException {
        JSONObject sent = find("Codes", id);
        if (sent == null || sent.getBoolean("Used") || !sent.getString("Mobile").equals(mobile)
                || !sent.getString("Code").equals(code)) {
            throw refuse("验证码错误");
        }
        sent.put("Used", true);
    }

    private JSONObject bindMobile(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        String mobile = p.optString("Mobile");
        if (p.optString("oAction").equals("Change")) {
            if (!mobile.equals(user.optString("Mobile"))) {
                throw refuse("原手机号有误");
            }
            checkCode(p.optInt("CodeMessage_ID"), mobile, p.optString("Code"));
            mobile = p.optString("nMobile");
            checkCode(p.optInt("nCodeMessage_ID"), mobile, p.optString("nCode"));
        } else {
            checkCode(p.optInt("CodeMessage_ID"), mobile, p.optString("Code"));
        }
        user.put("Mobile", mobile);
        return r;
    }

    private JSONObject passwordByMobile(JSONObject r, JSONObject p) throws JSONException {
        JSONObject user = user(p.optString("UserName").trim());
        String mobile = p.optString("Mobile");
        if (user == null || mobile.length() == 0 || !mobile.equals(user.optString("Mobile"))) {
            throw refuse("账号与手机号不符");
        }
        if (p.optString("PassWord").length() == 0) {
            throw refuse("密码不能为空");
        }
        checkCode(p.optInt("CodeMessage_ID"), mobile, p.optString("Code"));
        user.put("PassWord", p.optString("PassWord")).put("BoxToken", "");
        return r;
    }

    private JSONObject questions(JSONObject r) throws JSONException {
        JSONArray names = seed.getJSONArray("Questions");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            rows.put(new JSONObject().put("ID", i + 1).put("Name", names.getString(i)));
        }
        return r.put("QuestionList", rows);
    }

    private JSONObject bindSecret(JSONObject r, JSONObject user, int question, String answer) throws JSONException {
        if (question < 1 || question > seed.getJSONArray("Questions").length()) {
            throw refuse("请选择密保问题");
        }
        if (answer.trim().length() == 0) {
            throw refuse("答案不能为空");
        }
        user.put("Question_ID", question).put("Answer", answer.trim());
        return r;
    }

    /** Type 0 all, 1 read, 2 unread; the user's own messages and those to all users. */
    private List<JSONObject> messageRows(JSONObject user, int type) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject m : newest(lists.get("Messages"))) {
            int to = m.getInt("User_ID");
            boolean isRead = read.contains(user.get("User_ID") + ":" + m.get("ID"));
            if ((to == 0 || to == user.getInt("User_ID")) && (type == 0 || (type == 1) == isRead)) {
                rows.add(copy(m, "Type", "AddDateTime", "ID", "Info"));
            }
        }
        return rows;
    }

    private JSONObject messageDetail(JSONObject r, JSONObject user, int id) throws JSONException {
        JSONObject m = find("Messages", id);
        if (m == null || (m.getInt("User_ID") != 0 && m.getInt("User_ID") != user.getInt("User_ID"))) {
            throw refuse("消息不存在");
        }
        read.add(user.get("User_ID") + ":" + id);
        return r.put("Info", m.getString("Info"));
    }

    private JSONObject feedback(JSONObject r, JSONObject user, String contact, String content) throws JSONException {
        if (contact.trim().length() == 0 || content.trim().length() == 0) {
            throw refuse("联系方式和内容不能为空");
        }
        lists.get("Feedback").add(new JSONObject().put("User_ID", user.get("User_ID")).put("Contact", contact)
                .put("Content", content).put("AddDateTime", now()));
        return r;
    }

    private JSONObject listCount(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        if (p.optString("Type").equals("GameList")) {
            return page(r, "GameList", myGameRows(user), p.optInt("Page_Index"), 10);
        }
        if (!p.optString("Type").equals("GiftList")) {
            throw refuse("未知的列表");
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject got : newest(where("Received", "User_ID", user.get("User_ID")))) {
            JSONObject gift = find("Gifts", got.getInt("Gift_ID"));
            JSONObject game = find("Games", gift.getInt("Game_ID"));
            rows.add(new JSONObject().put("Game_Name", game.getString("Name")).put("Gift_Info", gift.getString("Info"))
                    .put("Code", got.getString("Code")).put("Game_Icon", url(game.getString("Icon")))
                    .put("Gift_Name", gift.getString("Name")));
        }
        return page(r, "GiftList", rows, p.optInt("Page_Index"), 10);
    }

    private List<JSONObject> drawRows(JSONObject user) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject draw : newest(where("Draws", "User_ID", user.get("User_ID")))) {
            rows.add(copy(draw, "Remark", "AddDateTime"));
        }
        return rows;
    }

    /** Rule points make one platform coin; points beyond a whole coin stay. */
    private JSONObject pointToMoney(JSONObject r, JSONObject user, int point) throws JSONException {
        int coins = point / seed.getInt("Rule");
        if (coins < 1) {
            throw refuse("兑换积分不足" + seed.getInt("Rule"));
        }
        if (point > user.getDouble("Point")) {
            throw refuse("积分不足");
        }
        user.put("Point", user.getDouble("Point") - coins * seed.getInt("Rule"));
        user.put("vMoney", user.getDouble("vMoney") + coins);
        return r;
    }

    /** The old password and the new one are MD5 texts; the change ends the login. */
    private JSONObject modifyPassword(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        if (!user.optString("PassWord").equals(p.optString("OldPassWord"))) {
            throw refuse("原密码错误");
        }
        if (p.optString("PassWord").length() == 0) {
            throw refuse("新密码不能为空");
        }
        user.put("PassWord", p.optString("PassWord")).put("BoxToken", "");
        return r;
    }

    /** The games on the user's account (seed "MyGames": ID, User_ID, Game_ID), the latest first. */
    private List<JSONObject> myGameRows(JSONObject user) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject mine : newest(list(seed.getJSONArray("MyGames")))) {
            JSONObject game = find("Games", mine.getInt("Game_ID"));
            if (mine.getInt("User_ID") == user.getInt("User_ID") && game != null) {
                rows.add(new JSONObject().put("ID", mine.getInt("ID")).put("MG_GameID", game.getInt("ID"))
                        .put("Game_Name", game.getString("Name")).put("Game_PackageName", game.getString("PackageName"))
                        .put("Game_Icon", url(game.getString("Icon"))).put("Game_Info", game.getString("NavInfo")));
            }
        }
        return rows;
    }

    private JSONObject payOrder(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        int money = p.optInt("PayMoney");
        int payment = p.optInt("PaymentID");
        if (user(p.optString("UserName").trim()) == null) {
            throw refuse("充值账号不存在");
        }
        if (money < 1 || money > 100000) {
            throw refuse("充值金额有误");
        }
        if (payment != 1 && payment != 2 && payment != 3 && payment != 21) {
            throw refuse("不支持该支付方式");
        }
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + lists.get("Orders").size());
        lists.get("Orders").add(new JSONObject().put("Order_No", no).put("User_ID", user.get("User_ID"))
                .put("UserName", p.optString("UserName").trim()).put("PaymentID", payment).put("PayMoney", money)
                .put("Paid", false).put("AddDateTime", now()));
        return r.put("Order_No", no);
    }

    private JSONObject payByWft(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        for (JSONObject order : lists.get("Orders")) {
            if (order.getString("Order_No").equals(p.optString("Order_No"))
                    && order.getInt("User_ID") == user.getInt("User_ID") && !order.getBoolean("Paid")
                    && order.getInt("PayMoney") == p.optInt("PayMoney")) {
                return r.put("Msg", UUID.randomUUID().toString().replace("-", "") + "|" + order.getString("Order_No"));
            }
        }
        throw refuse("订单不存在");
    }

    /** The order's recorded state: paid only when the pay service has confirmed it. */
    private JSONObject payOrderResult(JSONObject r, JSONObject user, String no) throws JSONException {
        for (JSONObject order : where("Orders", "Order_No", no)) {
            if (order.getInt("User_ID") == user.getInt("User_ID")) {
                return r.put("Order_No", no).put("PayMoney", order.getInt("PayMoney"))
                        .put("IsPay", order.getBoolean("Paid"));
            }
        }
        throw refuse("订单不存在");
    }

    /** Once a day: the points of SignIn, and the days signed in this month. */
    private JSONObject signIn(JSONObject r, JSONObject user) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String last = user.optString("SignDate");
        if (today.equals(last)) {
            throw refuse("今天已经签到过了");
        }
        int days = last.startsWith(today.substring(0, 8)) ? user.optInt("SignDays") + 1 : 1;
        int point = seed.getJSONObject("SignIn").getInt("Point");
        user.put("SignDate", today).put("SignDays", days).put("Point", user.getDouble("Point") + point);
        return r.put("Point", point).put("SignDays", days);
    }

    /** A user starts with the Lottery's DrawNum draws. */
    private int drawsLeft(JSONObject user) throws JSONException {
        return user.optInt("DrawNum", seed.getJSONObject("Lottery").getInt("DrawNum"));
    }

    private JSONObject drawNum(JSONObject r, JSONObject user) throws JSONException {
        return r.put("DrawNum", drawsLeft(user)).put("PrizeList",
                rows(list(seed.getJSONObject("Lottery").getJSONArray("PrizeList")), "ID", "Name"));
    }

    /** Uses up a draw; the prize, drawn at random, is credited and recorded. */
    private JSONObject draw(JSONObject r, JSONObject user) throws JSONException {
        int left = drawsLeft(user);
        if (left < 1) {
            throw refuse("您的抽奖次数已用完");
        }
        JSONArray prizes = seed.getJSONObject("Lottery").getJSONArray("PrizeList");
        JSONObject prize = prizes.getJSONObject(random.nextInt(prizes.length()));
        user.put("DrawNum", left - 1).put("Point", user.getDouble("Point") + prize.optInt("Point"))
                .put("vMoney", user.getDouble("vMoney") + prize.optInt("vMoney"));
        lists.get("Draws").add(new JSONObject().put("User_ID", user.get("User_ID"))
                .put("Remark", "抽中 " + prize.getString("Name")).put("AddDateTime", now()));
        return r.put("Prize_ID", prize.getInt("ID")).put("Prize_Name", prize.getString("Name")).put("DrawNum", left - 1);
    }

    // ---- games, gifts, open servers

    private JSONObject main(JSONObject r) throws JSONException {
        List<JSONObject> soon = serverRows(true);
        r.put("OpenServerList", new JSONArray(soon.subList(0, Math.min(3, soon.size()))));
        r.put("AdsList", rows(where("Ads", "Position", "Main"), "ID", "Title", "Img", "OpenType", "Rel_ID"));
        List<JSONObject> events = newest(where("Articles", "Class_ID", 3));
        r.put("ArticleList1", rows(events.subList(0, Math.min(1, events.size())), "BigPic", "Title", "NavInfo", "ID"));
        List<JSONObject> notices = new ArrayList<JSONObject>();
        for (int type : new int[]{2, 1}) {
            List<JSONObject> of = newest(where("Articles", "Class_ID", type));
            notices.addAll(of.subList(0, Math.min(1, of.size())));
        }
        r.put("ArticleList2", rows(notices, "Title", "Class_Name", "ID"));
        r.put("NowHotGameList", rows(where("Games", "Hot", true), "ID", "DownUrl", "Name", "Icon", "PackageName"));
        return r.put("FirstIssueGameList", new JSONArray(gameRows(where("Games", "First", true))));
    }

    private List<JSONObject> gameRows(List<JSONObject> games) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject game : games) {
            rows.add(copy(game, GAME_ROW).put("IsGift", !where("Gifts", "Game_ID", game.get("ID")).isEmpty()));
        }
        return rows;
    }

    private JSONObject game(int id) {
        JSONObject game = find("Games", id);
        if (game == null) {
            throw refuse("游戏不存在");
        }
        return game;
    }

    private JSONObject gameDetail(JSONObject r, int id) throws JSONException {
        JSONObject game = game(id);
        r.put("GameDetail", copy(game, "Icon", "Name", "Grade", "FileSize", "DownNum", "DownUrl", "PackageName",
                "Class_Name", "Info", "Array_FeatureName", "UpdateDateTime"));
        r.put("VideoList", rows(list(game.getJSONArray("Videos")), "sImg", "oImg", "Video"));
        r.put("ImageList", rows(list(game.getJSONArray("Images")), "sImg", "oImg"));
        List<JSONObject> comments = comments(1, id, "");
        r.put("CommentList", rows(comments.subList(0, Math.min(3, comments.size())), "User_Name", "SupportNum", "Content"));
        return r.put("GameRelList", new JSONArray(gameRows(related(game))));
    }

    private List<JSONObject> related(JSONObject game) throws JSONException {
        List<JSONObject> games = new ArrayList<JSONObject>();
        JSONArray ids = game.getJSONArray("Rel");
        for (int i = 0; i < ids.length(); i++) {
            games.add(find("Games", ids.getInt(i)));
        }
        return games;
    }

    /**
     * Type 1 the hot games, 2 the games of a class, 3 those with gifts, 4 those whose name or pinyin holds
     * sh_Name, 5 those related to a game. Each row also has the game's Info and its number of gifts.
     */
    private JSONObject gameList(JSONObject r, JSONObject p) throws JSONException {
        List<JSONObject> games;
        switch (p.optInt("Type")) {
            case 1:
                games = where("Games", "Hot", true);
                break;
            case 2:
                games = where("Games", "Class_ID", p.optInt("sh_ClassID"));
                break;
            case 3:
                games = new ArrayList<JSONObject>();
                for (JSONObject game : lists.get("Games")) {
                    if (!where("Gifts", "Game_ID", game.get("ID")).isEmpty()) {
                        games.add(game);
                    }
                }
                break;
            case 4:
                String text = p.optString("sh_Name").trim().toLowerCase();
                games = new ArrayList<JSONObject>();
                for (JSONObject game : lists.get("Games")) {
                    if (game.getString("Name").contains(text) || game.getString("Pinyin").contains(text)) {
                        games.add(game);
                    }
                }
                break;
            case 5:
                games = related(game(p.optInt("Rel_Game_ID")));
                break;
            default:
                throw refuse("未知的游戏列表");
        }
        List<JSONObject> rows = gameRows(games);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject game = games.get(i);
            rows.get(i).put("Info", game.getString("Info")).put("GiftNum", where("Gifts", "Game_ID", game.get("ID")).size());
        }
        return page(r, "GameList", rows, p.optInt("Page_Index"), 10);
    }

    private JSONObject gameClassList(JSONObject r) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject type : lists.get("Classes")) {
            rows.put(copy(type, "ID", "Name", "Img").put("ilst_Game",
                    rows(where("Games", "Class_ID", type.get("ID")), "ID", "Name")));
        }
        return r.put("GameClassList", rows);
    }

    private JSONObject downloaded(JSONObject r, int id) throws JSONException {
        JSONObject game = game(id);
        game.put("DownNum", game.getInt("DownNum") + 1);
        return r;
    }

    /** The light (H5) games of the seed; GameUrl is a page of files/. */
    private List<JSONObject> lightRows() throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject light : list(seed.getJSONArray("LightGames"))) {
            rows.add(copy(light, "Name", "Icon", "NavInfo").put("GameUrl", url(light.getString("GameUrl"))));
        }
        return rows;
    }

    private List<JSONObject> giftRows(int gameId) throws JSONException {
        JSONObject game = game(gameId);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject gift : where("Gifts", "Game_ID", gameId)) {
            rows.add(copy(gift, "Info", "ID", "Name").put("Game_Name", game.getString("Name"))
                    .put("Game_Icon", url(game.getString("Icon"))));
        }
        return rows;
    }

    /** Hands the user the next unused code of the gift: once a user, while codes are left. */
    private String receiveGift(JSONObject user, int giftId) throws JSONException {
        JSONObject gift = find("Gifts", giftId);
        if (gift == null) {
            throw refuse("礼包不存在");
        }
        for (JSONObject got : where("Received", "Gift_ID", giftId)) {
            if (got.getInt("User_ID") == user.getInt("User_ID")) {
                throw refuse("您已领取过该礼包");
            }
        }
        JSONArray codes = gift.getJSONArray("Codes");
        if (codes.length() == 0) {
            throw refuse("礼包已领完");
        }
        String code = (String) codes.remove(0);
        lists.get("Received").add(new JSONObject().put("Gift_ID", giftId).put("User_ID", user.get("User_ID"))
                .put("Code", code).put("AddDateTime", now()));
        return code;
    }

    /** soon: those still to open, with the home page's "MM-dd HH:mm"; else all, latest first. */
    private List<JSONObject> serverRows(boolean soon) throws JSONException {
        List<JSONObject> servers = new ArrayList<JSONObject>(lists.get("Servers"));
        Collections.sort(servers, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("At"), b.optLong("At"));
            }
        });
        if (!soon) {
            Collections.reverse(servers);
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        long now = System.currentTimeMillis();
        for (JSONObject server : servers) {
            long at = server.getLong("At");
            if (soon && at < now) {
                continue;
            }
            JSONObject game = find("Games", server.getInt("Game_ID"));
            JSONObject row = copy(server, "Game_ID", "Name").put("Game_Name", game.getString("Name"))
                    .put("Game_Icon", url(game.getString("Icon")));
            if (soon) {
                row.put("OpenTime", new SimpleDateFormat("MM-dd HH:mm").format(new Date(at)))
                        .put("Game_DownUrl", url(game.getString("DownUrl")))
                        .put("Game_PackageName", game.getString("PackageName"));
            } else {
                row.put("OpenTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at)))
                        .put("StatusName", at < now ? "已开服" : "即将开服")
                        .put("Class_Name", game.getString("Class_Name"));
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- articles, comments, replies

    private List<JSONObject> articleRows(int classId) throws JSONException {
        List<JSONObject> articles = classId == 0 ? lists.get("Articles") : where("Articles", "Class_ID", classId);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject article : newest(articles)) {
            rows.add(copy(article, "ID", "Title", "AddDateTime", "BigPic", "NavInfo"));
        }
        return rows;
    }

    private JSONObject articleDetail(JSONObject r, int id) throws JSONException {
        JSONObject article = find("Articles", id);
        if (article == null) {
            throw refuse("资讯不存在");
        }
        article.put("Hits", article.getInt("Hits") + 1);
        r.put("ArticleDetail", copy(article, "Info", "Title", "AddDateTime", "Hits"));
        JSONObject game = find("Games", article.getInt("Game_ID"));
        r.put("GameDetail", game == null ? new JSONObject().put("ID", 0)
                : copy(game, "ID", "Name", "DownUrl", "NavInfo", "PackageName", "Icon"));
        r.put("CommentList", new JSONArray(rowsOf(comments(2, id, ""))));
        List<JSONObject> rel = new ArrayList<JSONObject>();
        JSONArray ids = article.getJSONArray("Rel");
        for (int i = 0; i < ids.length(); i++) {
            rel.add(find("Articles", ids.getInt(i)));
        }
        return r.put("RelatedArticleList", rows(rel, "ID", "Title"));
    }

    /** Level "1" scores 1-2, "2" score 3, "3" scores 4-5, "" all; the latest first. */
    private List<JSONObject> comments(int relType, int relId, String level) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject c : newest(where("Comments", "RelID", relId))) {
            if (c.getInt("RelType") == relType && (level.length() == 0 || level.equals(String.valueOf(level(c))))) {
                found.add(c);
            }
        }
        return found;
    }

    private static int level(JSONObject comment) {
        int score = comment.optInt("Score");
        return score <= 2 ? 1 : score == 3 ? 2 : 3;
    }

    private JSONObject comment(int id) {
        JSONObject comment = find("Comments", id);
        if (comment == null) {
            throw refuse("评论不存在");
        }
        return comment;
    }

    private JSONObject commentRow(JSONObject c) throws JSONException {
        return copy(c, "ID", "Content", "User_Name", "Score", "AddDateTime", "SupportNum")
                .put("ReplyNum", where("Replies", "Comment_ID", c.get("ID")).size());
    }

    private List<JSONObject> rowsOf(List<JSONObject> comments) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject c : comments) {
            rows.add(commentRow(c));
        }
        return rows;
    }

    private List<JSONObject> commentRows(JSONObject p) throws JSONException {
        return rowsOf(comments(p.optInt("RelType"), p.optInt("RelID"), p.optString("Level")));
    }

    private JSONObject commentCount(JSONObject r, JSONObject p) throws JSONException {
        int[] count = new int[4];
        for (JSONObject c : comments(p.optInt("RelType"), p.optInt("RelID"), "")) {
            count[level(c)]++;
        }
        return r.put("NegativeCount", count[1]).put("NeutralCount", count[2]).put("PositiveCount", count[3]);
    }

    private List<JSONObject> replyRows(int commentId) throws JSONException {
        comment(commentId);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject reply : where("Replies", "Comment_ID", commentId)) {
            rows.add(copy(reply, "AddDateTime", "Comment_ID", "Content", "Floor", "ID", "User_Name", "SupportNum",
                    "ToFloor", "ToReplyID").put("ChildNum", where("Replies", "ToReplyID", reply.get("ID")).size()));
        }
        return rows;
    }

    private static String name(JSONObject user) {
        return user.optString("NickName").length() > 0 ? user.optString("NickName") : user.optString("UserName");
    }

    private JSONObject addComment(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        int relType = p.optInt("RelType");
        int relId = p.optInt("RelID");
        if (find(relType == 1 ? "Games" : relType == 2 ? "Articles" : "", relId) == null) {
            throw refuse("评论的对象不存在");
        }
        String content = p.optString("Content").trim();
        if (content.length() == 0) {
            throw refuse("评论内容不能为空");
        }
        int score = Math.max(1, Math.min(5, p.optInt("Score", 5)));
        lists.get("Comments").add(new JSONObject().put("ID", nextId("Comments", "ID")).put("RelType", relType)
                .put("RelID", relId).put("User_ID", user.get("User_ID")).put("User_Name", name(user))
                .put("Score", score).put("Content", content).put("AddDateTime", now()).put("SupportNum", 0));
        return r;
    }

    private JSONObject addReply(JSONObject r, JSONObject user, JSONObject p) throws JSONException {
        int commentId = comment(p.optInt("Comment_ID")).getInt("ID");
        int to = p.optInt("ToReplyID");
        JSONObject target = to == 0 ? null : find("Replies", to);
        if (to != 0 && (target == null || target.getInt("Comment_ID") != commentId)) {
            throw refuse("回复的楼层不存在");
        }
        String content = p.optString("Content").trim();
        if (content.length() == 0) {
            throw refuse("回复内容不能为空");
        }
        lists.get("Replies").add(new JSONObject().put("ID", nextId("Replies", "ID")).put("Comment_ID", commentId)
                .put("ToReplyID", to).put("Floor", where("Replies", "Comment_ID", commentId).size() + 1)
                .put("ToFloor", target == null ? 0 : target.getInt("Floor")).put("User_ID", user.get("User_ID"))
                .put("User_Name", name(user)).put("Content", content).put("AddDateTime", now()).put("SupportNum", 0));
        return r;
    }

    /** RelType 1 a comment, 2 a reply; once a user. */
    private JSONObject support(JSONObject r, JSONObject user, int relType, int relId) throws JSONException {
        JSONObject target = find(relType == 1 ? "Comments" : relType == 2 ? "Replies" : "", relId);
        if (target == null) {
            throw refuse("点赞的对象不存在");
        }
        if (!likes.add(user.get("User_ID") + ":" + relType + ":" + relId)) {
            throw refuse("您已经赞过了");
        }
        target.put("SupportNum", target.getInt("SupportNum") + 1);
        return r;
    }

    // ---- helpers

    private JSONObject find(String list, int id) {
        List<JSONObject> all = lists.get(list);
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject item = all.get(i);
            if (item.optInt(list.equals("Users") ? "User_ID" : "ID", -1) == id) {
                return item;
            }
        }
        return null;
    }

    private List<JSONObject> where(String list, String field, Object value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : lists.get(list)) {
            if (String.valueOf(value).equals(item.optString(field))) {
                found.add(item);
            }
        }
        return found;
    }

    private int nextId(String list, String field) {
        int max = 0;
        for (JSONObject item : lists.get(list)) {
            max = Math.max(max, item.optInt(field));
        }
        return max + 1;
    }

    /** The items by AddDateTime, the latest first. */
    private static List<JSONObject> newest(List<JSONObject> items) {
        List<JSONObject> sorted = new ArrayList<JSONObject>(items);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("AddDateTime").compareTo(a.optString("AddDateTime"));
            }
        });
        return sorted;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private String url(String file) {
        return file.length() == 0 ? "" : files + file;
    }

    /** The fields of item, file names as URLs; a missing field is "". */
    private JSONObject copy(JSONObject item, String... fields) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : fields) {
            Object value = item.opt(field);
            row.put(field, value == null ? "" : FILE_FIELDS.contains(field) ? url((String) value) : value);
        }
        return row;
    }

    private JSONArray rows(List<JSONObject> items, String... fields) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject item : items) {
            rows.put(copy(item, fields));
        }
        return rows;
    }

    /** Page index of size rows (index 0 is the first page too, a negative index all) and Total_Page. */
    private static JSONObject page(JSONObject r, String name, List<JSONObject> rows, int index, int size)
            throws JSONException {
        List<JSONObject> part = rows;
        if (index >= 0) {
            int from = Math.min((Math.max(index, 1) - 1) * size, rows.size());
            part = rows.subList(from, Math.min(from + size, rows.size()));
        }
        return r.put("Total_Page", (rows.size() + size - 1) / size).put(name, new JSONArray(part));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
