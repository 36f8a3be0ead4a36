/*
 * Registered for every request: puts the client ip and the "token" header into the Context,
 * answers 429 when the API path reached its rate limit, and clears the Context afterwards.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.utils.Context;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class ContextInterceptor implements HandlerInterceptor, WebMvcConfigurer {

	@Autowired
	private ApiAccessCounter apiAccessCounter;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		Context ctx = Context.getContext();
		ctx.set("ip", request.getRemoteAddr());
		ctx.set("token", request.getHeader("token"));
		if (apiAccessCounter.reachMax(request.getRequestURI())) {
			response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
			Context.clear();
			return false;
		}
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		Context.clear();
	}
}
