/*
 * Starts the application once per test JVM on a free port, against a freshly dropped database, and
 * keeps its URL in the static base shared by every subclass. The helpers then call endpoints as
 * seeded users over Basic auth, unwrap the JSON {code,msg,data} reply, and build course types,
 * courses and activities as fixtures. Fixtures are found again by unique names or codes, so tests
 * must not reuse them.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.nutz.boot.NbApp;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * 测试基类：整个测试只启动一次程序（空闲端口、独立数据库 train_sign_up_test），以种子用户调用 URL
 */
public abstract class AppTestBase {
    /**
     * A sign-up window that spans the test run, appended with a leading comma into activity JSON
     * so sign-up is open.
     */
    protected static final String OPEN = "\"activitySignUpStartTime\":\"2000-01-01 00:00:00\",\"activitySignUpEndTime\":\"2099-01-01 00:00:00\"";
    protected static String base;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        // JUnit runs @BeforeClass once for each test class, so after the first class started the
        // app, later ones reuse it.
        if (base != null) {
            return;
        }
        int port;
        // Binding port 0 picks a free port, and closing the socket releases it for the app to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            // Dropping the database makes each run start empty; the JDBC URL below recreates it
            // through createDatabaseIfNotExist.
            c.createStatement().execute("DROP DATABASE IF EXISTS train_sign_up_test");
        }
        assertTrue(new NbApp(MainLauncher.class).setArgs(new String[]{"--server.port", "" + port,
                "--jdbc.url", "jdbc:mariadb://127.0.0.1:3306/train_sign_up_test?createDatabaseIfNotExist=true"}).execute());
        base = "http://127.0.0.1:" + port + "/platform/";
    }

    /** 以 user 登录，POST 表单 k1,v1,k2,v2...（@GET 的接口用查询串） */
    protected static HttpResponse<byte[]> send(String user, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // kv alternates key and value. Keys go in raw and values are URL-encoded:
            // ("a","1","b","x y") gives a=1&b=x+y. An odd count throws
            // ArrayIndexOutOfBoundsException.
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        // Only these endpoint names are sent as GET, with the form moved into the query string.
        boolean get = path.matches(".*/(findOne|getQdInfoList|getActivityCnd)");
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path + (get ? "?" + form : "")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(get ? "" : form.toString()));
        if (get) {
            // GET() replaces the POST method set on the builder above.
            req.GET();
        }
        if (user != null) {
            // Every seeded user shares the password 123456, and a null user sends no Authorization
            // header.
            req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":123456").getBytes()));
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static NutMap call(String user, String path, String... kv) throws Exception {
        HttpResponse<byte[]> res = send(user, path, kv);
        // The path serves as the assertion message.
        assertEquals(path, 200, res.statusCode());
        return Json.fromJson(NutMap.class, new String(res.body(), StandardCharsets.UTF_8));
    }

    /** 成功时的 data */
    protected static Object data(String user, String path, String... kv) throws Exception {
        NutMap re = call(user, path, kv);
        // Code 0 means success, and on failure msg becomes the assertion message.
        assertEquals(re.getString("msg"), 0, re.getInt("code"));
        return re.get("data");
    }

    @SuppressWarnings("unchecked")
    protected static List<NutMap> list(Object data) {
        // Paged replies wrap rows in a map under "list", while plain arrays are converted to a
        // list of maps through a JSON round trip.
        return data instanceof NutMap ? ((NutMap) data).getList("list", NutMap.class) : Json.fromJsonAsList(NutMap.class, Json.toJson(data));
    }

    protected static String page(String user, String path) throws Exception {
        HttpResponse<byte[]> res = send(user, path);
        assertEquals(200, res.statusCode());
        return new String(res.body(), StandardCharsets.UTF_8);
    }

    /** 新建课程类型，返回 id */
    protected static String type(String code, String json) throws Exception {
        // The new type's id is found afterwards by matching its code in getAllType, so codes must
        // be unique across tests.
        data("admin", "trainSingUp/manage/type/doAdd", "data", "{\"code\":\"" + code + "\",\"lxname\":\"" + code + "\"" + json + "}");
        return list(data("admin", "trainSingUp/manage/type/getAllType")).stream()
                .filter(t -> code.equals(t.getString("code"))).findAny().get().getString("id");
    }

    /** 课程 JSON，sessions 为上课日期（第 i 次 9+i 点至 11+i 点） */
    protected static String course(String name, String typeId, int people, String extra, String... sessions) {
        // Session i runs from hour 9+i to 11+i: dates "2026-12-21" and "2026-12-22" give
        // 09:00-11:00 and 10:00-12:00. Each session has a limit of 10.
        StringBuilder times = new StringBuilder();
        for (int i = 0; i < sessions.length; i++) {
            String d = sessions[i];
            times.append(i == 0 ? "" : ",").append("{\"courseDate\":\"").append(d).append("\",\"courseStartTime\":\"")
                    .append(d).append(String.format(" %02d", 9 + i)).append(":00:00\",\"courseEndTime\":\"").append(d).append(" ").append(11 + i)
                    .append(":00:00\",\"courseLimitNum\":10}");
        }
        // extra is spliced in raw, so it must be empty or begin with a comma.
        return "{\"courseName\":\"" + name + "\",\"courseType\":\"" + typeId + "\",\"coursePeopleNumber\":" + people + extra
                + ",\"courseTimeList\":[" + times + "]}";
    }

    /** 以 user 新建活动（报名范围 scope1），返回 id */
    protected static String activity(String user, String name, String fields, String... courses) throws Exception {
        data(user, "trainSingUp/manage/activity/doHandle", "data", "{\"activityName\":\"" + name + "\",\"year\":2026,\"trainType\":\"px\","
                + "\"activityStartTime\":\"2026-12-20 08:00:00\",\"activityEndTime\":\"2026-12-30 18:00:00\",\"activityGroupId\":\"scope1\"" + fields
                + ",\"courseList\":[" + String.join(",", courses) + "]}");
        // The id is looked up by searching the name and taking the first hit.
        return list(data("admin", "trainSingUp/manage/activity/pageData", "activityName", name)).get(0).getString("id");
    }

    protected static List<NutMap> courses(String activityId) throws Exception {
        List<NutMap> courses = list(data("admin", "trainSingUp/userManage/getCourseByActivityId", "activityId", activityId));
        // Sorted by orderNum so index 0 is the first course listed in the activity JSON.
        courses.sort(Comparator.comparing(c -> c.getInt("orderNum")));
        return courses;
    }
}
