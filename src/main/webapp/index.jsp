<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Enumeration" %><%
	//逐行列出每个请求参数: name=value
	Enumeration names = request.getParameterNames();
	while (names.hasMoreElements()) {
		String name = (String) names.nextElement();
		out.println(name + "=" + request.getParameter(name));
	}
%>
