/*
 * Servlet filter that, when checking is on, scans request parameter values for a fixed list of SQL
 * keywords and symbols, matched case-insensitively anywhere in a value. init reads the check,
 * action, charset and errorpage settings. doFilter then sends the request either to forward, which
 * dispatches to the error page on the first hit, or to replace, which rewrites hits to fullwidth
 * look-alikes and re-dispatches with them. The keyword table and its compiled patterns are static,
 * shared by all instances and indexed in step.
 */
package filters;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public final class RequestFilter implements Filter {
	private FilterConfig filterConfig = null; //过滤配置
	private boolean check = true; //是否进行sql注入过滤
	private String action = ""; //动作, forward或replace
	private String charset = ""; //replace时使用的请求编码
	private String errorPage = ""; //如果是forward的话，相应的错误页
	//防sql关键字及其全角替换
	private static String[][] inj_stra = 
	{
		{ "'", "‘" }, //单引号
		{ "and", "ａｎｄ" }, //and
		{ "exec", "ｅｘｅｃ" }, //exec
		{ "insert", "ｉｎｓｅｒｔ" }, //insert
		{ "select", "ｓｅｌｅｃｔ" }, //select
		{ "delete", "ｄｅｌｅｔｅ" }, //delete
		{ "update", "ｕｐｄａｔｅ" }, //update
		{ "count", "ｃｏｕｎｔ" }, //count
		{ "*", "＊" }, //*
		{ "%", "％" }, //%
		{ "chr", "ｃｈｒ" }, //chr
		{ "mid", "ｍｉｄ" }, //mid
		{ "master", "ｍａｓｔｅｒ" }, //master
		{ "truncate", "ｔｒｕｎｃａｔｅ" }, //truncate
		{ "char", "ｃｈａｒ" }, //char
		{ "declare", "ｄｅｃｌａｒｅ" }, //declare
		{ ";", "；" }, //;
		{ "or", "ｏｒ" }, //or
		{ "-", "－" }, //-
		{ "+", "＋" }, //+
		{ ",", "，" } //,
	};
	//inj_stra中各关键字的不分大小写匹配, 下标一一对应
	private static Pattern[] inj_pattern = new Pattern[inj_stra.length];
	/**
	 * Pattern.quote makes symbols such as * and + match literally.
	 */
	static
	{
		for (int i = 0; i < inj_stra.length; i++) 
		{
			inj_pattern[i] = Pattern.compile(Pattern.quote(inj_stra[i][0]), Pattern.CASE_INSENSITIVE);
		}
	}

	public RequestFilter() {
		filterConfig = null;
	}

	public void destroy() {
		filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,	FilterChain chain) throws IOException, ServletException 
	{
		// Before init, or after destroy, this returns without calling the chain, so the request
		// goes no further down it.
		if (filterConfig == null) 
		{
			return;
		}
		if (check) 
		{
			if (action.equals("forward")) 
			{
				forward(request, response, chain);
			} 
			else if (action.equals("replace")) 
			{
				replace(request, response, chain);
			} 
			else 
			{
				// An action other than forward or replace lets the request through unchecked.
				chain.doFilter(request, response);
			}
		} 
		else 
		{
			chain.doFilter(request, response);
		}
	}

	public void forward(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		String paramName = null;
		String paramValue = null;
		boolean isSqlInj = false;
		Enumeration enumeration = request.getParameterNames();
		// The outer test ends the scan once a hit is found; the break only leaves one parameter's
		// values.
		while (!isSqlInj && enumeration.hasMoreElements()) 
		{
			paramName = (String) enumeration.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			for (int i = 0; i < paramValues.length; i++) 
			{
				paramValue = paramValues[i];
				if (paramValue != null && paramValue.length() > 0) 
				{
					if (isSqlInj(paramValue)) 
					{
						isSqlInj = true;
						break;
					} 
				}
			}
		}
		if (isSqlInj) 
		{
			request.getRequestDispatcher(errorPage).forward(request, response);
		} 
		else 
		{
			chain.doFilter(request, response);
		}
	}

	public void replace(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		HttpServletRequest req = (HttpServletRequest) request;
		// The encoding must be set before any parameter is read, since the container ignores it
		// afterwards.
		req.setCharacterEncoding(charset);
		String uri = req.getRequestURI();
		String ctx = req.getContextPath();
		// The dispatcher path is relative to the context: /app/search.do in context /app gives
		// /search.do.
		uri = uri.substring(ctx.length());
		String paramName = null;
		String paramValue = null;
		String param = "";
		Enumeration enumeration = req.getParameterNames();
		while (enumeration.hasMoreElements()) 
		{
			paramName = (String) enumeration.nextElement();
			// Only the first value of a multi-valued parameter is checked and rewritten.
			paramValue =req.getParameter(paramName);
			if (paramValue != null && paramValue.length() > 0) 
			{
				if (isSqlInj(paramValue)) 
				{
					for (int i = 0; i < inj_stra.length; i++) 
					{
						paramValue =inj_pattern[i].matcher(paramValue).replaceAll(inj_stra[i][1]);
					}
					param =param.concat("&"+URLEncoder.encode(paramName, charset)+"="+URLEncoder.encode(paramValue, charset));
				} 
			}
		}
		if(!param.equals("")){
			// substring(1) drops the leading ampersand of the first pair, giving
			// /search.do?q=..&n=..; on forward these query parameters take precedence over
			// same-named originals, and untouched parameters keep their values.
			uri=uri+"?"+param.substring(1);
			req.getRequestDispatcher(uri).forward(request, response);
		}else{
			chain.doFilter(request, response);
		}
	}

/*
*判断访问字符串是否含有sql注入关键字特征(不分大小写)
*@param String 用户访问字符串中的某个参数值
*@return boolean
*/
	public static boolean isSqlInj(String text) 
	{
		// Returns on the first matching row, so an empty value or one with no listed keyword gives
		// false.
		for (int i = 0; i < inj_stra.length; i++) 
		{
			if (inj_pattern[i].matcher(text).find()) 
			{
				return true;
			}
		}
		return false;
	}
/*
*字符串替换
*@param String (string)源字符串
*@param String (pattern)欲替换的字符
*@param String (replacement)替换之后的字符
*@return String 字符串替换之后的字符
*/
	public static String stringReplace(String string,  String pattern, String replacement) 
	{
		if (string == null || string.length() == 0) 
		{
			return string;
		}
		if (pattern == null || pattern.length() == 0) 
		{
			return string;
		}
		// An empty replacement returns the input unchanged, so this cannot be used to delete text.
		if (replacement == null || replacement.length() == 0) 
		{
			return string;
		}
		int pos = 0;
		while ((pos = string.indexOf(pattern, pos)) >= 0) 
		{
			StringBuffer sb = new StringBuffer();
			sb.append(string.substring(0, pos));
			sb.append(replacement);
			sb.append(string.substring(pos + pattern.length()));
			string = sb.toString();
			// Searching resumes after the inserted text, so a replacement containing the pattern
			// is not matched again: a'b with ' replaced by '' gives a''b and stops.
			pos += replacement.length();
		}
		return string;
	}
/*
*Init初始化参数
*@param FilterConfig (filterConfig):过滤器配置
*/
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		String checkParam = filterConfig.getInitParameter("check");
		String actionParam = filterConfig.getInitParameter("action");
		String charsetParam = filterConfig.getInitParameter("charset");
		String errorPageParam = filterConfig.getInitParameter("errorpage");
		if (checkParam == null) {
			check = true;
		} else {
			// Only the exact value true keeps checking on; any other given value, TRUE included,
			// turns it off.
			if (checkParam.equals("true")) {
				check = true;
			} else {
				check = false;
			}
		}
		// Blank action or charset settings fall back to replace and UTF-8; a blank errorpage
		// leaves errorPage empty.
		if (actionParam == null || actionParam.trim().length() == 0) {
			action = "replace";
		} else {
			action = actionParam;
		}
		if (charsetParam == null || charsetParam.trim().length() == 0) 
		{
			charset = "UTF-8";
		} 
		else 
		{
			charset = charsetParam;
		}
		if (errorPageParam != null && errorPageParam.trim().length() > 0) 
		{
			errorPage = errorPageParam;
		}
	}

	public String toString() 
	{
		if (filterConfig == null) 
		{
			return ("RequestFilter()");
		}
		StringBuffer sb = new StringBuffer("RequestFilter(");
		sb.append(filterConfig);
		sb.append(")");
		return (sb.toString());
	}
}
