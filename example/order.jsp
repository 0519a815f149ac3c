<%@ page contentType="text/plain; charset=UTF-8" %><%
    // Reads a parameter and the body through LogFilter's wrappers, then answers.
    java.io.BufferedReader reader = request.getReader();
    StringBuffer body = new StringBuffer();
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        body.append(line);
    }
%>Order of <%= request.getParameter("item") %> received (<%= body.length() %> characters of body).
