/*
 * Tests a servlet filter that checks every request parameter value for SQL injection, driven by
 * the init parameters check, action and errorpage. Each case builds a mock request and filter
 * config, then runs the filter the way a container would. The forward action sends a flagged
 * request to the error page, and the default replace action forwards it to the same page with
 * keywords swapped for other characters. With check set to false, or any other action, the request
 * reaches the chain unchanged.
 */
package filters;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RequestFilterTest {

	//按容器的方式: 先init, 再doFilter; 返回过滤链, 未调用链则其getRequest()为null
	private static MockFilterChain run(MockFilterConfig config, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception
	{
		RequestFilter filter = new RequestFilter();
		filter.init(config);
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return chain;
	}

	//请求原样交给过滤链, 没有转发
	private static void assertPassesThrough(MockFilterConfig config, MockHttpServletRequest request) throws Exception
	{
		MockHttpServletResponse response = new MockHttpServletResponse();
		// assertSame proves the chain received the request object itself, not a wrapper or copy.
		assertSame(request, run(config, request, response).getRequest());
		assertNull(response.getForwardedUrl());
	}

	private static MockHttpServletRequest request(String... nameValues)
	{
		// The URI includes the context path /app, so a replace forward is expected at the
		// context-relative /page.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
		request.setContextPath("/app");
		// Arguments are read as name/value pairs, so an odd count throws on nameValues[i + 1];
		// repeating a name gives that parameter several values.
		for (int i = 0; i < nameValues.length; i += 2) 
		{
			request.addParameter(nameValues[i], nameValues[i + 1]);
		}
		return request;
	}

	@Test
	public void forwardSendsInjectionToErrorPage() throws Exception
	{
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("action", "forward");
		config.addInitParameter("errorpage", "/error.html");

		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = run(config, request("name", "bob", "q", "1'or'1"), response);
		assertEquals("/error.html", response.getForwardedUrl());
		assertNull(chain.getRequest());
		//同名参数的每个值都要检查
		response = new MockHttpServletResponse();
		run(config, request("q", "ok", "q", "1'or'1"), response);
		assertEquals("/error.html", response.getForwardedUrl());

		assertPassesThrough(config, request("name", "bob"));
		// An empty value is not flagged.
		assertPassesThrough(config, request("name", "", "age", "3"));
	}

	@Test
	public void replaceIsDefaultAndForwardsFullWidthValues() throws Exception
	{
		// No action parameter is set, so this checks the default behaviour.
		MockFilterConfig config = new MockFilterConfig();
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = run(config, request("name", "bob", "q", "select * from t where a='1'"), response);
		// Only the flagged parameter q is carried into the URL-encoded query; name=bob is dropped,
		// and from and where are left as they were.
		assertEquals("/page?q=" + URLEncoder.encode("ｓｅｌｅｃｔ ＊ from t where a=‘1‘", "UTF-8"), response.getForwardedUrl());
		assertNull(chain.getRequest());
		//大写或大小写混合的关键字也被替换
		response = new MockHttpServletResponse();
		run(config, request("q", "Select name"), response);
		assertEquals("/page?q=" + URLEncoder.encode("ｓｅｌｅｃｔ name", "UTF-8"), response.getForwardedUrl());

		assertPassesThrough(config, request("name", "bob"));
	}

	@Test
	public void checkFalseOrOtherActionPassesRequestAsSent() throws Exception
	{
		MockFilterConfig off = new MockFilterConfig();
		off.addInitParameter("check", "false");
		off.addInitParameter("action", "forward");
		MockFilterConfig other = new MockFilterConfig();
		other.addInitParameter("action", "log");

		// check=false turns checking off even though the action is forward.
		assertPassesThrough(off, request("q", "1'or'1"));
		assertPassesThrough(other, request("q", "1'or'1"));
	}

	/**
	 * The timeout makes a replace loop that never ends fail the test instead of hanging it.
	 */
	@Test(timeout = 10000)
	public void isSqlInjAndStringReplace()
	{
		assertTrue(RequestFilter.isSqlInj("1;drop"));
		assertTrue(RequestFilter.isSqlInj("SELECT name"));
		assertFalse(RequestFilter.isSqlInj("bob"));
		assertEquals("x-y-z", RequestFilter.stringReplace("x+y+z", "+", "-"));
		// The inserted text contains the search string, so this passes only if replaced text is
		// not scanned again.
		assertEquals("it''s", RequestFilter.stringReplace("it's", "'", "''"));
		// An empty search string or an empty replacement both leave the input unchanged.
		assertEquals("x+y", RequestFilter.stringReplace("x+y", "", "-"));
		assertEquals("x+y", RequestFilter.stringReplace("x+y", "+", ""));
	}
}
