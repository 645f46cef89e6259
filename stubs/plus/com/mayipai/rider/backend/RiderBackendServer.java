package plus.com.mayipai.rider.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替代品：骑手后台的批量定位上报接口（真实后台无法获得）。
 * 在本机回环地址的空闲端口上接收 doPost 发出的表单 POST，
 * 解析 token 与 points[i][longitude] / points[i][latitude]，保存收到的内容供调用方读取；
 * 有点位时回 200 和点数，没有点位时回 400。
 */
public class RiderBackendServer {

    private static final Pattern POINT_KEY = Pattern.compile("points\\[(\\d+)]\\[(longitude|latitude)]");

    /** 一次上报请求 */
    public static class Report {
        public final String token;
        /** 每个点为 {longitude, latitude} */
        public final List<double[]> points;

        Report(String token, List<double[]> points) {
            this.token = token;
            this.points = points;
        }
    }

    private final HttpServer server;
    private final List<Report> reports = new ArrayList<>();

    public RiderBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Report report = parse(body);
            int status;
            String answer;
            if (!"POST".equals(exchange.getRequestMethod()) || report.points.isEmpty()) {
                status = 400;
                answer = "{\"code\":400,\"msg\":\"no point\"}";
            } else {
                synchronized (reports) {
                    reports.add(report);
                }
                status = 200;
                answer = "{\"code\":0,\"count\":" + report.points.size() + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static Report parse(String body) {
        String token = null;
        Map<Integer, double[]> points = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            Matcher m = POINT_KEY.matcher(key);
            if ("token".equals(key)) {
                token = value;
            } else if (m.matches()) {
                double[] point = points.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new double[2]);
                point["longitude".equals(m.group(2)) ? 0 : 1] = Double.parseDouble(value);
            }
        }
        return new Report(token, new ArrayList<>(points.values()));
    }

    /** 上报接口地址 */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + "/rider/batchLocation/";
    }

    /** 至今收到的所有上报 */
    public List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** 所有上报中的全部点位，按收到的顺序 */
    public List<double[]> points() {
        List<double[]> all = new ArrayList<>();
        for (Report r : reports()) all.addAll(r.points);
        return all;
    }

    public void stop() {
        server.stop(0);
    }
}
