package com.alibaba.apm.common.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host agent's HttpRequestWrapper: the parts of an HTTP request that the
 * generated trace handlers read.
 */
public class HttpRequestWrapper {

    private static final Pattern TEMPLATE_VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

    private final String method;
    private final String uri;
    private final String queryString;
    private final Map<String, String[]> parameters;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> cookies;

    public HttpRequestWrapper(String method, String uri, String queryString, Map<String, String[]> parameters,
                              Map<String, String> headers, Map<String, String> cookies) {
        this.method = method;
        this.uri = uri;
        this.queryString = queryString;
        this.parameters = parameters == null ? Collections.<String, String[]>emptyMap() : parameters;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.cookies = cookies == null ? Collections.<String, String>emptyMap() : cookies;
    }

    public String getMethod() {
        return method;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    /**
     * Header names match in any case.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public String extractUriTemplateVariable(String pattern, String name) {
        return extractUriTemplateVariables(pattern).get(name);
    }

    /**
     * Matches the {name} parts of a pattern such as /orders/{id} against the URI; empty when the
     * URI does not match the pattern.
     */
    public Map<String, String> extractUriTemplateVariables(String pattern) {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        if (pattern == null || uri == null) {
            return variables;
        }
        List<String> names = new ArrayList<String>();
        StringBuilder regex = new StringBuilder();
        Matcher matcher = TEMPLATE_VARIABLE.matcher(pattern);
        int end = 0;
        while (matcher.find()) {
            regex.append(Pattern.quote(pattern.substring(end, matcher.start()))).append("([^/]+)");
            names.add(matcher.group(1));
            end = matcher.end();
        }
        regex.append(Pattern.quote(pattern.substring(end)));
        Matcher uriMatcher = Pattern.compile(regex.toString()).matcher(uri);
        if (uriMatcher.matches()) {
            for (int i = 0; i < names.size(); i++) {
                variables.put(names.get(i), uriMatcher.group(i + 1));
            }
        }
        return variables;
    }
}
