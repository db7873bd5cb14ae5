/*
 * Local stand-in for the app's own web APIs on the api.*.example hosts the code names (one shared
 * service: AddressApiService's users, address entries, email authentication, image uploads,
 * accept and f_users; SfiApiService's utils/time, promo_coupons and multi_print accounts and
 * orders), and for the postal-code search on zipcloud.ibsnet.co.jp (rows from
 * stubs/server/data/zip.csv). State lives in memory for the run; uploaded images go to
 * target/local-address/<entry>/, authentication mails to target/local-mail/ and stdout.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes requests under /api/v1/sp/ to one handler per endpoint, each answering JSON through
 * LocalServer; a false return from handle or addressEntries lets LocalServer fall back to plain
 * pages. handle is synchronized, so the static maps of users, entries, invite coupons, print
 * accounts and issued numbers are read and changed by one request at a time. An address entry has
 * to go through its steps in order: POST creates it, PATCH with an email mails a six-digit code,
 * email_authentication checks that code, each image upload raises its count, and accept gives it
 * an eight-digit number once, after which new emails and uploads are refused. Promo coupons,
 * invite coupons and address entries need an Authentication-Token from POST users; utils/time and
 * the two print endpoints do not.
 */
final class AppApi {

    static final Set<String> HOSTS = Set.of("api.cardservice.example", "api.card-service.example",
            "api.greetingcard.example", "api.greeting-card.example", "api.service.example");
    static final String ZIP_HOST = "zipcloud.ibsnet.co.jp";

    private static final String PREFIX = "/api/v1/sp/";
    /** utils/time, read by the app with "yyyy-MM-dd HH:mm:ssZZZZZ". */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ");
    /** promo_coupons expired_at, read by the app with "yyyy/MM/dd HH:mm:ss". */
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /** address_entries accepted_at (AddressEntryResult.DATE_FORMAT) and print-number expiry. */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final int PRINT_DAYS = 7;
    private static final int PRINTS_PER_ACCOUNT = 20;

    private static class User {
        final Map<String, String[]> coupons = new HashMap<>();
    }

    private static class Entry {
        int id;
        User user;
        String email;
        String code;
        boolean authenticated;
        int count;
        String number;
        ZonedDateTime acceptedAt;
    }

    private static class Account {
        int id;
        final List<ZonedDateTime> printExpiries = new ArrayList<>();
    }

    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static final Map<String, String> INVITE_COUPONS = new HashMap<>();
    private static final List<Account> ACCOUNTS = new ArrayList<>();
    private static final Set<String> NUMBERS = new HashSet<>();

    private AppApi() {
    }

    static synchronized boolean handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) {
            return false;
        }
        String r = path.substring(PREFIX.length());
        String[] seg = r.split("/");
        if (method.equals("POST") && r.equals("users")) {
            createUser(ex);
        } else if (method.equals("GET") && r.equals("utils/time")) {
            LocalServer.sendJson(ex, 200, LocalServer.obj("time", TIME.format(ZonedDateTime.now(LocalServer.JST))));
        } else if (method.equals("GET") && r.equals("multi_print/accounts/usable_account")) {
            usableAccount(ex);
        } else if (method.equals("POST") && r.equals("multi_print/orders")) {
            printOrder(ex);
        } else if (method.equals("GET") && seg.length == 2 && seg[0].equals("promo_coupons")) {
            promoCoupon(ex, seg[1]);
        } else if (method.equals("POST") && r.equals("f_users")) {
            inviteCoupon(ex);
        } else if (seg[0].equals("address_entries")) {
            return addressEntries(ex, method, seg);
        } else {
            return false;
        }
        return true;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        LocalServer.sendJson(ex, code, LocalServer.obj("result", false, "error_message", message));
    }

    /** The user of the request's Authentication-Token, or null after sending 401. */
    private static User user(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authentication-Token");
        User user = token == null ? null : USERS.get(token);
        if (user == null) {
            error(ex, 401, "認証トークンが正しくありません。");
        }
        return user;
    }

    /** A number of the given length that this server has not handed out before. */
    private static String newNumber(int digits) {
        String n;
        do {
            n = LocalServer.randomDigits(digits);
        } while (!NUMBERS.add(n));
        return n;
    }

    /** POST users (platform_type, service_type): a new user and its token. */
    private static void createUser(HttpExchange ex) throws IOException {
        Map<String, String> form = LocalServer.form(ex);
        if (!form.getOrDefault("platform_type", "").matches("\\d+") || !form.getOrDefault("service_type", "").matches("\\d+")) {
            error(ex, 422, "platform_type と service_type を指定してください。");
            return;
        }
        String token = LocalServer.randomHex(20);
        USERS.put(token, new User());
        LocalServer.sendJson(ex, 201, LocalServer.obj("authentication_token", token));
    }

    /** GET promo_coupons/{slug}: the user's coupon of a campaign in campaigns.csv, issued on first ask. */
    private static void promoCoupon(HttpExchange ex, String slug) throws IOException {
        User user = user(ex);
        if (user == null) {
            return;
        }
        String[] campaign = null;
        for (String[] row : LocalServer.csv("campaigns.csv")) {
            if (row[0].trim().equals(slug)) {
                campaign = row;
            }
        }
        if (campaign == null) {
            error(ex, 404, "キャンペーンが見つかりません。");
            return;
        }
        int days = Integer.parseInt(campaign[1].trim());
        String[] coupon = user.coupons.computeIfAbsent(slug, k -> new String[]{
                LocalServer.randomHex(4).toUpperCase(Locale.ROOT) + newNumber(4),
                EXPIRY.format(ZonedDateTime.now(LocalServer.JST).plusDays(days))});
        LocalServer.sendJson(ex, 200, LocalServer.obj("code", coupon[0], "expired_at", coupon[1]));
    }

    /** POST f_users (guid): the friend-invite coupon of a shop member, one per member. */
    private static void inviteCoupon(HttpExchange ex) throws IOException {
        if (user(ex) == null) {
            return;
        }
        String guid = LocalServer.form(ex).getOrDefault("guid", "");
        if (guid.isEmpty()) {
            error(ex, 422, "会員情報を取得できませんでした。");
            return;
        }
        String code = INVITE_COUPONS.computeIfAbsent(guid, k -> "F" + newNumber(7));
        LocalServer.sendJson(ex, 201, LocalServer.obj("result", true, "coupon_code", code));
    }

    /** GET multi_print/accounts/usable_account: an account with room for another print number. */
    private static void usableAccount(HttpExchange ex) throws IOException {
        ZonedDateTime now = ZonedDateTime.now(LocalServer.JST);
        Account usable = null;
        for (Account a : ACCOUNTS) {
            a.printExpiries.removeIf(t -> t.isBefore(now));
            if (usable == null && a.printExpiries.size() < PRINTS_PER_ACCOUNT) {
                usable = a;
            }
        }
        if (usable == null) {
            usable = new Account();
            usable.id = 1001 + ACCOUNTS.size();
            ACCOUNTS.add(usable);
        }
        LocalServer.sendJson(ex, 200, LocalServer.obj("multi_print_account_id", usable.id));
    }

    /** POST multi_print/orders: a print number for an image the local S3 holds. */
    private static void printOrder(HttpExchange ex) throws IOException {
        Map<String, String> form = LocalServer.form(ex);
        int accountId = LocalServer.num(form.get("multi_print_account_id"));
        Account account = null;
        for (Account a : ACCOUNTS) {
            if (a.id == accountId) {
                account = a;
            }
        }
        String imageUrl = form.getOrDefault("print_image_url", "");
        Path image = S3Store.objectFile(imageUrl);
        if (account == null || account.printExpiries.size() >= PRINTS_PER_ACCOUNT) {
            error(ex, 422, "プリント用アカウントが使用できません。");
        } else if (form.getOrDefault("template_id", "").isEmpty()) {
            error(ex, 422, "template_id を指定してください。");
        } else if (image == null || !Files.isRegularFile(image)) {
            error(ex, 422, "印刷する画像が見つかりません。");
        } else {
            ZonedDateTime expiry = ZonedDateTime.now(LocalServer.JST).plusDays(PRINT_DAYS).withHour(23).withMinute(59);
            account.printExpiries.add(expiry);
            LocalServer.sendJson(ex, 201, LocalServer.obj("print_number", newNumber(8), "expired_at", MINUTES.format(expiry)));
        }
    }

    private static boolean addressEntries(HttpExchange ex, String method, String[] seg) throws IOException {
        User user = user(ex);
        if (user == null) {
            return true;
        }
        if (seg.length == 1 && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Entry e : ENTRIES.values()) {
                if (e.user == user && e.number != null) {
                    list.add(0, LocalServer.obj("id", e.id, "count", e.count, "number", e.number, "state", 1,
                            "accepted_at", MINUTES.format(e.acceptedAt), "state_description", "受付済み"));
                }
            }
            LocalServer.sendJson(ex, 200, LocalServer.obj("address_entries", list));
            return true;
        }
        if (seg.length == 1 && method.equals("POST")) {
            Entry e = new Entry();
            e.id = ENTRIES.size() + 1;
            e.user = user;
            ENTRIES.put(e.id, e);
            LocalServer.sendJson(ex, 201, LocalServer.obj("id", String.valueOf(e.id), "result", true));
            return true;
        }
        Entry e = seg[1].matches("\\d+") ? ENTRIES.get(Integer.valueOf(seg[1])) : null;
        if (e == null || e.user != user) {
            error(ex, 404, "申し込みが見つかりません。");
            return true;
        }
        String action = seg.length == 3 ? seg[2] : "";
        if (seg.length == 2 && method.equals("PATCH")) {
            sendCode(ex, e, LocalServer.form(ex).getOrDefault("email", ""));
        } else if (method.equals("PATCH") && action.equals("email_authentication")) {
            String number = LocalServer.form(ex).getOrDefault("number", "");
            if (e.code == null || !e.code.equals(number)) {
                error(ex, 422, "認証番号が正しくありません。");
                return true;
            }
            e.authenticated = true;
            ok(ex, 200, e);
        } else if (method.equals("POST") && action.equals("address_entry_images")) {
            uploadImage(ex, e);
        } else if (method.equals("PATCH") && action.equals("accept")) {
            if (!e.authenticated) {
                error(ex, 403, "メールアドレスの認証が済んでいません。");
            } else if (e.count == 0) {
                error(ex, 422, "画像がアップロードされていません。");
            } else {
                if (e.number == null) {
                    e.number = newNumber(8);
                    e.acceptedAt = ZonedDateTime.now(LocalServer.JST);
                }
                LocalServer.sendJson(ex, 200, LocalServer.obj("id", String.valueOf(e.id), "result", true, "number", e.number));
            }
        } else {
            return false;
        }
        return true;
    }

    private static void ok(HttpExchange ex, int code, Entry e) throws IOException {
        LocalServer.sendJson(ex, code, LocalServer.obj("id", String.valueOf(e.id), "result", true));
    }

    /** PATCH address_entries/{id} (email): keeps the address and mails it a 6-digit number. */
    private static void sendCode(HttpExchange ex, Entry e, String email) throws IOException {
        if (e.number != null) {
            error(ex, 422, "この申し込みは受付済みです。");
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(ex, 422, "メールアドレスが正しくありません。");
            return;
        }
        e.email = email;
        e.code = LocalServer.randomDigits(6);
        e.authenticated = false;
        Path mail = LocalServer.WORK.resolve("local-mail").resolve("entry" + e.id + "-" + System.currentTimeMillis() + ".txt");
        Files.createDirectories(mail.getParent());
        Files.write(mail, ("To: " + email + "\nSubject: 認証番号のお知らせ\n\n認証番号: " + e.code + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("[localserver] mail to " + email + ": authentication number " + e.code + " (entry " + e.id + ", " + mail + ")");
        ok(ex, 200, e);
    }

    /** POST address_entries/{id}/address_entry_images (multipart part "image"). */
    private static void uploadImage(HttpExchange ex, Entry e) throws IOException {
        if (!e.authenticated) {
            error(ex, 403, "メールアドレスの認証が済んでいません。");
            return;
        }
        if (e.number != null) {
            error(ex, 422, "この申し込みは受付済みです。");
            return;
        }
        Object[] part = multipartPart(ex.getRequestHeaders().getFirst("Content-Type"), LocalServer.body(ex), "image");
        if (part == null || ((byte[]) part[1]).length == 0) {
            error(ex, 422, "画像がありません。");
            return;
        }
        e.count++;
        String name = ((String) part[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = LocalServer.WORK.resolve("local-address").resolve(String.valueOf(e.id)).resolve(e.count + "-" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, (byte[]) part[1]);
        ok(ex, 201, e);
    }

    /** The named part of a multipart/form-data body as {filename, bytes}, or null. */
    private static Object[] multipartPart(String contentType, byte[] body, String name) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (n.find() && n.group(1).equals(name)) {
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                return new Object[]{f.find() ? f.group(1) : name, Arrays.copyOfRange(body, headersEnd + 4, next - 2)};
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** GET api/search?zipcode=: zipcloud's answer shape from the rows of zip.csv. */
    static boolean handleZip(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/search")) {
            return false;
        }
        String zip = LocalServer.query(ex).getOrDefault("zipcode", "").replace("-", "");
        if (zip.isEmpty()) {
            LocalServer.sendJson(ex, 200, LocalServer.obj("message", "必須パラメータが指定されていません。", "results", null, "status", 400));
            return true;
        }
        if (!zip.matches("\\d{7}")) {
            LocalServer.sendJson(ex, 200, LocalServer.obj("message", "パラメータ「郵便番号」の桁数が不正です。", "results", null, "status", 400));
            return true;
        }
        List<Object> results = new ArrayList<>();
        // zip.csv: zipcode, prefcode, address1, address2, address3, kana1, kana2, kana3
        for (String[] row : LocalServer.csv("zip.csv")) {
            if (row[0].equals(zip)) {
                results.add(LocalServer.obj("address1", row[2], "address2", row[3], "address3", row[4],
                        "kana1", row[5], "kana2", row[6], "kana3", row[7], "prefcode", row[1], "zipcode", row[0]));
            }
        }
        LocalServer.sendJson(ex, 200, LocalServer.obj("message", null, "results", results.isEmpty() ? null : results, "status", 200));
        return true;
    }
}
