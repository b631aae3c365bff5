// Stand-in for the web app's update server, which is outside this project. Plain JDK, on 127.0.0.1 only:
//   java stubs/UpdateServer.java PORT VERSION ZIP     (from the project's root)
// GET <any path>           -> the signed manifest of VERSION: {"ok":true,"version","sha256","sig","sig_alg"},
//                             signed with stubs/update_private.pk8.b64 (the app holds its public half)
// GET <any path>?zip=V     -> the ZIP's bytes when V is VERSION, else 404
// The tests start it in-process with UpdateServer.start(0, version, zipBytes).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public class UpdateServer {

  public static HttpServer start(int port, String version, byte[] zip) throws Exception {
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(privateKey());
    signer.update(("sha256=" + sha + "\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8));
    String sig = Base64.getEncoder().encodeToString(signer.sign());
    byte[] manifest = ("{\"ok\":true,\"version\":\"" + version + "\",\"sha256\":\"" + sha + "\",\"sig\":\"" + sig
        + "\",\"sig_alg\":\"RSA-SHA256\"}").getBytes(StandardCharsets.UTF_8);

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String wanted = zipParam(exchange.getRequestURI().getRawQuery());
      if (wanted == null) {
        reply(exchange, 200, "application/json", manifest);
      } else if (wanted.equals(version)) {
        reply(exchange, 200, "application/zip", zip);
      } else {
        reply(exchange, 404, "text/plain", ("versão " + wanted + " não encontrada").getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    return server;
  }

  private static String zipParam(String query) {
    if (query == null) return null;
    for (String pair : query.split("&")) {
      if (pair.startsWith("zip=")) return java.net.URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
    }
    return null;
  }

  private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static PrivateKey privateKey() throws Exception {
    String b64 = Files.readString(Path.of("stubs", "update_private.pk8.b64")).trim();
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Path.of(args[2])));
    System.out.println("Update server: http://127.0.0.1:" + args[0] + "/manifest serves version " + args[1]);
  }
}
