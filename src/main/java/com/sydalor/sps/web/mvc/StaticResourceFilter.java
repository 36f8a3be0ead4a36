/*
 * Sets the response Content-Type for requests under /assets and /static from the URI's ending,
 * before passing them down the filter chain.
 */
package com.sydalor.sps.web.mvc;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.MediaType;

@WebFilter(value = {"/assets/*", "/static/*"})
public class StaticResourceFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws IOException, ServletException {
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		httpServletResponse.setHeader("Content-Type", getContentType((HttpServletRequest)request));
		chain.doFilter(request, response);
	}
	
	// The suffix match is case-sensitive and knows only three types: /static/app.js gives
	// application/javascript, while /assets/logo.png or /static/APP.JS gets
	// text/html;charset=UTF-8.
	private String getContentType(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri.endsWith(".js")) {
            return "application/javascript";
        } 
        else if (uri.endsWith(".json")) {
            return MediaType.APPLICATION_JSON.toString();
        } 
        else if (uri.endsWith(".css")) {
            return "text/css";
        } 
        else {
            return MediaType.TEXT_HTML_VALUE + ";charset=UTF-8";
        }
    }
}
