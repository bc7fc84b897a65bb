// Stand-in for the media store (path-style S3 objects with ACLs) and the Cognito identity service the AWS client signs in with.
package io.ralvovik.sdk.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Objects are kept in memory under "bucket/key". A GET without AWS signature needs a grant to
 * AllUsers in the object's ACL; a one-segment path is looked up in the media bucket.
 */
class MediaStore {
    private static final String ALL_USERS = "http://acs.amazonaws.com/groups/global/AllUsers";
    private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|^AWS )([^/:\\s]+)");
    private static final String ACL_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Owner><ID>%1$s</ID><DisplayName>%1$s</DisplayName></Owner>"
            + "<AccessControlList><Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">"
            + "<ID>%1$s</ID><DisplayName>%1$s</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant></AccessControlList></AccessControlPolicy>";

    private static class StoredObject {
        byte[] bytes;
        String contentType;
        String acl;
    }

    private final JsonNode identityPools;
    private final String mediaBucket;
    private final byte[] placeholderImage;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    MediaStore(JsonNode apps, File placeholderImage) throws IOException {
        identityPools = apps.path("identity_pools");
        mediaBucket = apps.path("media_bucket").asText();
        try (InputStream inputStream = new FileInputStream(placeholderImage)) {
            this.placeholderImage = BackendServer.readAll(inputStream);
        }
    }

    /**
     * Cognito GetId for a known pool, and GetCredentialsForIdentity with credentials valid for an
     * hour.
     */
    void identity(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = BackendServer.MAPPER.readTree(exchange.getRequestBody());
        ObjectNode answer = BackendServer.MAPPER.createObjectNode();
        int status = 200;
        boolean knownPool = false;
        for (JsonNode pool : identityPools) {
            knownPool |= pool.asText().equals(request.path("IdentityPoolId").asText());
        }
        if (target.endsWith(".GetId") && knownPool) {
            answer.put("IdentityId", "local:" + UUID.randomUUID());
        } else if (target.endsWith(".GetCredentialsForIdentity") && request.hasNonNull("IdentityId")) {
            answer.put("IdentityId", request.path("IdentityId").asText());
            ObjectNode credentials = answer.putObject("Credentials");
            credentials.put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            credentials.put("SecretKey", UUID.randomUUID().toString());
            credentials.put("SessionToken", UUID.randomUUID().toString());
            credentials.put("Expiration", System.currentTimeMillis() / 1000 + 3600);
        } else {
            status = 400;
            answer.put("__type", "ResourceNotFoundException").put("message", "unknown identity pool or call " + target);
        }
        BackendServer.send(exchange, status, "application/x-amz-json-1.1", BackendServer.MAPPER.writeValueAsBytes(answer));
    }

    void object(HttpExchange exchange, String method, String key, String authorization) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        boolean acl = query != null && query.startsWith("acl");
        StoredObject object = objects.get(key);
        if (object == null && key.indexOf('/') < 0) {
            object = objects.get(mediaBucket + "/" + key);
        }
        if ("PUT".equals(method) && !acl) {
            Matcher matcher = ACCESS_KEY.matcher(authorization == null ? "" : authorization);
            object = new StoredObject();
            object.bytes = body(exchange);
            object.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // An x-amz-acl header is ignored and a new object always gets the owner-only policy,
            // whereas S3 applies a canned ACL sent with the upload.
            object.acl = String.format(ACL_XML, matcher.find() ? matcher.group(1) : "anonymous");
            objects.put(key, object);
            exchange.getResponseHeaders().set("ETag", etag(object.bytes));
            BackendServer.send(exchange, 200, null, new byte[0]);
        } else if (object == null && "GET".equals(method) && key.endsWith(".png")) {
            BackendServer.send(exchange, 200, "image/png", placeholderImage);
        } else if (object == null) {
            BackendServer.send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes("UTF-8"));
        } else if (acl && "PUT".equals(method)) {
            // The body is kept verbatim and unparsed, so a canned x-amz-acl header without a body
            // leaves an empty policy, whereas S3 applies the canned ACL.
            object.acl = new String(body(exchange), "UTF-8");
            BackendServer.send(exchange, 200, null, new byte[0]);
        } else if (acl) {
            BackendServer.send(exchange, 200, "application/xml", object.acl.getBytes("UTF-8"));
        } else if (authorization == null && !object.acl.contains(ALL_USERS)) {
            BackendServer.send(exchange, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>".getBytes("UTF-8"));
        } else {
            exchange.getResponseHeaders().set("ETag", etag(object.bytes));
            BackendServer.send(exchange, 200, object.contentType, object.bytes);
        }
    }

    /**
     * The request body, with the aws-chunked framing of a streaming-signed upload removed.
     */
    private static byte[] body(HttpExchange exchange) throws IOException {
        byte[] raw = BackendServer.readAll(exchange.getRequestBody());
        if (!"STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (true) {
            int lineEnd = position;
            while (raw[lineEnd] != '\r') {
                lineEnd++;
            }
            String chunkHeader = new String(raw, position, lineEnd - position, "US-ASCII");
            int size = Integer.parseInt(chunkHeader.split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(raw, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    private static String etag(byte[] bytes) {
        try {
            return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
