/*
 * Integration tests start the application on a random port against a MariaDB test database and a
 * local Redis, then drive it over HTTP as a browser would. Before every test, JDBC rewrites the
 * users and movies, so each test starts from the same rows. Requests share one cookie-keeping,
 * redirect-following client, so a sign-in carries over to later requests in that test. HTML
 * answers are read with regular expressions, and Redis is queried directly to check where the
 * session went.
 */
package com.valraro.viewer;

import com.valraro.viewer.repositories.MovieRepository;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/viewer_test?createDatabaseIfNotExist=true")
class ViewerApplicationTests {

    private static final RedisCommands<String, String> redis = RedisClient.create("redis://localhost:6379").connect().sync();

    @LocalServerPort
    private int port;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private MovieRepository movieRepository;

    /**
     * Holds the SESSION cookie between requests; with JUnit's default per-test instance, each test
     * starts signed out.
     */
    private final CookieManager cookies = new CookieManager();

    /**
     * Redirects are followed, so a sign-in returns the final page, and its uri() shows where the
     * login ended up.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();

    // Before the program starts, Redis's setting is as Redis starts: the program must leave it so
    @BeforeAll
    static void resetNotifyKeyspaceEvents() {
        // An empty value turns keyspace notifications off; the session test checks that it is
        // still empty after a sign-in.
        redis.configSet("notify-keyspace-events", "");
    }

    @BeforeEach
    void addUsersAndMovies() {
        // The statements run in order, so old rows are gone before the inserts; alice is enabled
        // and bob is not, and both store the MD5 hex of 'secret' with its leading '0' characters
        // removed.
        jdbc.batchUpdate("DELETE FROM user", "DELETE FROM movie",
                "INSERT INTO user (username, password, enabled) VALUES ('alice', TRIM(LEADING '0' FROM MD5('secret')), 1), ('bob', TRIM(LEADING '0' FROM MD5('secret')), 0)",
                "INSERT INTO movie (id, title) VALUES (1, 'Brazil'), (2, 'Alien'), (3, 'Dune'), (4, 'Cube')");
    }

    @Test
    void signInAcceptsOnlyAnEnabledUserWithHisPassword() throws Exception {
        // A wrong password and a disabled account must both end on the error page, even when the
        // password is right.
        assertEquals(uri("/login?error"), signIn("alice", "wrong").uri());
        assertEquals(uri("/login?error"), signIn("bob", "secret").uri());
        assertEquals(uri("/movies"), signIn("alice", "secret").uri());
    }

    @Test
    void sessionIsKeptInRedisWithRedisConfigurationUntouched() throws Exception {
        signIn("alice", "secret");
        // get() throws if no SESSION cookie was set, which fails the test.
        HttpCookie session = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("SESSION")).findFirst().get();
        // The cookie holds the session id in Base64; the decoded id names the Redis hash that must
        // contain the security context.
        String id = new String(Base64.getDecoder().decode(session.getValue()));
        assertTrue(redis.hexists("spring:session:sessions:" + id, "sessionAttr:SPRING_SECURITY_CONTEXT"));
        assertEquals("", redis.configGet("notify-keyspace-events").get("notify-keyspace-events"));
    }

    @Test
    void moviesAreListedPageByPage() throws Exception {
        // The sign-in redirect lands on /movies, which lists all four rows in id order.
        assertEquals(List.of("Brazil", "Alien", "Dune", "Cube"), titles(signIn("alice", "secret")));
        // Pages count from zero: page 1 with pageSize 2 skips 1 × 2 = 2 rows, leaving Dune and
        // Cube.
        assertEquals(List.of("Dune", "Cube"), titles(send(HttpRequest.newBuilder(uri("/movies?page=1&pageSize=2")))));
    }

    @Test
    void titleHeaderSortsByTitleAndAChangedSignatureSortsById() throws Exception {
        HttpResponse<String> page = signIn("alice", "secret");
        // Of the page's sortBy values, the second one (index 1) is taken as the title header's
        // signed token.
        String titleToken = all("name=\"sortBy\" value=\"([^\"]+)\"", page).get(1);
        // Sorting by that token gives titles in descending order: D, C, B, A.
        assertEquals(List.of("Dune", "Cube", "Brazil", "Alien"), titles(post("/movies", page, "sortBy", titleToken)));
        // Swaps the last character between '0' and '1'; for example, a token ending "a7" becomes
        // "a0", so exactly one character differs.
        String changed = titleToken.substring(0, titleToken.length() - 1) + (titleToken.endsWith("0") ? "1" : "0");
        assertEquals(List.of("Brazil", "Alien", "Dune", "Cube"), titles(post("/movies", page, "sortBy", changed)));
    }

    @Test
    void findByIdReturnsTheMovieOrNull() {
        // findById takes an int and returns the entity itself, with null for an id that has no
        // row.
        assertEquals("Alien", movieRepository.findById(2).getTitle());
        assertNull(movieRepository.findById(99));
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every request asks for HTML, as a browser does.
        return client.send(request.header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
    }

    // Posts the fields (name, value, ...) with the CSRF token of the page the form is on
    private HttpResponse<String> post(String path, HttpResponse<String> page, String... fields) throws Exception {
        // get(0) fails if the page has no _csrf field. Fields come in name/value pairs, and only
        // values are URL-encoded: ("password", "a b") appends "&password=a+b".
        StringBuilder form = new StringBuilder("_csrf=" + all("name=\"_csrf\"[^>]*value=\"([^\"]+)\"", page).get(0));
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    // As a person does: asks for /movies, is sent to the sign-in form and fills it in
    private HttpResponse<String> signIn(String username, String password) throws Exception {
        // The GET to /movies ends on the sign-in form, whose CSRF token the POST then sends.
        return post("/login", send(HttpRequest.newBuilder(uri("/movies"))), "username", username, "password", password);
    }

    private static List<String> all(String regex, HttpResponse<String> page) {
        // Collects group 1 of each match in page order, giving an empty list when nothing matches.
        return Pattern.compile(regex).matcher(page.body()).results().map(m -> m.group(1)).collect(Collectors.toList());
    }

    private static List<String> titles(HttpResponse<String> page) {
        // Matches a numeric id cell followed by a title cell that contains no '<'.
        return all("<td>\\d+</td><td>([^<]*)</td>", page);
    }
}
