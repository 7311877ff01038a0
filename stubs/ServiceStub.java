// 示例服务的替身（stand-in）：应用通过HTTP调用的账号服务在这里无法获得，
// 这里只用JDK实现它的四个接口，用户保存在内存里；“发短信”就是打印短信，并记下每个手机号最后收到的验证码。
// 启动：java stubs/ServiceStub.java 8090，然后用 -Dcjrl.service=http://127.0.0.1:8090 让应用指向它。
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStub {
	// 手机号 -> 密码（Base64）
	public final Map<String, String> users = new ConcurrentHashMap<>();
	// 手机号 -> 最后发出的验证码
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	private final HttpServer server;

	public ServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getQuery();// 已解码，'+'保持原样
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				query.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		String phone = query.get("phone");
		String password = query.get("password");
		String data = null;
		if (phone != null) {
			switch (exchange.getRequestURI().getPath()) {
			case "/service/checkphone":// 没注册返回1，已注册返回0
				data = users.containsKey(phone) ? "0" : "1";
				break;
			case "/service/checkcode":
				String code = query.get("code");
				if (code != null) {
					System.out.println("短信 -> " + phone + "：您的验证码是" + code);
					codes.put(phone, code);
					data = "1";
				}
				break;
			case "/service/regios":// 已注册返回0
				if (password != null) {
					data = users.putIfAbsent(phone, password) == null ? "1" : "0";
				}
				break;
			case "/service/modpw":// 没注册返回0
				data = "0";
				if (users.containsKey(phone) && password != null) {
					users.put(phone, password);
					data = "1";
				}
				break;
			default:
				break;
			}
		}
		byte[] body = (data == null ? "{}" : "{\"data\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(data == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ServiceStub stub = new ServiceStub(Integer.parseInt(args[0]));
		System.out.println("服务替身在 " + stub.address() + "/service/");
	}
}
