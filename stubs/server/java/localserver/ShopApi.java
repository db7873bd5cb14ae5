/*
 * Local stand-in for the card shop's order API (the app's ApiService, base
 * https://m.cardshop.example/V4/) and for the shop's order page that the EntranceUrl opens.
 * Sessions, orders and members live in memory for the run; articles (price, ship fee, lead days)
 * come from stubs/server/data/articles.csv; order images must be objects held by the local S3.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ShopApi {

    static final String HOST = "m.cardshop.example";
    private static final String ENTRANCE = "https://" + HOST + "/V4/Order/Entrance?Session=";
    /** A session from api/Entry must be used for an order within this time. */
    private static final long SESSION_MILLIS = 30 * 60 * 1000L;
    /** A placed order stays "accepted" this long before it is "in production". */
    private static final long ACCEPT_MILLIS = 60 * 60 * 1000L;
    private static final DateTimeFormatter INFO_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd (E)", Locale.US);

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> MEMBERS = new ConcurrentHashMap<>();

    private static class Session {
        String appId;
        long created;
        Map<String, Object> order;
        Map<String, Object> article;
        String completeUrl;
        long placedAt;
        int quantity;
        String trackingNo;
    }

    private ShopApi() {
    }

    static boolean handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/V4/")) {
            return false;
        }
        String p = path.substring(4);
        if (method.equals("GET") && p.startsWith("api/Entry/")) {
            entry(ex, p.substring("api/Entry/".length()));
        } else if (method.equals("GET") && p.equals("api/memberID")) {
            memberId(ex);
        } else if (method.equals("POST") && p.equals("api/SendOrder")) {
            sendOrder(ex);
        } else if (method.equals("GET") && p.startsWith("api/OrderStatus/")) {
            orderStatus(ex, p.substring("api/OrderStatus/".length()));
        } else if (method.equals("GET") && p.startsWith("api/OrderInfo/")) {
            orderInfo(ex, p.substring("api/OrderInfo/".length()));
        } else if (method.equals("POST") && p.equals("api/OrderShipDate")) {
            orderShipDate(ex);
        } else if (p.equals("Order/Entrance")) {
            entrance(ex);
        } else {
            return false;
        }
        return true;
    }

    private static void result(HttpExchange ex, int code, String message, Object data) throws IOException {
        LocalServer.sendJson(ex, 200, LocalServer.obj("Data", data, "Result", LocalServer.obj("Code", code, "Message", message)));
    }

    /** GET api/Entry/{appid}: opens an order session for a numeric app (ASP) id. */
    private static void entry(HttpExchange ex, String appId) throws IOException {
        if (!appId.matches("\\d+")) {
            result(ex, 109, "Unknown app id: " + appId, null);
            return;
        }
        Session s = new Session();
        s.appId = appId;
        s.created = System.currentTimeMillis();
        String id = LocalServer.randomHex(16);
        SESSIONS.put(id, s);
        result(ex, 0, "", LocalServer.obj("Session", id));
    }

    /** GET api/memberID: the member GUID of the login in the ".ASPXAUTH" cookie. */
    private static void memberId(HttpExchange ex) throws IOException {
        String login = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(".ASPXAUTH") && !kv[1].isEmpty()) {
                    login = kv[1];
                }
            }
        }
        if (login == null) {
            LocalServer.sendJson(ex, 200, LocalServer.obj("Result", LocalServer.obj("Code", 101, "Value", null)));
            return;
        }
        String guid = MEMBERS.computeIfAbsent(login, k -> java.util.UUID.randomUUID().toString());
        LocalServer.sendJson(ex, 200, LocalServer.obj("Result", LocalServer.obj("Code", 0, "Value", guid)));
    }

    /** POST api/SendOrder: checks the session, articles and images, keeps the order, returns its page. */
    @SuppressWarnings("unchecked")
    private static void sendOrder(HttpExchange ex) throws IOException {
        Map<String, Object> order = (Map<String, Object>) LocalServer.parseJson(new String(LocalServer.body(ex), StandardCharsets.UTF_8));
        String id = (String) order.get("Session");
        Session s = id == null ? null : SESSIONS.get(id);
        if (s == null) {
            result(ex, 101, "Unknown session", null);
            return;
        }
        synchronized (s) {
            if (s.order != null) {
                result(ex, 103, "This session already holds an order", LocalServer.obj("EntranceUrl", ENTRANCE + id));
                return;
            }
            if (System.currentTimeMillis() - s.created > SESSION_MILLIS) {
                result(ex, 102, "The session has expired", null);
                return;
            }
            List<Object> articles = (List<Object>) order.get("Articles");
            String completeUrl = (String) order.get("OrderCompleteUrl");
            if (articles == null || articles.isEmpty() || completeUrl == null || completeUrl.isEmpty()) {
                result(ex, 300, "Articles and OrderCompleteUrl are required", null);
                return;
            }
            for (Object a : articles) {
                Map<String, Object> article = (Map<String, Object>) a;
                if (article(LocalServer.num(article.get("ArticleID"))) == null) {
                    result(ex, 300, "Unknown ArticleID " + article.get("ArticleID"), null);
                    return;
                }
                List<Object> files = (List<Object>) article.get("Files");
                if (files == null || files.isEmpty()) {
                    result(ex, 300, "An article needs an image", null);
                    return;
                }
                for (Object f : files) {
                    Map<String, Object> file = (Map<String, Object>) f;
                    int code = checkImage((String) file.get("OrgType"), (String) file.get("OrgUrl"));
                    if (code != 0) {
                        result(ex, code, code == 201 ? "Image not found: " + file.get("OrgUrl")
                                : code == 202 ? "Unsupported image type: " + file.get("OrgType")
                                : "Broken image: " + file.get("OrgUrl"), null);
                        return;
                    }
                }
            }
            s.order = order;
            s.article = (Map<String, Object>) articles.get(0);
            s.completeUrl = completeUrl;
        }
        result(ex, 0, "", LocalServer.obj("EntranceUrl", ENTRANCE + id));
    }

    /** 0 when the URL names an image the local S3 holds and its bytes are of the given type. */
    private static int checkImage(String type, String url) throws IOException {
        byte[] magic;
        if ("image/jpeg".equals(type)) {
            magic = new byte[]{(byte) 0xFF, (byte) 0xD8};
        } else if ("image/png".equals(type)) {
            magic = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
        } else {
            return 202;
        }
        Path file = url == null ? null : S3Store.objectFile(url);
        if (file == null || !Files.isRegularFile(file)) {
            return 201;
        }
        byte[] head = new byte[magic.length];
        try (InputStream in = Files.newInputStream(file)) {
            if (in.readNBytes(head, 0, head.length) < head.length) {
                return 203;
            }
        }
        return java.util.Arrays.equals(head, magic) ? 0 : 203;
    }

    /** articles.csv row: ArticleID, name, unit price, ship fee, lead days to shipping. */
    private static String[] article(int articleId) throws IOException {
        for (String[] row : LocalServer.csv("articles.csv")) {
            if (row[0].trim().equals(String.valueOf(articleId))) {
                return row;
            }
        }
        return null;
    }

    private static LocalDate shipDate(LocalDate orderDate, String[] article) {
        return orderDate.plusDays(Integer.parseInt(article[4].trim()));
    }

    /** The placed order of a session, or null after sending the error result. */
    private static Session placed(HttpExchange ex, String id) throws IOException {
        Session s = SESSIONS.get(id);
        if (s == null || s.placedAt == 0) {
            result(ex, 101, s == null ? "Unknown session" : "No order has been placed in this session", null);
            return null;
        }
        return s;
    }

    /** 0 accepted, 1 in production, 2 shipped (from the order time and the article's lead days). */
    private static int status(Session s) throws IOException {
        long now = System.currentTimeMillis();
        if (now < s.placedAt + ACCEPT_MILLIS) {
            return 0;
        }
        LocalDate ship = shipDate(Instant.ofEpochMilli(s.placedAt).atZone(LocalServer.JST).toLocalDate(),
                article(LocalServer.num(s.article.get("ArticleID"))));
        return LocalDate.now(LocalServer.JST).isBefore(ship) ? 1 : 2;
    }

    /** GET api/OrderStatus/{session}. */
    private static void orderStatus(HttpExchange ex, String id) throws IOException {
        Session s = placed(ex, id);
        if (s != null) {
            result(ex, 0, "", LocalServer.obj("OrderStatus", status(s)));
        }
    }

    /** GET api/OrderInfo/{session}: the placed order; ship and delivery data once shipped. */
    private static void orderInfo(HttpExchange ex, String id) throws IOException {
        Session s = placed(ex, id);
        if (s == null) {
            return;
        }
        String[] article = article(LocalServer.num(s.article.get("ArticleID")));
        int printTotal = Integer.parseInt(article[2].trim()) * s.quantity;
        int shipFee = Integer.parseInt(article[3].trim());
        List<Object> articles = new ArrayList<>();
        articles.add(LocalServer.obj("ArticleID", LocalServer.num(s.article.get("ArticleID")),
                "FTag1", s.article.get("fTag1"), "FTag2", s.article.get("fTag2"), "FTag3", s.article.get("fTag3"),
                "PrintTotal", printTotal, "Quantity", s.quantity));
        Map<String, Object> data = LocalServer.obj("Articles", articles, "CouponID", null, "DeliveryDate", null,
                "PaymentFee", 0, "ShipDate", null, "ShipDeliveryNo", null, "ShipFee", shipFee, "Total", printTotal + shipFee);
        if (status(s) == 2) {
            LocalDate ship = shipDate(Instant.ofEpochMilli(s.placedAt).atZone(LocalServer.JST).toLocalDate(), article);
            data.put("ShipDate", INFO_DATE.format(ship));
            data.put("DeliveryDate", INFO_DATE.format(ship.plusDays(2)));
            synchronized (s) {
                if (s.trackingNo == null) {
                    s.trackingNo = LocalServer.randomDigits(12);
                }
            }
            data.put("ShipDeliveryNo", s.trackingNo);
        }
        result(ex, 0, "", data);
    }

    /** POST api/OrderShipDate: the estimated ship date of an article ordered on OrderDate. */
    @SuppressWarnings("unchecked")
    private static void orderShipDate(HttpExchange ex) throws IOException {
        Map<String, Object> req = (Map<String, Object>) LocalServer.parseJson(new String(LocalServer.body(ex), StandardCharsets.UTF_8));
        String[] article = article(LocalServer.num(req.get("ArticleID")));
        LocalDate orderDate;
        try {
            orderDate = LocalDate.parse(String.valueOf(req.get("OrderDate")));
        } catch (DateTimeParseException e) {
            orderDate = null;
        }
        if (article == null || orderDate == null) {
            result(ex, 300, "ArticleID and OrderDate (yyyy-MM-dd) are required", null);
            return;
        }
        result(ex, 0, "", LocalServer.obj("OptionInfo", "", "OrderShipDate", shipDate(orderDate, article) + "T00:00:00"));
    }

    /**
     * GET Order/Entrance?Session=: the order page (quantity and confirm). POST places the order
     * and redirects to the order's OrderCompleteUrl.
     */
    @SuppressWarnings("unchecked")
    private static void entrance(HttpExchange ex) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> params = post ? LocalServer.form(ex) : LocalServer.query(ex);
        String id = params.getOrDefault("Session", "");
        Session s = SESSIONS.get(id);
        if (s == null || s.order == null) {
            page(ex, 404, "<p>No order for this session.</p>");
            return;
        }
        String[] article = article(LocalServer.num(s.article.get("ArticleID")));
        synchronized (s) {
            if (post && s.placedAt == 0) {
                int quantity = LocalServer.num(params.get("Quantity"));
                if (quantity < 1 || quantity > 999) {
                    page(ex, 400, "<p>Quantity must be 1 to 999.</p>");
                    return;
                }
                s.quantity = quantity;
                s.placedAt = System.currentTimeMillis();
            }
        }
        if (post) {
            ex.getResponseHeaders().set("Location", s.completeUrl);
            LocalServer.send(ex, 303, null, new byte[0]);
            return;
        }
        if (s.placedAt != 0) {
            page(ex, 200, "<p>Ordered: " + esc(article[1]) + " &times; " + s.quantity + "</p><p><a href=\""
                    + esc(s.completeUrl) + "\">Back to the app</a></p>");
            return;
        }
        List<Object> files = (List<Object>) s.article.get("Files");
        String image = (String) ((Map<String, Object>) files.get(0)).get("OrgUrl");
        int quantity = Math.max(1, LocalServer.num(s.article.get("Quantity")));
        page(ex, 200, "<p>" + esc(article[1]) + " (" + article[2].trim() + " yen each, shipping " + article[3].trim()
                + " yen)</p><p><img src=\"" + esc(image) + "\" style=\"max-width:100%\"></p>"
                + "<form method=\"post\" action=\"/V4/Order/Entrance\"><input type=\"hidden\" name=\"Session\" value=\""
                + esc(id) + "\">Quantity <input name=\"Quantity\" type=\"number\" min=\"1\" max=\"999\" value=\"" + quantity
                + "\"> <button type=\"submit\">Order</button></form>");
    }

    private static void page(HttpExchange ex, int code, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Order</title></head><body>" + body + "</body></html>";
        LocalServer.send(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
