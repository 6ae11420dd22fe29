package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend (the "SVA" API): one state built from seed.json, and the
 * SubActions the app sends, answered as the response classes in com.syviria.fans.api read them.
 * Business errors come back in Result and FF.ResponseCode. Codes the app names: 2088 dead token,
 * 90194 unknown e-mail, 90196 wrong password, 90225 e-mail taken, 90315 phone taken, 90241/90242
 * e-mail/phone not verified, 90302 no member with that phone, 90213 coupon not giftable. Codes the
 * app does not name (shown through api_code_otherwise): 91001 not enough points, 91002 coupon type
 * sold out or ended, 91003 no such coupon (or not deletable), 91004 wrong SMS code, 91005 no such
 * message or news, 2002 unknown SubAction (after the token check).
 */
class Sva {

    private static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DT1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
    private static final DateTimeFormatter DT3 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(in|>=|<=|<>|!=|=|>|<)\\s*(.*)", Pattern.CASE_INSENSITIVE);
    private static final String[] PROFILE = {"NickName", "MemberSex", "MemberDateOfBirth", "ProfessionID",
            "AddressCountry", "AddressProvince", "RecPromotion", "RecSMSAdv", "RecEmailAdv", "RecPhoneAdv"};
    private static final String[] INFO = {"MemberDateOfBirth", "NickName", "MemberEmail", "CountryCode",
            "MemberMobilePhone", "MemberSex", "ProfessionID", "AddressCountry", "AddressProvince", "EmailValidation",
            "SMSValidation", "ReadReguFlag", "MemberDefLanguage", "RecPromotion", "RecSMSAdv", "RecEmailAdv", "RecPhoneAdv"};

    private final JsonArray members, couponTypes, coupons, movements, campaigns, news, messages, stores;
    private final JsonObject health, pages;
    final JsonArray outbox = new JsonArray();
    /** The SubAction whose replies leave out FF (StubServer.dropData), or null. */
    String noData;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> emailLinks = new HashMap<>(), resetLinks = new HashMap<>(), newPasswords = new HashMap<>();
    private final Map<Integer, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Sva(String seed) {
        JsonObject s = JsonParser.parseString(seed).getAsJsonObject();
        members = s.getAsJsonArray("Members");
        couponTypes = s.getAsJsonArray("CouponTypes");
        coupons = s.getAsJsonArray("Coupons");
        movements = s.getAsJsonArray("Movements");
        campaigns = s.getAsJsonArray("Campaigns");
        news = s.getAsJsonArray("News");
        messages = s.getAsJsonArray("Messages");
        stores = s.getAsJsonArray("Stores");
        health = s.getAsJsonObject("Health");
        pages = s.getAsJsonObject("Pages");
        // the seed gives dates as days from today, so it never goes stale
        dates(members, D, "CardExpiryDate", "CardAmountExpiryDate");
        dates(members, DT, "MemberCreatedOn");
        for (JsonElement m : members) {
            JsonObject o = m.getAsJsonObject();
            dates(o.getAsJsonArray("Points"), D, "ExpiryDate");
            o.addProperty("OneHash", sha("SHA-256", s(o, "Password")));
            o.remove("Password");
        }
        dates(couponTypes, DT, "CouponTypeEndDate");
        dates(coupons, D, "CouponExpiryDate", "CouponRedeemDate");
        dates(coupons, DT3, "UpdatedOn");
        dates(movements, DT3, "TxnDate");
        for (JsonElement e : movements) e.getAsJsonObject().addProperty("CreatedOn", s(e.getAsJsonObject(), "TxnDate"));
        dates(campaigns, DT, "StartDate", "EndDate");
        dates(news, DT, "CreatedOn");
        dates(messages, DT, "CreatedOn");
    }

    /** One API call: the JSON the app parses. */
    String api(Map<String, String> p) {
        String sub = p.get("SubAction");
        JsonObject top = new JsonObject(), ff = new JsonObject();
        ff.addProperty("Action", sub);
        String code = call(sub, p, ff, top);
        top.addProperty("Result", code);
        top.addProperty("Message", "0".equals(code) ? "Success" : "Error " + code);
        ff.addProperty("ResponseCode", code);
        if (sub == null || !sub.equals(noData)) top.add("FF", ff);
        System.out.println("[stub-server] " + sub + " -> " + code);
        return top.toString();
    }

    private String call(String sub, Map<String, String> p, JsonObject ff, JsonObject top) {
        boolean en = !"zh_BigCN".equals(p.get("Language"));
        String action = sub == null ? "" : sub;
        switch (action) {
            case "NewMemberAccount2": return register(p, ff, en);
            case "MemberLogin2": return login(p, ff, top);
            case "Logout": tokens.remove(p.get("AccessToken")); return "0";
            case "GenVerifyMessageStr": {
                JsonObject m = member(p.get("MemberID"));
                if (m == null) m = byEmail(p.get("MemberAccountNo"));
                if (m == null) return "90194";
                sendEmailLink(m, en);
                if (!"1".equals(s(m, "SMSValidation"))) sendSmsCode(m, s(m, "CountryCode"), s(m, "MemberMobilePhone"), en);
                return "0";
            }
            case "VerifyMemberMobile": {
                JsonObject m = member(p.get("MemberID"));
                if (m == null) return "90194";
                sendSmsCode(m, cc(p.get("CountryCode")), p.get("MobileNo"), en);
                return "0";
            }
            case "VerifyMemberAccount": {
                JsonObject m = member(p.get("MemberID"));
                if (m == null) return "90194";
                int id = m.get("MemberID").getAsInt();
                if (!smsCodes.containsKey(id) || !smsCodes.get(id).equals(p.get("VerifyStr"))) return "91004";
                smsCodes.remove(id);
                m.addProperty("SMSValidation", "1");
                return "0";
            }
            case "ForgetMemberPassword": {
                JsonObject m = byEmail(p.get("MemberEmail"));
                if (m == null) return "90194";
                String key = token();
                resetLinks.put(key, s(m, "MemberEmail"));
                String link = StubServer.BASE + "/reset-password?k=" + key;
                send("Email", s(m, "MemberEmail"), (en ? "Open this link to reset your password: " : "請打開以下連結重設密碼：") + link, null, link);
                return "0";
            }
            case "GetCouponTypes": return list(ff, "CouponTypes", couponTypes(p, en), p);
            case "GetCampaignList": return list(ff, "List", campaigns(en), p);
            case "GetStoreList": return list(ff, "List", stores(en), p);
            case "GetMemberPromotions":
                if (p.containsKey("AccessToken") && auth(p) == null) return "2088";
                return list(ff, "List", news(auth(p), p.get("IsRead"), en), p);
        }
        JsonObject m = auth(p);
        if (m == null) return "2088";
        switch (action) {
            case "GetMemberInfo": {
                JsonObject info = new JsonObject();
                for (String k : INFO) info.add(k, m.get(k));
                ff.add("MemberID", m.get("MemberID"));
                ff.add("MemberInfo", info);
                return "0";
            }
            case "SetMemberInfo": return setInfo(m, p);
            case "ResetMemberPassword_New2":
                if (!pair(m, p.get("OldOneHashPassword"), p.get("OldTwoHashPassword"))) return "90196";
                m.addProperty("OneHash", p.get("NewOneHashPassword"));
                return "0";
            case "GetMemberCard": {
                JsonObject card = new JsonObject();
                copy(m, card, "CardExpiryDate", "NickName", "CardAmountExpiryDate");
                card.addProperty("TotalPoints", String.valueOf(points(m)));
                card.addProperty("TotalAmount", s(m, "TotalAmount"));
                card.addProperty("MemberQRCode", s(m, "CardNumber") + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                card.addProperty("CardPointExpiryDate", buckets(m).isEmpty() ? "" : s(buckets(m).get(0), "ExpiryDate"));
                card.addProperty("AllowOfflineQRCode", "1");
                ff.add("CardNumber", m.get("CardNumber"));
                ff.add("MemberCard", card);
                return "0";
            }
            case "GetMemberCardPointDetail": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject b : buckets(m)) {
                    JsonObject r = b.deepCopy();
                    r.addProperty("CardTypeID", "1");
                    r.addProperty("Status", "1");
                    rows.add(r);
                }
                return list(ff, "List", rows, p);
            }
            case "GetMemberCardMovementList": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : movements) {
                    JsonObject o = e.getAsJsonObject();
                    if (s(o, "CardNumber").equals(s(m, "CardNumber")) && matches(o, p.get("ConditionStr"))) rows.add(o);
                }
                rows.sort((a, b) -> s(b, "TxnDate").compareTo(s(a, "TxnDate")));
                return list(ff, "List", rows, p);
            }
            case "GetMemberCanEarnCouponTypes": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : couponTypes) {
                    JsonObject t = e.getAsJsonObject();
                    if (ended(t) || t.get("ExchangePoint").getAsInt() <= 0
                            || (p.containsKey("ExchangeType") && !s(t, "ExchangeType").equals(p.get("ExchangeType")))) continue;
                    JsonObject r = new JsonObject();
                    copy(t, r, "CouponTypeID", "CouponCountBalance", "ExchangePoint", "ExchangeType", "ExchangeAmount", "CouponTypeEndDate");
                    r.addProperty("CouponTypeName", t(t, "Name", en));
                    r.addProperty("CouponTypeNotes", t(t, "Notes", en));
                    r.addProperty("MemberClauseDesc1", t(t, "Desc", true));
                    r.addProperty("MemberClauseDesc2", t(t, "Desc", false));
                    r.addProperty("MemberClauseDesc3", t(t, "Desc", false));
                    r.addProperty("CouponTypePicFile", pic(s(t, "Picture")));
                    rows.add(r);
                }
                memberIds(m, ff);
                return list(ff, "CouponTypes", rows, p);
            }
            case "MemberCardEarnCoupon": return earn(m, p, ff);
            case "GetMemberCoupons": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : coupons) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("MemberID").getAsInt() != m.get("MemberID").getAsInt() || c.has("Deleted")) continue;
                    JsonObject r = couponRow(c, en);
                    if (p.containsKey("CouponKinds") && !s(type(c), "CouponKind").equals(p.get("CouponKinds"))) continue;
                    String status = p.get("CouponStatus");
                    if (status != null && !"-1".equals(status) && !status.equals(s(r, "CouponStatus"))) continue;
                    if (matches(r, p.get("ConditionStr"))) rows.add(r);
                }
                memberIds(m, ff);
                return list(ff, "MemberCoupons", rows, p);
            }
            case "SetMemberCouponFlag": {
                List<JsonObject> targets = new ArrayList<>();
                for (String n : numbers(p.get("CouponNumber"))) {
                    JsonObject c = coupon(m, n);
                    if (c == null) return "91003";
                    targets.add(c);
                }
                if (targets.isEmpty()) {
                    for (JsonElement e : coupons) {
                        if (e.getAsJsonObject().get("MemberID").getAsInt() == m.get("MemberID").getAsInt()) targets.add(e.getAsJsonObject());
                    }
                }
                for (JsonObject c : targets) c.addProperty("1".equals(p.get("FlagType")) ? "IsRead" : "IsFavorite", p.get("Value"));
                ff.addProperty("ReturnStatus", "1");
                ff.add("ReturnAmount", m.get("TotalAmount"));
                return "0";
            }
            case "DeleteMemberCoupon": {
                List<String> n = numbers(p.get("CouponNumber"));
                JsonObject c = n.isEmpty() ? null : coupon(m, n.get(0));
                if (c == null || !"1".equals(s(type(c), "AllowDeleteCoupon"))) return "91003";
                c.addProperty("Deleted", "1");
                ff.addProperty("ReturnStatus", "1");
                ff.add("ReturnAmount", m.get("TotalAmount"));
                return "0";
            }
            case "Transaction": return gift(m, p, ff);
            case "GetMemberMessageObject": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : messages) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.get("MemberID").getAsInt() != m.get("MemberID").getAsInt() || o.has("Deleted")) continue;
                    JsonObject r = new JsonObject();
                    copy(o, r, "MessageID", "IsRead", "CreatedOn", "FromMemberID");
                    r.addProperty("MessageTitle", t(o, "Title", en));
                    r.addProperty("MessageBody", t(o, "Body", en));
                    r.addProperty("MessageBodyChar", t(o, "Body", en));
                    r.addProperty("MessageServiceTypeID", "1");
                    r.addProperty("MessageCoding", "UTF-8");
                    r.addProperty("MessageType", "MC");
                    rows.add(r);
                }
                rows.sort((a, b) -> s(b, "CreatedOn").compareTo(s(a, "CreatedOn")));
                return list(ff, "List", rows, p);
            }
            case "UpdateMemberMessageObject": {
                JsonObject o = find(messages, "MessageID", p.get("MessageID"));
                if (o == null || o.get("MemberID").getAsInt() != m.get("MemberID").getAsInt()) return "91005";
                o.addProperty("1".equals(p.get("IsDelete")) ? "Deleted" : "IsRead", "1");
                return "0";
            }
            case "SetMemberPromotionMsgRead": {
                if (find(news, "PromotionMsgCode", p.get("PromotionMsgCode")) == null) return "91005";
                JsonArray read = m.getAsJsonArray("ReadNews");
                if (!read.contains(new JsonPrimitive(p.get("PromotionMsgCode")))) read.add(p.get("PromotionMsgCode"));
                return "0";
            }
        }
        return "2002";
    }

    private String register(Map<String, String> p, JsonObject ff, boolean en) {
        String email = p.get("MemberRegisterMobile"), cc = cc(p.get("CountryCode")), phone = p.get("MemberMobilePhone");
        if (byEmail(email) != null) return "90225";
        if (byPhone(cc, phone) != null) return "90315";
        JsonObject m = new JsonObject();
        m.addProperty("MemberID", next(members, "MemberID"));
        m.addProperty("CardNumber", String.valueOf(next(members, "CardNumber")));
        m.addProperty("MemberEmail", email);
        m.addProperty("CountryCode", cc);
        m.addProperty("MemberMobilePhone", phone);
        for (String k : PROFILE) m.addProperty(k, p.get(k));
        m.addProperty("MemberDefLanguage", p.get("Language"));
        m.addProperty("OneHash", p.get("OneHashPassword"));
        m.addProperty("MemberToken", token().substring(0, 16).toUpperCase());
        m.addProperty("EmailValidation", "0");
        m.addProperty("SMSValidation", "0");
        m.addProperty("ReadReguFlag", "1");
        m.addProperty("MemberCreatedOn", LocalDateTime.now().format(DT));
        m.addProperty("CardExpiryDate", LocalDate.now().plusYears(3).format(D));
        m.addProperty("CardAmountExpiryDate", "");
        m.addProperty("TotalAmount", "0");
        m.add("Points", new JsonArray());
        m.add("ReadNews", new JsonArray());
        members.add(m);
        sendEmailLink(m, en);
        sendSmsCode(m, cc, phone, en);
        ff.add("MemberID", m.get("MemberID"));
        ff.add("CardNumber", m.get("CardNumber"));
        return "0";
    }

    private String login(Map<String, String> p, JsonObject ff, JsonObject top) {
        JsonObject m = byEmail(p.get("MemberRegisterMobile"));
        if (m == null) return "90194";
        if (!pair(m, p.get("OneHashPassword"), p.get("TwoHashPassword"))) return "90196";
        if ("1".equals(p.get("Relogin"))) tokens.remove(p.get("AccessToken"));
        String token = token();
        tokens.put(token, m.get("MemberID").getAsInt());
        String code = !"1".equals(s(m, "EmailValidation")) ? "90241" : !"1".equals(s(m, "SMSValidation")) ? "90242" : "0";
        top.addProperty("AccessToken", token);
        top.add("MemberToken", m.get("MemberToken"));
        top.addProperty("SessionExpiresTime", 1800);
        copy(m, ff, "MemberID", "EmailValidation", "SMSValidation", "MemberCreatedOn", "CountryCode", "MemberMobilePhone",
                "MemberToken", "CardNumber", "MemberDefLanguage", "ReadReguFlag");
        ff.addProperty("Type", p.get("Type"));
        ff.addProperty("CheckResult", code);
        return code;
    }

    private String setInfo(JsonObject m, Map<String, String> p) {
        String email = p.get("MemberEmail"), cc = cc(p.get("CountryCode")), phone = p.get("MemberMobilePhone");
        boolean newEmail = given(email) && !email.equalsIgnoreCase(s(m, "MemberEmail"));
        boolean newPhone = given(phone) && !(phone.equals(s(m, "MemberMobilePhone")) && cc.equals(s(m, "CountryCode")));
        if (newEmail && byEmail(email) != null) return "90225";
        if (newPhone && byPhone(cc, phone) != null) return "90315";
        if (newEmail) {
            m.addProperty("MemberEmail", email);
            m.addProperty("EmailValidation", "0");
        }
        if (newPhone) {
            m.addProperty("CountryCode", cc);
            m.addProperty("MemberMobilePhone", phone);
            m.addProperty("SMSValidation", "0");
        }
        for (String k : PROFILE) if (p.containsKey(k)) m.addProperty(k, p.get(k));
        if (p.containsKey("Language")) m.addProperty("MemberDefLanguage", p.get("Language"));
        return "0";
    }

    private String earn(JsonObject m, Map<String, String> p, JsonObject ff) {
        JsonObject t = find(couponTypes, "CouponTypeID", p.get("CouponType"));
        if (t == null || ended(t) || t.get("CouponCountBalance").getAsInt() <= 0) return "91002";
        int price = t.get("ExchangePoint").getAsInt();
        if (points(m) < price) return "91001";
        int left = price;
        for (JsonObject b : buckets(m)) {
            int take = Math.min(left, b.get("BalancePoint").getAsInt());
            b.addProperty("BalancePoint", b.get("BalancePoint").getAsInt() - take);
            left -= take;
        }
        t.addProperty("CouponCountBalance", t.get("CouponCountBalance").getAsInt() - 1);
        LocalDate expiry = LocalDate.now().plusDays(t.get("CouponValidDays").getAsInt());
        LocalDate end = LocalDateTime.parse(s(t, "CouponTypeEndDate"), DT).toLocalDate();
        JsonObject c = new JsonObject();
        c.addProperty("CouponNumber", String.valueOf(next(coupons, "CouponNumber")));
        c.add("MemberID", m.get("MemberID"));
        c.add("CouponTypeID", t.get("CouponTypeID"));
        c.addProperty("CouponStatus", "2");
        c.addProperty("CouponExpiryDate", (expiry.isBefore(end) ? expiry : end).format(D));
        c.addProperty("CouponRedeemDate", "");
        c.addProperty("UpdatedOn", LocalDateTime.now().format(DT3));
        c.addProperty("IsRead", "0");
        c.addProperty("IsFavorite", "0");
        coupons.add(c);
        JsonObject mv = new JsonObject();
        mv.addProperty("CardPointDetailID", String.valueOf(next(movements, "CardPointDetailID")));
        mv.add("CardCashDetailID", mv.get("CardPointDetailID"));
        mv.add("CardNumber", m.get("CardNumber"));
        mv.addProperty("OprID", "23");
        mv.addProperty("Points", String.valueOf(-price));
        mv.addProperty("Amount", "0");
        mv.addProperty("TxnDate", LocalDateTime.now().format(DT3));
        mv.addProperty("CreatedOn", s(mv, "TxnDate"));
        movements.add(mv);
        ff.addProperty("CardNumber", m.get("CardNumber").getAsInt());
        ff.addProperty("ReturnPoint", points(m));
        ff.add("CouponNumber", c.get("CouponNumber"));
        ff.add("ReturnAmount", m.get("TotalAmount"));
        return "0";
    }

    private String gift(JsonObject m, Map<String, String> p, JsonObject ff) {
        JsonObject to = byPhone(cc(p.get("CountryCode")), p.get("ReceiveMemberRegisterMobile"));
        if (to == null || to == m) return "90302";
        List<JsonObject> given = new ArrayList<>();
        for (String n : numbers(p.get("CouponNumbers"))) {
            JsonObject c = coupon(m, n);
            if (c == null || !"2".equals(status(c)) || "0".equals(s(type(c), "CouponTypeTransfer"))) return "90213";
            given.add(c);
        }
        if (given.isEmpty()) return "90213";
        boolean en = !"zh_BigCN".equals(s(to, "MemberDefLanguage"));
        StringBuilder body = new StringBuilder(p.get("MessageContent") == null ? "" : p.get("MessageContent"));
        for (JsonObject c : given) {
            c.add("MemberID", to.get("MemberID"));
            c.addProperty("IsRead", "0");
            c.addProperty("IsFavorite", "0");
            c.addProperty("UpdatedOn", LocalDateTime.now().format(DT3));
            body.append("\n").append(t(type(c), "Name", en));
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("MessageID", String.valueOf(next(messages, "MessageID")));
        msg.add("MemberID", to.get("MemberID"));
        msg.addProperty("FromMemberID", s(m, "MemberID"));
        msg.addProperty("Title", en ? "A gift from " + p.get("MessageTitle") : "來自" + p.get("MessageTitle") + "的禮物");
        msg.addProperty("Body", body.toString());
        msg.addProperty("IsRead", "0");
        msg.addProperty("CreatedOn", LocalDateTime.now().format(DT));
        messages.add(msg);
        int remain = 0;
        for (JsonElement e : coupons) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("MemberID").getAsInt() == m.get("MemberID").getAsInt() && !c.has("Deleted") && "2".equals(status(c))) remain++;
        }
        ff.addProperty("CardNumber", m.get("CardNumber").getAsInt());
        ff.addProperty("ReturnPoints", points(m));
        ff.add("CouponNumber", given.get(0).get("CouponNumber"));
        ff.add("ReturnAmount", m.get("TotalAmount"));
        ff.add("ReceiveCardNumber", to.get("CardNumber"));
        ff.addProperty("RemainCouponCount", remain);
        return "0";
    }

    private List<JsonObject> couponTypes(Map<String, String> p, boolean en) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : couponTypes) {
            JsonObject t = e.getAsJsonObject();
            if (ended(t) || !matches(t, p.get("ConditionStr"))) continue;
            JsonObject r = new JsonObject();
            copy(t, r, "CouponTypeID", "ExchangePoint", "CouponCountBalance");
            r.addProperty("CouponTypeName", t(t, "Name", en));
            r.addProperty("CouponTypeName1", t(t, "Name", true));
            r.addProperty("CouponTypeName2", t(t, "Name", false));
            r.addProperty("CouponTypeName3", t(t, "Name", false));
            r.addProperty("MemberClauseDesc1", t(t, "Desc", true));
            r.addProperty("MemberClauseDesc3", t(t, "Desc", false));
            r.addProperty("CouponTypePicFile", pic(s(t, "Picture")));
            r.addProperty("CouponTypeEndDate", LocalDateTime.parse(s(t, "CouponTypeEndDate"), DT).format(DT1));
            rows.add(r);
        }
        return rows;
    }

    private List<JsonObject> campaigns(boolean en) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : campaigns) {
            JsonObject c = e.getAsJsonObject(), r = new JsonObject();
            copy(c, r, "CampaignCode", "StartDate", "EndDate", "IsActive", "ExchangeCount");
            r.addProperty("CampaignName", t(c, "Name", en));
            r.addProperty("CampaignDetail", t(c, "Detail", en));
            r.addProperty("CampaignPicFile", pic(s(c, "Picture")));
            rows.add(r);
        }
        return rows;
    }

    private List<JsonObject> stores(boolean en) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : stores) {
            JsonObject o = e.getAsJsonObject(), r = new JsonObject();
            copy(o, r, "StoreID", "Area", "District", "Latitude", "Longitude");
            r.addProperty("Description", t(o, "Description", en));
            r.addProperty("Address", t(o, "Address", en));
            r.addProperty("WorkingHour", t(o, "WorkingHour", en));
            for (int i = 1; i <= 10; i++) r.addProperty("Service" + i, "");
            for (JsonElement n : o.getAsJsonArray("Services")) r.addProperty("Service" + n.getAsInt(), String.format("SA%02d", n.getAsInt()));
            rows.add(r);
        }
        return rows;
    }

    private List<JsonObject> news(JsonObject m, String isRead, boolean en) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : news) {
            JsonObject o = e.getAsJsonObject(), r = new JsonObject();
            String code = s(o, "PromotionMsgCode");
            r.addProperty("PromotionMsgCode", code);
            r.addProperty("PromotionTitle", t(o, "Title", en));
            r.addProperty("PromotionDesc", t(o, "Description", en));
            JsonArray pics = o.getAsJsonArray("Pictures");
            for (int i = 0; i < pics.size(); i++) r.addProperty("Picture" + (i + 1), pic(pics.get(i).getAsString()));
            r.addProperty("VideoURL", "");
            r.addProperty("ShareURL", StubServer.BASE + "/pages/share?news=" + code);
            copy(o, r, "CreatedOn");
            boolean read = m != null && m.getAsJsonArray("ReadNews").contains(o.get("PromotionMsgCode"));
            r.addProperty("IsRead", read ? "1" : "0");
            if (isRead == null || "-1".equals(isRead) || isRead.equals(s(r, "IsRead"))) rows.add(r);
        }
        rows.sort((a, b) -> s(b, "CreatedOn").compareTo(s(a, "CreatedOn")));
        return rows;
    }

    private JsonObject couponRow(JsonObject c, boolean en) {
        JsonObject t = type(c), r = new JsonObject();
        copy(c, r, "CouponNumber", "CouponTypeID", "CouponExpiryDate", "UpdatedOn", "CouponRedeemDate", "IsRead", "IsFavorite");
        copy(t, r, "CouponAmount", "AllowDeleteCoupon", "CouponTypeTransfer", "AllowShareCoupon", "CampaignCode");
        r.addProperty("CouponStatus", status(c));
        r.addProperty("CouponTypeName", t(t, "Name", en));
        r.addProperty("CouponTypeName2", t(t, "Name", false));
        r.addProperty("MemberClauseDesc1", t(t, "Desc", true));
        r.addProperty("MemberClauseDesc2", t(t, "Desc", false));
        r.addProperty("MemberClauseDesc3", t(t, "Desc", false));
        r.addProperty("CouponTypePicFile", pic(s(t, "Picture")));
        r.addProperty("CouponQRCode", "C" + s(c, "CouponNumber"));
        r.addProperty("URL", StubServer.BASE + "/pages/share?coupon=" + s(c, "CouponNumber"));
        return r;
    }

    /** "2" active, "3" redeemed, "4" expired: an active coupon past its expiry date has expired. */
    private static String status(JsonObject c) {
        return "2".equals(s(c, "CouponStatus")) && LocalDate.parse(s(c, "CouponExpiryDate"), D).isBefore(LocalDate.now()) ? "4" : s(c, "CouponStatus");
    }

    /** The FF payload of a list call; PageCurrent/PageSize page it when given. */
    private static String list(JsonObject ff, String key, List<JsonObject> rows, Map<String, String> p) {
        int size = p.containsKey("PageSize") ? Integer.parseInt(p.get("PageSize")) : Math.max(1, rows.size());
        int page = p.containsKey("PageCurrent") ? Integer.parseInt(p.get("PageCurrent")) : 1;
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, rows.size()); i++) a.add(rows.get(i));
        ff.addProperty("PageCount", (rows.size() + size - 1) / size);
        ff.addProperty("RecordCount", rows.size());
        ff.add(key, a);
        return "0";
    }

    /** ConditionStr: clauses joined by "and", each "Field op value" or "Field in (a,b)", values plain or 'quoted'. */
    private static boolean matches(JsonObject row, String cond) {
        if (cond == null || cond.trim().isEmpty()) return true;
        for (String clause : cond.trim().split("(?i)\\s+and\\s+")) {
            Matcher mt = CLAUSE.matcher(clause.trim());
            if (!mt.matches()) return false;
            String v = s(row, mt.group(1)), op = mt.group(2).toLowerCase(), arg = mt.group(3).trim();
            boolean ok = false;
            if (op.equals("in")) {
                for (String a : arg.replaceAll("^\\(|\\)$", "").split(",")) ok |= compare(v, unquote(a.trim())) == 0;
            } else {
                int c = compare(v, unquote(arg));
                ok = op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0
                        : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : c != 0;
            }
            if (!ok) return false;
        }
        return true;
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String unquote(String v) {
        return v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
    }

    /** Coupon numbers as sent: "'123'", "123" or a comma list of either. */
    private static List<String> numbers(String v) {
        List<String> out = new ArrayList<>();
        if (v != null) for (String n : v.split(",")) if (!unquote(n.trim()).isEmpty()) out.add(unquote(n.trim()));
        return out;
    }

    /** The health check, flat as HealthCheckResponse reads it. */
    String health() {
        JsonObject h = health.deepCopy();
        h.addProperty("MaintenanceUrl", StubServer.BASE + "/pages/maintenance");
        return h.toString();
    }

    /** Status "Down" stands for a server that does not answer its health check. */
    boolean down() {
        return "Down".equals(health.get("Status").getAsString());
    }

    void setHealth(Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().endsWith("Version")) health.addProperty(e.getKey(), Double.parseDouble(e.getValue()));
            else health.addProperty(e.getKey(), e.getValue());
        }
    }

    /** Opens an e-mail verification link: marks the address verified; the page to go on to, or null. */
    String verifyEmail(String key) {
        JsonObject m = byEmail(emailLinks.remove(key));
        if (m == null) return null;
        m.addProperty("EmailValidation", "1");
        return StubServer.APP_HOST + "/pages/email-verification-done";
    }

    /** Opens a reset link: sets a new password (8 characters, upper, lower and digits); the page that shows it, or null. */
    String resetPassword(String key) {
        JsonObject m = byEmail(resetLinks.remove(key));
        if (m == null) return null;
        String pw = String.format("Pw%06d", random.nextInt(1000000));
        m.addProperty("OneHash", sha("SHA-256", pw));
        newPasswords.put(key, pw);
        System.out.println("[stub-server] new password for " + s(m, "MemberEmail") + ": " + pw);
        return StubServer.APP_HOST + "/pages/reset-password-done?k=" + key;
    }

    /** A page (T&C, FAQ, privacy, maintenance, ...) in English and Chinese, or null. */
    String page(String name, Map<String, String> q) {
        JsonObject pg = pages.getAsJsonObject(name);
        if (pg == null) return null;
        String extra = newPasswords.containsKey(q.get("k")) ? "<p><b>" + newPasswords.get(q.get("k")) + "</b></p>" : "";
        // a share link names its coupon or news item, whose title the page shows
        JsonObject c = find(coupons, "CouponNumber", q.get("coupon")), n = find(news, "PromotionMsgCode", q.get("news"));
        JsonObject titled = c != null ? type(c) : n != null ? n : pg;
        String key = c != null ? "Name" : "Title";
        return "<html><head><meta charset=\"utf-8\"><title>" + t(titled, key, true) + "</title></head><body>"
                + "<h1>" + t(titled, key, true) + "</h1><p>" + t(pg, "Body", true) + "</p>" + extra
                + "<h1>" + t(titled, key, false) + "</h1><p>" + t(pg, "Body", false) + "</p></body></html>";
    }

    private void sendEmailLink(JsonObject m, boolean en) {
        String key = token();
        emailLinks.put(key, s(m, "MemberEmail"));
        String link = StubServer.BASE + "/verify-email?k=" + key;
        send("Email", s(m, "MemberEmail"), (en ? "Open this link to verify your e-mail address: " : "請打開以下連結驗證您的電郵地址：") + link, null, link);
    }

    private void sendSmsCode(JsonObject m, String cc, String phone, boolean en) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(m.get("MemberID").getAsInt(), code);
        // SmsReceiver looks for this indicator and takes the last 4 characters as the code
        send("SMS", cc + phone, (en ? "Your " : "您的") + "7-Fans member registration verification code: " + code, code, null);
    }

    private void send(String type, String to, String text, String code, String link) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("to", to);
        o.addProperty("text", text);
        o.addProperty("code", code);
        o.addProperty("link", link);
        outbox.add(o);
        System.out.println("[stub-server] " + type + " to " + to + ": " + text);
    }

    private JsonObject auth(Map<String, String> p) {
        Integer id = tokens.get(p.get("AccessToken"));
        return id != null && String.valueOf(id).equals(p.get("MemberID")) ? member(p.get("MemberID")) : null;
    }

    /** The SHA-256/SHA-512 pair: OneHash is the stored SHA-256, TwoHash the SHA-512 of OneHash's text. */
    private static boolean pair(JsonObject m, String one, String two) {
        return one != null && one.equalsIgnoreCase(s(m, "OneHash")) && sha("SHA-512", one).equalsIgnoreCase(two);
    }

    private static int points(JsonObject m) {
        int sum = 0;
        for (JsonObject b : buckets(m)) sum += b.get("BalancePoint").getAsInt();
        return sum;
    }

    /** The point buckets still valid and not used up, earliest expiry first as the seed keeps them. */
    private static List<JsonObject> buckets(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("Points")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("BalancePoint").getAsInt() > 0 && !LocalDate.parse(s(b, "ExpiryDate"), D).isBefore(LocalDate.now())) out.add(b);
        }
        return out;
    }

    private static boolean ended(JsonObject type) {
        return LocalDateTime.parse(s(type, "CouponTypeEndDate"), DT).isBefore(LocalDateTime.now());
    }

    private static void memberIds(JsonObject m, JsonObject ff) {
        ff.add("MemberID", m.get("MemberID"));
        ff.addProperty("CardNumber", m.get("CardNumber").getAsInt());
    }

    private JsonObject member(String id) {
        return find(members, "MemberID", id);
    }

    private JsonObject byEmail(String email) {
        for (JsonElement e : members) if (s(e.getAsJsonObject(), "MemberEmail").equalsIgnoreCase(email)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject byPhone(String cc, String phone) {
        for (JsonElement e : members) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "CountryCode").equals(cc) && s(o, "MemberMobilePhone").equals(phone)) return o;
        }
        return null;
    }

    private JsonObject coupon(JsonObject m, String number) {
        JsonObject c = find(coupons, "CouponNumber", number);
        return c != null && !c.has("Deleted") && c.get("MemberID").getAsInt() == m.get("MemberID").getAsInt() ? c : null;
    }

    private JsonObject type(JsonObject coupon) {
        return find(couponTypes, "CouponTypeID", s(coupon, "CouponTypeID"));
    }

    private static int next(JsonArray a, String key) {
        int max = 0;
        for (JsonElement e : a) max = Math.max(max, e.getAsJsonObject().get(key).getAsInt());
        return max + 1;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (s(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    /** Country codes arrive as "00852", "086" or "852"; kept without leading zeros. */
    private static String cc(String v) {
        return v == null ? "" : v.replaceFirst("^[+0]+", "");
    }

    private static boolean given(String v) {
        return v != null && !v.isEmpty() && !"null".equals(v);
    }

    private static String pic(String name) {
        return StubServer.BASE + "/pics/" + name + ".png";
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A text that is either plain or {"en": ..., "zh": ...}. */
    private static String t(JsonObject o, String key, boolean en) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? s(e.getAsJsonObject(), en ? "en" : "zh") : s(o, key);
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.add(k, from.has(k) ? from.get(k).deepCopy() : null);
    }

    private static void dates(JsonArray a, DateTimeFormatter f, String... keys) {
        for (JsonElement e : a) {
            for (String k : keys) {
                JsonObject o = e.getAsJsonObject();
                if (o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()) {
                    o.addProperty(k, LocalDateTime.now().plusDays(o.get(k).getAsInt()).format(f));
                }
            }
        }
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b).toLowerCase();
    }

    private static String sha(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
