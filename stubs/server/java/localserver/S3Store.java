/*
 * Local stand-in for Amazon S3 as the app reaches it: the AWS Android SDK's client set to region
 * ap-northeast-1 (path-style requests to s3.ap-northeast-1.amazonaws.com, since the app's
 * "bucket/prefix" names are not DNS names) and the public https://s3-ap-northeast-1.amazonaws.com/
 * and https://<bucket>.s3.amazonaws.com/ URLs the app builds. GET, HEAD and PUT of objects kept as
 * files under target/local-s3/<bucket>/<key>, seeded on start from stubs/server/data/s3/.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class S3Store {

    /** Path-style endpoints; "<bucket>.<endpoint>" is the virtual-hosted style. */
    static final List<String> ENDPOINTS = List.of(
            "s3.amazonaws.com", "s3.ap-northeast-1.amazonaws.com", "s3-ap-northeast-1.amazonaws.com");
    /**
     * Access key ids the local S3 accepts (the key material stubs/native/yearcard.c hands to S3Util): the reading client's key id
     * (S3Util.getAccessKeyId) and the uploading client's, which OrderCardLoader takes from
     * S3Util.getBucketName. The signature is not checked.
     */
    static final Set<String> ACCESS_KEY_IDS = Set.of("AKIALOCALSTANDIN0001", "yearcard-local-bucket");

    static final Path ROOT = LocalServer.WORK.resolve("local-s3");

    /** While set (LocalServer.setS3Stopped), every S3 request is answered 503, as by a service that is down. */
    static volatile boolean stopped;

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/|^AWS ([^:\\s]+):");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private S3Store() {
    }

    static boolean serves(String host) {
        for (String endpoint : ENDPOINTS) {
            if (host.equals(endpoint) || host.endsWith("." + endpoint)) {
                return true;
            }
        }
        return false;
    }

    /** Copies seed objects that are missing or older in the run-time folder, keeping their times. */
    static void seed() throws IOException {
        Path seed = LocalServer.DATA.resolve("s3");
        Files.createDirectories(ROOT);
        if (!Files.isDirectory(seed)) {
            return;
        }
        try (Stream<Path> files = Files.walk(seed)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(from) || from.getFileName().toString().equals(".keep")) {
                    continue;
                }
                Path to = ROOT.resolve(seed.relativize(from).toString());
                if (!Files.exists(to) || Files.getLastModifiedTime(to).compareTo(Files.getLastModifiedTime(from)) < 0) {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * The file of the object an S3 URL (either style) names, or null when the URL is not an S3
     * URL of this store. The file need not exist.
     */
    static Path objectFile(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return serves(host) ? file(host, uri.getPath()) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Maps host and decoded path to ROOT/<bucket>/<key>; null for a bucket without a key. */
    private static Path file(String host, String path) {
        String bucketAndKey = path == null ? "" : path.replaceFirst("^/+", "");
        if (!ENDPOINTS.contains(host)) {
            for (String endpoint : ENDPOINTS) {
                if (host.endsWith("." + endpoint)) {
                    bucketAndKey = host.substring(0, host.length() - endpoint.length() - 1) + "/" + bucketAndKey;
                    break;
                }
            }
        }
        int slash = bucketAndKey.indexOf('/');
        if (slash <= 0 || slash == bucketAndKey.length() - 1) {
            return null;
        }
        Path file = ROOT.resolve(bucketAndKey).normalize();
        return file.startsWith(ROOT.normalize()) ? file : null;
    }

    static boolean handle(HttpExchange ex, String host) throws IOException {
        String method = ex.getRequestMethod();
        String accessKeyId = accessKeyId(ex);
        Path file = file(host, ex.getRequestURI().getPath());
        if (stopped) {
            error(ex, 503, "ServiceUnavailable", "Service is unable to handle request.");
        } else if (accessKeyId != null && !ACCESS_KEY_IDS.contains(accessKeyId)) {
            error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        } else if (file == null) {
            error(ex, 400, "InvalidRequest", "Only objects are served here: GET, HEAD or PUT /<bucket>/<key>.");
        } else if (method.equals("GET") || method.equals("HEAD")) {
            if (!Files.isRegularFile(file)) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return true;
            }
            byte[] data = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
            LocalServer.send(ex, 200, LocalServer.contentType(file.getFileName().toString()), data);
        } else if (method.equals("PUT")) {
            if (accessKeyId == null) {
                error(ex, 403, "AccessDenied", "Access Denied");
                return true;
            }
            byte[] data = LocalServer.body(ex);
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                data = decodeAwsChunked(data);
            }
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), ".put", ".tmp");
            Files.write(tmp, data);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
            LocalServer.send(ex, 200, null, new byte[0]);
        } else {
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
        return true;
    }

    /** The access key id from a signed request (header or presigned query), or null if unsigned. */
    private static String accessKeyId(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Matcher m = CREDENTIAL.matcher(auth);
            return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
        }
        String q = LocalServer.query(ex).getOrDefault("X-Amz-Credential", LocalServer.query(ex).get("AWSAccessKeyId"));
        return q == null ? null : q.split("/")[0];
    }

    /** Undoes the SDK's aws-chunked body: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" ... "0;...". */
    private static byte[] decodeAwsChunked(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int eol = i;
            while (eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n')) {
                eol++;
            }
            String head = new String(b, i, eol - i, StandardCharsets.ISO_8859_1);
            int semi = head.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? head : head.substring(0, semi)).trim(), 16);
            i = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(b, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int code, String errorCode, String message) throws IOException {
        String requestId = LocalServer.randomHex(8).toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().set("x-amz-request-id", requestId);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + errorCode + "</Code><Message>"
                + message + "</Message><Resource>" + ex.getRequestURI().getRawPath().replace("&", "&amp;").replace("<", "&lt;")
                + "</Resource><RequestId>" + requestId + "</RequestId></Error>";
        LocalServer.send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
