/*
 * Assembles a form page URL from a context address, a form id and query parameters kept in the
 * order they were set. Each parameter name and value is URL-encoded as UTF-8, and a null becomes
 * an empty string.
 */
package kd.tdc.tdcs.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单页面地址构造器：域名上下文地址 + /index.html?formId=表单标识&参数=值（参数按设置顺序，值做 URL 编码）
 */
public class UrlBuilder {

    private final String domainContextUrl;

    private final String formId;

    /**
     * LinkedHashMap keeps the order of the calls. Setting a key a second time replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public UrlBuilder(String domainContextUrl, String formId) {
        this.domainContextUrl = domainContextUrl;
        this.formId = formId;
    }

    public UrlBuilder setParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public String builder() {
        String domain = domainContextUrl == null ? "" : domainContextUrl;
        // Trailing slashes are stripped, so "ctx/" and "ctx" both give
        // "ctx/index.html?formId=...", and a null context gives "/index.html?...".
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        StringBuilder url = new StringBuilder(domain).append("/index.html?formId=").append(encode(formId));
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            url.append('&').append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        return url.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and a slash becomes "%2F".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
