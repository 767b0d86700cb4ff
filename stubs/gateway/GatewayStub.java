// Stand-in for the payment gateway, a billing service that can't be had here. It answers the SDK's
// three calls in JSON, holds its orders in memory and serves the pay types' icons and the bank's
// web page. Run it by hand from the project folder: java stubs/gateway/GatewayStub.java [port]
// The tests start it in-process on the port that the SDK's default setting names.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GatewayStub {
    public static final int PORT = 8765;

    /** Each pay type: code, name, restriction, checkInstall, packageName, payInfo before the trxid. */
    private static final String[][] PAY_TYPES = {
        {"alipay", "支付宝", "", "", "", "out_trade_no="},
        {"applink", "示例钱包", "", "1", "com.example.wallet", "examplewallet://pay?trxid="},
        {"0103", "农业银行", "", "", "", "{host}bank?trxid="},
        {"hwpay", "华为钱包", "HUAWEI,HONOR", "", "", "hwwallet://pay?trxid="},
    };

    private final HttpServer server;
    private final Map<String, String> orderStatus = new ConcurrentHashMap<>();
    private final AtomicLong lastTrxId = new AtomicLong(1000);

    private GatewayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GatewayStub start(int port) throws IOException {
        return new GatewayStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an order paid: its status turns from "2000" to "0000". */
    public void markPaid(String trxId) {
        orderStatus.replace(trxId, "0000");
    }

    public int orderCount() {
        return orderStatus.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                + "&" + exchange.getRequestURI().getRawQuery());
        String type = "application/json; charset=utf-8";
        String text = null;
        int status = 200;
        if (path.equals("/payTypes")) {
            String missing = missing(form, "cusid", "appid");
            status = missing == null ? 200 : 400;
            text = missing == null ? payTypes(host) : json("errMsg", "缺少 " + missing);
        } else if (path.equals("/createOrder")) {
            text = createOrder(form, host);
        } else if (path.equals("/queryOrder")) {
            String trxStatus = orderStatus.get(String.valueOf(form.get("trxid")));
            text = trxStatus == null ? json("trxStatus", "3999", "errMsg", "订单不存在") : json("trxId", form.get("trxid"),
                    "trxStatus", trxStatus, "errMsg", trxStatus.equals("0000") ? "交易成功" : "交易未支付");
        } else if (path.equals("/bank")) {
            type = "text/html; charset=utf-8";
            text = "<html><body><a href=\"bankabc://pay?tokenID=ABC" + form.get("trxid") + "\">打开农业银行</a></body></html>";
        } else if (!path.startsWith("/icons/")) {
            status = 404;
            text = json("errMsg", "没有 " + path);
        }
        byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(Paths.get("stubs/gateway/icons").resolve(Paths.get(path).getFileName()));
        exchange.getResponseHeaders().set("Content-Type", text != null ? type : "image/png");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String payTypes(String host) {
        StringBuilder list = new StringBuilder();
        for (String[] payType : PAY_TYPES) {
            list.append(list.length() == 0 ? "" : ",").append(json("code", payType[0], "name", payType[1],
                    "restriction", payType[2], "checkInstall", payType[3], "packageName", payType[4],
                    "iconUrl", host + "icons/" + payType[0] + ".png"));
        }
        return "{\"title\":\"请选择支付方式\",\"payTypes\":[" + list + "]}";
    }

    private String createOrder(Map<String, String> form, String host) {
        String missing = missing(form, "cusid", "appid", "reqsn", "trxamt", "paytype");
        if (missing != null) {
            return json("trxStatus", "3999", "errMsg", "缺少 " + missing);
        }
        if (!form.get("trxamt").matches("[1-9][0-9]*")) {
            return json("trxStatus", "3999", "errMsg", "trxamt 须为以分计的正整数");
        }
        for (String[] payType : PAY_TYPES) {
            if (payType[0].equals(form.get("paytype"))) {
                String trxId = String.valueOf(lastTrxId.incrementAndGet());
                orderStatus.put(trxId, "2000");
                return json("trxStatus", "0000", "trxId", trxId, "payInfo", payType[5].replace("{host}", host) + trxId);
            }
        }
        return json("trxStatus", "3999", "errMsg", "未知的支付方式 " + form.get("paytype"));
    }

    private static String missing(Map<String, String> form, String... names) {
        for (String name : names) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A JSON object of the given keys and string values. */
    private static String json(String... keysAndValues) {
        StringBuilder object = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.append(i == 0 ? "\"" : ",\"").append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return object.append('}').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Gateway stand-in listening on http://localhost:" + port + "/");
    }
}
